/*
 * Event naming a skill id plus an address and a boxed port.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionSkillDeploy extends Event {

    public String id;
    public String address;
    public Integer port;
}
