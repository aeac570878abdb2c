/*
 * Event carrying a token and a name, both plain strings and null when absent.
 */
package brilato.event.actions;

import brilato.event.Event;

public class ActionSkillConnect extends Event {

    public String token;
    public String name;
}
