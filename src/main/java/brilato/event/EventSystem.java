package brilato.event;

import brilato.records.GenericRecord;
import brilato.records.Record;
import brilato.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

/**
 * Hands each event to the listeners of this process, and to the broker when connected
 */
public class EventSystem {

    private static final Logger logger = CommonUtils.getLogger(EventSystem.class);
    private static final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<Runnable> deliveries = new LinkedBlockingQueue<>();
    private static PrintWriter broker;

    /**
     * Sends like EventSystem.send, but skips the listener that it was made for
     */
    public interface EventSender {
        void send(Event event);
    }

    public static EventSender addEventListener(EventListener listener) {
        listeners.add(listener);
        // The returned sender skips only this listener locally; the event still goes to the
        // broker.
        return event -> send(event, listener);
    }

    public static void send(Event event) {
        send(event, null);
    }

    private static void send(Event event, EventListener skipped) {
        // The broker gets the event before local listeners, and only once connectToBroker has run.
        if (broker != null)
            broker.println(event.toJSON());
        deliver(event, skipped);
    }

    private static void deliver(Event event, EventListener skipped) {
        // Queued, not run: nothing is delivered until a thread runs runUntilStopped. A failing
        // listener does not stop the rest.
        deliveries.add(() -> {
            for (EventListener listener : listeners) {
                if (listener != skipped) {
                    try {
                        listener.onEvent(event);
                    } catch (RuntimeException e) {
                        logger.error("Listener failed on {}", event.event_name, e);
                    }
                }
            }
        });
    }

    /**
     * @return the event of this JSON, or null, logged, when it is no event
     */
    public static Event toEvent(String json) {
        try {
            Record record = Record.fromJSON(json);
            if (record instanceof Event)
                return (Event) record;
        } catch (GenericRecord.JsonToGenericRecordException e) {
            // no JSON: skipped as well
        }
        logger.warn("Skipped text that is no event: {}", json);
        return null;
    }

    /**
     * Delivers the queued events on the calling thread until that thread is interrupted
     */
    public static void runUntilStopped() {
        try {
            while (!Thread.currentThread().isInterrupted())
                deliveries.take().run();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that take cleared, so the caller can see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Connects this process to the broker on localhost; events from the broker go to the local listeners only
     */
    public static void connectToBroker(String name) throws IOException {
        Socket socket = new Socket("localhost", 1932);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        // The name goes first, as Broker reads a client's first line as its name; broker is set
        // only after, so no event can precede it.
        out.println(name);
        broker = out;
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    Event event = toEvent(line);
                    if (event != null)
                        deliver(event, null);
                }
            } catch (IOException e) {
                // At end of stream the reader stops without a log, and broker stays set.
                logger.error("Lost the broker", e);
            }
        }, "BrokerReader");
        reader.setDaemon(true);
        reader.start();
    }
}
