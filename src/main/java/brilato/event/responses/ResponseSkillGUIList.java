/*
 * Carries a list of GUIInfo entries, each with a port, a name and an address. The Builder stores
 * the given list reference as is, and the field stays null when the setter is never called.
 */
package brilato.event.responses;

import brilato.event.Event;

import java.util.List;

public class ResponseSkillGUIList extends Event {

    public List<GUIInfo> portsToGUI;

    public static class GUIInfo {
        public int port;
        public String name;
        public String address;
    }

    public static class Builder extends Event.Builder<ResponseSkillGUIList> {

        public Builder portsToGUI(List<GUIInfo> portsToGUI) {
            event.portsToGUI = portsToGUI;
            return this;
        }
    }
}
