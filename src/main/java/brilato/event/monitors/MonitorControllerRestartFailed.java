/*
 * Fieldless event; its Builder just produces an empty instance through reflection.
 */
package brilato.event.monitors;

import brilato.event.Event;

public class MonitorControllerRestartFailed extends Event {

    public static class Builder extends Event.Builder<MonitorControllerRestartFailed> {
    }
}
