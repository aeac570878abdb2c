/*
 * Reports a skill id, a name and an instance. The Builder sets each on a single event created
 * through the enclosing class's no-argument constructor, and any setter left uncalled leaves its
 * field null.
 */
package brilato.event.monitors;

import brilato.event.Event;

public class MonitorSkillConnect extends Event {

    public String id;
    public String name;
    public String instance;

    public static class Builder extends Event.Builder<MonitorSkillConnect> {

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder name(String name) {
            event.name = name;
            return this;
        }

        public Builder instance(String instance) {
            event.instance = instance;
            return this;
        }
    }
}
