/*
 * Carries a list of Skill entries, each with an id, a name and a compiled flag. The Builder stores
 * the list it is given, and the list is null if never set.
 */
package brilato.event.responses;

import brilato.event.Event;

import java.util.List;

public class ResponseSkillList extends Event {

    public List<Skill> skills;

    public static class Skill {
        public String id;
        public String name;
        public boolean compiled;
    }

    public static class Builder extends Event.Builder<ResponseSkillList> {

        public Builder skills(List<Skill> skills) {
            event.skills = skills;
            return this;
        }
    }
}
