/*
 * Event with no fields of its own, identified only by its class name.
 */
package brilato.event.senses;

import brilato.event.Event;

public class SenseUserAttend extends Event {
}
