/*
 * Names a skill by id and instance. The Builder writes each value into one reflectively created
 * event and returns itself for chaining.
 */
package brilato.event.monitors;

import brilato.event.Event;

public class MonitorSkillPause extends Event {

    public String id;
    public String instance;

    public static class Builder extends Event.Builder<MonitorSkillPause> {

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder instance(String instance) {
            event.instance = instance;
            return this;
        }
    }
}
