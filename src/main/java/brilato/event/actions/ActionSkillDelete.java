/*
 * Event naming a skill id, with a boxed deleteFiles flag that is null when absent.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionSkillDelete extends Event {

    public String id;
    public Boolean deleteFiles;
}
