/*
 * Event with no fields of its own; on the wire it carries only event_name.
 */
package brilato.event.monitors;

import brilato.event.Event;

public class MonitorSpeechWord extends Event {
}
