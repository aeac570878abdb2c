/*
 * Holds a whole ResponseSkillList event in state, so its JSON nests that event, including its own
 * event_name. The Builder sets state on a single reflectively made instance.
 */
package brilato.event.senses;

import brilato.event.Event;
import brilato.event.responses.ResponseSkillList;

public class SenseSkillListChanged extends Event {

    public ResponseSkillList state;

    public static class Builder extends Event.Builder<SenseSkillListChanged> {

        public Builder state(ResponseSkillList state) {
            event.state = state;
            return this;
        }
    }
}
