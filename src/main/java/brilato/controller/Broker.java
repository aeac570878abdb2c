/*
 * Accepts TCP connections on the given port and relays text lines between them, one thread per
 * connection. The shared client list holds only clients that have sent their name line, and each
 * later line from a client is written to every other listed client. Listeners are told once when a
 * client is listed and once when it is removed. Nothing is accepted until start is called.
 */
package brilato.controller;

import brilato.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

/**
 * Relays each line that a client writes to every other connected client. A client's first line is its name.
 */
public class Broker {

    private final Logger logger = CommonUtils.getLogger(Broker.class);
    private final int port;
    private final List<BrokerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ServerClient> clients = new CopyOnWriteArrayList<>();
    /**
     * incrementAndGet keeps ids unique across the connection threads, and the first client gets id
     * 1.
     */
    private final AtomicInteger lastId = new AtomicInteger();

    public Broker(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        // The port is bound on the calling thread, so a port already in use throws from start
        // before any thread exists.
        ServerSocket server = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    // Each client gets its own thread, so a reader that is blocked waiting for
                    // input never stalls accepting.
                    new Thread(() -> serve(socket), "BrokerClient").start();
                } catch (IOException e) {
                    logger.error("Broker stopped accepting clients", e);
                    return;
                }
            }
        }, "Broker");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void addBrokerListener(BrokerListener listener) {
        listeners.add(listener);
    }

    private void serve(Socket socket) {
        ServerClient client = new ServerClient(lastId.incrementAndGet());
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            // The writer is set before the client is listed, so relaying threads never meet a null
            // writer, and autoflush sends each line at once.
            client.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            client.name = in.readLine();
            // A connection that closes before sending its name line is never listed, so no
            // listener hears of it.
            if (client.name == null)
                return;
            clients.add(client);
            logger.debug("Client {} connected as {}", client.id, client.name);
            listeners.forEach(listener -> listener.clientConnected(client));
            for (String line; (line = in.readLine()) != null; ) {
                for (ServerClient other : clients) {
                    // The sender does not get its own line back.
                    if (other != client)
                        other.out.println(line);
                }
            }
        } catch (IOException e) {
            logger.debug("Lost client {}: {}", client.id, e.getMessage());
        } finally {
            // remove returns true only for listed clients, so a disconnect notice goes out only
            // for a client whose connect was announced.
            if (clients.remove(client)) {
                logger.debug("Client {} ({}) disconnected", client.id, client.name);
                listeners.forEach(listener -> listener.clientDisconnected(client));
            }
        }
    }

    public interface BrokerListener {
        void clientConnected(ServerClient client);

        void clientDisconnected(ServerClient client);
    }

    public static class ServerClient {

        private final int id;
        private String name;
        private PrintWriter out;

        ServerClient(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
