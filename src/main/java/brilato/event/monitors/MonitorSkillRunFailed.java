/*
 * Reports a skill id and instance together with a reason, which is one of the four FailReason
 * constants. The Builder's chained setters fill one event made through its no-argument
 * constructor, and a reason never set stays null.
 */
package brilato.event.monitors;

import brilato.event.Event;

public class MonitorSkillRunFailed extends Event {

    public String id;
    public String instance;
    public FailReason reason;

    public enum FailReason {
        TIMEOUT, NEW_LOCAL, NEW_REMOTE, UNCOMPILED
    }

    public static class Builder extends Event.Builder<MonitorSkillRunFailed> {

        public Builder id(String id) {
            event.id = id;
            return this;
        }

        public Builder instance(String instance) {
            event.instance = instance;
            return this;
        }

        public Builder reason(FailReason reason) {
            event.reason = reason;
            return this;
        }
    }
}
