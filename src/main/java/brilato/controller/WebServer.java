/*
 * Runs an embedded Jetty server with two endpoints: a websocket at /api and a servlet under
 * /skill. The /api websocket connects each open connection to the shared RealTimeAPIModule, which
 * sends it outgoing event JSON and receives the text it sends. The /skill servlet takes a
 * multipart skill zip on /deploy and serves a stored zip on /download. init must run first,
 * because the server is held in a static field. A failed start is logged and not thrown.
 */
package brilato.controller;

import brilato.modules.realtimeapi.RealTimeAPIModule;
import brilato.modules.skill.SkillModule;
import brilato.util.CommonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.Consumer;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Virtual mode: the real-time API on the websocket /api, and skill deploy and download
 */
public class WebServer {

    private static final Logger logger = CommonUtils.getLogger(WebServer.class);
    private static Server server;

    public static void init() {
        // Integer.getInteger falls back to 8080 when the property is unset or not a number.
        server = new Server(Integer.getInteger("brilato.webserver.port", 8080));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // Registering the class makes Jetty create a new ApiSocket for each connection,
                // each with its own client consumer.
                factory.register(ApiSocket.class);
            }
        }), "/api");
        // Without a multipart config, request.getPart cannot read uploads, and uploaded parts are
        // staged in the system temp directory.
        context.addServlet(SkillServlet.class, "/skill/*").getRegistration()
                .setMultipartConfig(new MultipartConfigElement(FileUtils.getTempDirectoryPath()));
        server.setHandler(context);
        try {
            server.start();
            logger.info("Web server listening on port {}", getCurrentPort());
        } catch (Exception e) {
            logger.error("Could not start web server", e);
        }
    }

    public static int getCurrentPort() {
        // Gives -1 before init. Otherwise it is the port actually bound by the connector that the
        // Server(int) constructor created, which matters when the configured port is 0.
        return server == null ? -1 : ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static class ApiSocket extends WebSocketAdapter {

        /**
         * The same consumer object is passed to addClient and removeClient, so removal matches the
         * one that was added. sendStringByFuture queues the send without waiting for it.
         */
        private final Consumer<String> client = json -> getRemote().sendStringByFuture(json);

        @Override
        public void onWebSocketConnect(Session session) {
            // super runs first so that getRemote works before any event can reach this client.
            super.onWebSocketConnect(session);
            RealTimeAPIModule.getInstance().addClient(client);
        }

        @Override
        public void onWebSocketText(String text) {
            // Each text message must be one event's JSON; other text is dropped by the module.
            RealTimeAPIModule.getInstance().receive(text);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            // The client is removed before the close completes, so no more events are pushed to a
            // closing session.
            RealTimeAPIModule.getInstance().removeClient(client);
            super.onWebSocketClose(statusCode, reason);
        }
    }

    public static class SkillServlet extends HttpServlet {

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Only /deploy accepts POST, and any other path answers 404 without touching the file
            // system.
            if (!"/deploy".equals(request.getPathInfo())) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            ObjectNode answer = new ObjectMapper().createObjectNode();
            // The temp file is created outside the try so that the finally block can delete it
            // whether or not registration succeeds.
            File zip = File.createTempFile("deploy", ".skill");
            // If the request has no part named skillzip, the failure happens inside the try and is
            // answered as an error status.
            try (InputStream in = request.getPart("skillzip").getInputStream()) {
                FileUtils.copyInputStreamToFile(in, zip);
                SkillModule.getInstance().registerSkill(zip, true);
                answer.put("status", "ok");
            } catch (Exception e) {
                logger.error("Could not deploy skill", e);
                // Errors still get a JSON body, such as status "error" plus the exception message,
                // and not an HTTP error code.
                answer.put("status", "error").put("error", e.getMessage());
            } finally {
                zip.delete();
            }
            response.setContentType("application/json");
            // The zip has already been deleted here, because the answer is written only after the
            // finally block.
            response.getWriter().write(answer.toString());
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String id = request.getParameter("id");
            // getSkillZip is asked only on /download, so any other path, or an id with no zip,
            // ends as a null file and a 404.
            File file = "/download".equals(request.getPathInfo()) ? SkillModule.getInstance().getSkillZip(id) : null;
            if (file == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType("application/zip");
            // The download file name is the skill's name with .skill appended.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + SkillModule.getInstance().getSkillName(id) + ".skill\"");
            Files.copy(file.toPath(), response.getOutputStream());
        }
    }
}
