/*
 * Event naming a skill id; its Builder creates the event reflectively and sets the id.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionSkillRun extends Event {

    public String id;

    public static class Builder extends Event.Builder<ActionSkillRun> {

        public Builder id(String id) {
            event.id = id;
            return this;
        }
    }
}
