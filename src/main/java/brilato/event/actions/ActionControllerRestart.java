/*
 * Event with no fields of its own, identified only by its class name.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionControllerRestart extends Event {
}
