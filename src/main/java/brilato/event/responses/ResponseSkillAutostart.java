/*
 * Names a skill by id; the Builder sets it on one reflectively made event.
 */
package brilato.event.responses;

import brilato.event.Event;

public class ResponseSkillAutostart extends Event {

    public String id;

    public static class Builder extends Event.Builder<ResponseSkillAutostart> {

        public Builder id(String id) {
            event.id = id;
            return this;
        }
    }
}
