/*
 * Event with a location, a boxed create flag and a name, each null when absent.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionSkillAdd extends Event {

    public String location;
    public Boolean create;
    public String name;
}
