/*
 * Receives each event that is delivered to this listener.
 */
package brilato.event;

public interface EventListener {

    void onEvent(Event event);
}
