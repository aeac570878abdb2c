/*
 * Event that names one skill by id, with no other fields.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionSkillAutostart extends Event {

    public String id;
}
