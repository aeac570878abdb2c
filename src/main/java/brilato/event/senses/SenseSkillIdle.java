/*
 * Fieldless event; its Builder yields an empty instance made reflectively.
 */
package brilato.event.senses;

import brilato.event.Event;

public class SenseSkillIdle extends Event {

    public static class Builder extends Event.Builder<SenseSkillIdle> {
    }
}
