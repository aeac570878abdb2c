/*
 * Checks the robot-mode bridge over ZeroMQ. The test publishes a skill list request to port 1934,
 * where the controller's subscriber listens, and expects the answer on port 1933, where the
 * controller publishes every event.
 */
package brilato.controller;

import brilato.TestController;
import brilato.event.requests.RequestSkillList;

import org.junit.jupiter.api.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import static org.junit.jupiter.api.Assertions.*;

class RobotModeTest {

    @Test
    void zeroMqClientTalksToTheController() throws Exception {
        TestController.start(false);
        // Needed because start itself sends a RequestSkillList, and the later await must see one
        // from this test.
        TestController.events.clear();
        try (ZContext context = new ZContext()) {
            ZMQ.Socket out = context.createSocket(SocketType.PUB);
            out.connect("tcp://localhost:1934");
            ZMQ.Socket in = context.createSocket(SocketType.SUB);
            in.connect("tcp://localhost:1933");
            in.subscribe(ZMQ.SUBSCRIPTION_ALL);
            in.setReceiveTimeOut(100);
            // PUB/SUB drops messages sent before the subscription is in place, so the request is
            // resent up to 100 times.
            for (int i = 0; i < 100; i++) {
                out.send("{\"event_name\":\"brilato.event.requests.RequestSkillList\"}");
                // With the 100 ms receive timeout, recvStr returns null once no more messages
                // come, which ends this round.
                for (String json; (json = in.recvStr()) != null; ) {
                    if (json.startsWith("{\"event_name\":\"brilato.event.responses.ResponseSkillList\"")) {
                        // Also checks that the request reached the event system as a
                        // RequestSkillList, not only that some answer went out.
                        TestController.await(RequestSkillList.class, request -> true);
                        return;
                    }
                }
            }
            fail("No ResponseSkillList on port 1933");
        }
    }
}
