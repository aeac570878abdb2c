/*
 * Reports a skill's id and an error message. The chained Builder setters write straight into one
 * event instance, and unset fields stay null.
 */
package brilato.event.monitors;

import brilato.event.Event;

public class MonitorSkillDelete extends Event {

    public String id;
    public String error;

    public static class Builder extends Event.Builder<MonitorSkillDelete> {

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder error(String error) {
            event.error = error;
            return this;
        }
    }
}
