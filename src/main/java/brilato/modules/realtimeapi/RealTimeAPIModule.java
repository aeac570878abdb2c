package brilato.modules.realtimeapi;

import brilato.event.Event;
import brilato.event.EventListener;
import brilato.event.EventSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The public real-time API: every event goes out to the clients, and the events that clients send come in
 */
public class RealTimeAPIModule {

    /**
     * One eagerly made instance, shared by every websocket.
     */
    private static final RealTimeAPIModule instance = new RealTimeAPIModule();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let websocket threads join and leave during a broadcast.
     */
    private final List<Consumer<String>> clients = new CopyOnWriteArrayList<>();

    public static RealTimeAPIModule getInstance() {
        return instance;
    }

    /**
     * @param listener gets the events that clients send
     */
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * @param client takes the JSON of every event
     */
    public void addClient(Consumer<String> client) {
        clients.add(client);
    }

    public void removeClient(Consumer<String> client) {
        clients.remove(client);
    }

    public void reactToEvent(Event event) {
        // Serialized once; the same string goes to every client.
        String json = event.toJSON().toString();
        clients.forEach(client -> client.accept(json));
    }

    /**
     * A client's text: one event's JSON
     */
    public void receive(String text) {
        Event event = EventSystem.toEvent(text);
        // Text that is no event is dropped; client events go straight to these listeners, not
        // through EventSystem.
        if (event != null)
            listeners.forEach(listener -> listener.onEvent(event));
    }
}
