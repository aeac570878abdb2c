/*
 * Event carrying a port, an address and a name as public fields.
 */
package brilato.event.senses;

import brilato.event.Event;

public class SenseSkillGUIStart extends Event {

    public int port;
    public String address;
    public String name;
}
