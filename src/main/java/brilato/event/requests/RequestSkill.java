/*
 * Event with no fields of its own, identified only by its class name.
 */
package brilato.event.requests;

import brilato.event.Event;

public class RequestSkill extends Event {
}
