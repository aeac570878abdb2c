/*
 * Event with no fields of its own; on the wire it carries only event_name.
 */
package brilato.event.requests;

import brilato.event.Event;

public class RequestSkillList extends Event {
}
