/*
 * Event naming one skill instance by its instance string.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionSkillPause extends Event {

    public String instance;
}
