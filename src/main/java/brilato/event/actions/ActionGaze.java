/*
 * Event with no fields of its own; on the wire it carries only event_name.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionGaze extends Event {
}
