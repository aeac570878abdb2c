/*
 * Event naming one skill instance by its instance string.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionSkillTerminate extends Event {

    public String instance;
}
