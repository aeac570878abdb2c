/*
 * Names a skill by id; the Builder fills it on one reflectively created event.
 */
package brilato.event.senses;

import brilato.event.Event;

public class SenseSkillAutostart extends Event {

    public String id;

    public static class Builder extends Event.Builder<SenseSkillAutostart> {

        public Builder id(String id) {
            event.id = id;
            return this;
        }
    }
}
