package brilato.modules.realtimeapi;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Robot mode: hands each message of the robot's web process to the real-time API as a client's event
 */
public class RealTimeSubscriber implements Runnable {

    @Override
    public void run() {
        try (ZContext context = new ZContext()) {
            ZMQ.Socket socket = context.createSocket(SocketType.SUB);
            // Binds port 1934, so the web process connects to it as the publisher.
            socket.bind("tcp://*:1934");
            socket.subscribe(ZMQ.SUBSCRIPTION_ALL);
            // recvStr blocks, so the interrupt flag is only checked between messages.
            while (!Thread.currentThread().isInterrupted())
                RealTimeAPIModule.getInstance().receive(socket.recvStr());
        }
    }
}
