/*
 * Event with no fields of its own, identified only by its class name.
 */
package brilato.event.monitors;

import brilato.event.Event;

public class MonitorGestureStart extends Event {
}
