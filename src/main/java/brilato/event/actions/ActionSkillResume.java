/*
 * Event naming one skill instance by its instance string.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionSkillResume extends Event {

    public String instance;
}
