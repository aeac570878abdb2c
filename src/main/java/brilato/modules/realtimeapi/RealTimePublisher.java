package brilato.modules.realtimeapi;

import brilato.event.Event;
import brilato.event.EventListener;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Robot mode: publishes every event's JSON to the robot's web process
 */
public class RealTimePublisher implements EventListener {

    /**
     * PUB socket bound on port 1933 for the web process to connect to; a PUB socket drops messages
     * while no subscriber is connected.
     */
    private final ZMQ.Socket socket = new ZContext().createSocket(SocketType.PUB);

    public RealTimePublisher() {
        socket.bind("tcp://*:1933");
    }

    @Override
    public void onEvent(Event event) {
        // Each event goes out as one string message holding its JSON text.
        socket.send(event.toJSON().toString());
    }
}
