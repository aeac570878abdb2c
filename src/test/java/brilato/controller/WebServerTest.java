/*
 * Tests the web server of a virtual in-process controller: a WebSocket client at /api, skill
 * deploy to a host and port, and skill download over HTTP. Skills are packed from the sample skill
 * into a shared temporary folder and registered through SkillModule. The tests that register a
 * skill delete it again with its files.
 */
package brilato.controller;

import brilato.TestController;
import brilato.event.actions.ActionSkillDeploy;
import brilato.event.monitors.MonitorSkillDeploy;
import brilato.modules.skill.SkillModule;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static brilato.TestController.ask;
import static org.junit.jupiter.api.Assertions.*;

class WebServerTest {

    @TempDir
    static File temp;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void startController() throws Exception {
        TestController.start(true);
    }

    static String register(String name) throws Exception {
        // Fails the test unless registration reports true; the id is then looked up by the skill
        // name.
        assertTrue(SkillModule.getInstance().registerSkill(TestController.packSkill(temp, name, true), false));
        return TestController.idOf(name);
    }

    @Test
    void websocketCarriesEventsBothWays() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket socket = http.newWebSocketBuilder().buildAsync(
                URI.create("ws://localhost:" + WebServer.getCurrentPort() + "/api"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        frames.add(data.toString());
                        // Asks for the next frame; without this the client stops delivering after
                        // the first one.
                        webSocket.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        // Bad text is sent first, so the server must skip it and still answer the request that
        // follows.
        socket.sendText("no json", true).get();
        socket.sendText("{\"event_name\":\"brilato.event.requests.RequestWebServerPort\"}", true).get();
        String expected = "{\"event_name\":\"brilato.event.responses.ResponseWebServerPort\",\"port\":" + WebServer.getCurrentPort() + "}";
        // Skips other frames until the port answer arrives; a timed-out poll yields null, and the
        // next equals call then throws and fails the test.
        for (String frame = ""; !frame.equals(expected); )
            frame = frames.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void deployInstallsTheSkillOnTheTargetOrSaysWhyNot() throws Exception {
        ActionSkillDeploy deploy = new ActionSkillDeploy();
        deploy.id = register("Deployed");
        // Deploys to this same controller, so the skill is installed onto itself.
        deploy.address = "localhost";
        deploy.port = WebServer.getCurrentPort();
        assertNull(ask(deploy, MonitorSkillDeploy.class, monitor -> deploy.id.equals(monitor.id)).error);
        // After deploying onto itself, the name still maps to the same id.
        assertEquals(deploy.id, TestController.idOf("Deployed"));
        File withoutProperties = TestController.packSkill(temp, null, true);
        // Swaps the registered skill's zip for one without skill.properties, so the next deploy
        // must fail with the message below.
        Files.copy(withoutProperties.toPath(), SkillModule.getInstance().getSkillZip(deploy.id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals("Could not find skill.properties", ask(deploy, MonitorSkillDeploy.class).error);
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // last deploy must report an error.
        try (ServerSocket closed = new ServerSocket(0)) {
            deploy.port = closed.getLocalPort();
        }
        assertNotNull(ask(deploy, MonitorSkillDeploy.class).error);
        TestController.deleteSkill(deploy.id, true);
    }

    @Test
    void downloadGivesTheSkillFile() throws Exception {
        String id = register("Downloaded");
        String url = "http://localhost:" + WebServer.getCurrentPort() + "/skill/download?id=";
        HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(url + id)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The file name is built from the skill name, not from the id.
        assertEquals("attachment; filename=\"Downloaded.skill\"", response.headers().firstValue("Content-Disposition").get());
        assertArrayEquals(Files.readAllBytes(SkillModule.getInstance().getSkillZip(id).toPath()), response.body());
        // An unknown id gets 404.
        assertEquals(404, http.send(HttpRequest.newBuilder(URI.create(url + "unknown")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        TestController.deleteSkill(id, true);
    }
}
