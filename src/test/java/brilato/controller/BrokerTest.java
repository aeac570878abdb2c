/*
 * Tests the line broker on port 1932 with raw socket clients. Each client sends its name as its
 * first line, and every further line goes to the other clients. A listener records connect and
 * disconnect lines in seen, which clients use to wait until the broker has taken them. The event
 * system is also connected to the broker, so JSON lines become events and sent events come back as
 * lines.
 */
package brilato.controller;

import brilato.TestController;
import brilato.event.Event;
import brilato.event.EventSystem;
import brilato.event.senses.SenseSkillIdle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BrokerTest {

    /**
     * Entries look like connected 3 a or disconnected 3 a: the client's id, then its name.
     */
    static final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startBroker() throws Exception {
        Broker broker = new Broker(1932);
        broker.addBrokerListener(new Broker.BrokerListener() {
            @Override
            public void clientConnected(Broker.ServerClient client) {
                seen.add("connected " + client.getId() + " " + client.getName());
            }

            @Override
            public void clientDisconnected(Broker.ServerClient client) {
                seen.add("disconnected " + client.getId() + " " + client.getName());
            }
        });
        broker.start();
        // Must come after start so there is a broker to connect to; the runner thread below then
        // dispatches events.
        EventSystem.connectToBroker("events");
        Thread runner = new Thread(EventSystem::runUntilStopped);
        runner.setDaemon(true);
        runner.start();
    }

    /**
     * Field initialisers run after the Socket constructor has connected, so the streams already
     * exist when they are wrapped.
     */
    static class Client extends Socket {
        final PrintWriter out = new PrintWriter(getOutputStream(), true);
        final BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream()));

        Client(String name) throws Exception {
            super("localhost", 1932);
            // A 5 second read timeout makes readLine throw instead of hanging when a line never
            // arrives.
            setSoTimeout(5000);
            out.println(name);
            // The pattern ties the wait to this name with any numeric id, so the test goes on only
            // once the broker has registered this client.
            TestController.waitFor(() -> seen.stream().anyMatch(line -> line.matches("connected \\d+ " + name)));
        }
    }

    @Test
    void linesReachTheOtherClientsButNotTheSender() throws Exception {
        try (Client a = new Client("a"); Client b = new Client("b")) {
            a.out.println("from a");
            // Each client reads only the other's line; a line echoed back to its sender would be
            // read first by that client and fail the second assert.
            assertEquals("from a", b.in.readLine());
            b.out.println("from b");
            assertEquals("from b", a.in.readLine());
        }
    }

    @Test
    void listenersSeeConnectAndDisconnectWithTheClientsId() throws Exception {
        new Client("c").close();
        // The connect line for c is already there, because the Client constructor waited for it.
        String connected = seen.stream().filter(line -> line.endsWith(" c")).findFirst().get();
        // Prefixing dis turns, for example, connected 4 c into disconnected 4 c, so the disconnect
        // must carry the same id and name.
        TestController.waitFor(() -> seen.contains("dis" + connected));
    }

    @Test
    void eventsGoBothWaysAndBadLinesAreSkipped() throws Exception {
        List<Event> local = new CopyOnWriteArrayList<>();
        EventSystem.addEventListener(local::add);
        try (Client client = new Client("d")) {
            // Not JSON: this line must yield no event, and the connection must stay usable
            // afterwards.
            client.out.println("no event");
            client.out.println("{\"event_name\":\"brilato.event.senses.SenseSkillIdle\"}");
            TestController.waitFor(() -> !local.isEmpty());
            // The first event seen is the idle sense, so the bad line before it produced none.
            assertInstanceOf(SenseSkillIdle.class, local.get(0));
            EventSystem.send(new SenseSkillIdle.Builder().buildEvent());
            // The event arrives as this exact JSON line, so here its serialization holds only
            // event_name.
            assertEquals("{\"event_name\":\"brilato.event.senses.SenseSkillIdle\"}", client.in.readLine());
        }
    }
}
