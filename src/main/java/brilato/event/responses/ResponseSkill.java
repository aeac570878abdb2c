/*
 * Carries a skill id, an instance and a boxed paused flag, so paused can be null as well as true
 * or false. The Builder's chained setters fill one event created through its no-argument
 * constructor.
 */
package brilato.event.responses;

import brilato.event.Event;

public class ResponseSkill extends Event {

    public String id;
    public String instance;
    public Boolean paused;

    public static class Builder extends Event.Builder<ResponseSkill> {

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder instance(String instance) {
            event.instance = instance;
            return this;
        }

        public Builder paused(Boolean paused) {
            event.paused = paused;
            return this;
        }
    }
}
