/*
 * Runs the controller as a separate JVM in virtual mode, in a temporary working directory, and
 * drives it through its standard input. A reader thread queues every line of its merged output,
 * and awaitLine consumes that queue until a line containing the given text appears, so each wait
 * only sees output after the previous match.
 */
package brilato.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ControllerProcessTest {

    final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    String awaitLine(String part) throws InterruptedException {
        // Each poll waits up to 30 seconds; a null from a timed-out poll ends the loop and fails
        // the test.
        for (String line = ""; line != null; line = output.poll(30, TimeUnit.SECONDS)) {
            if (line.contains(part))
                return line;
        }
        throw new AssertionError("No line with " + part);
    }

    @Test
    void controllerBootsAndRestartsTheFirmware(@TempDir File workingDir) throws Exception {
        // Uses the same classpath as the test JVM, so the controller runs the classes under test.
        Process controller = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dbrilato.system.virtual", "-Dbrilato.webserver.port=0",
                "-Dbrilato.face.noface", Controller.class.getName())
                .directory(workingDir).redirectErrorStream(true).start();
        // Reads on its own thread so the process never blocks on a full output pipe while the test
        // waits.
        new Thread(() -> new BufferedReader(new InputStreamReader(controller.getInputStream())).lines().forEach(output::add)).start();
        try (OutputStream in = controller.getOutputStream()) {
            String firmware = awaitLine("Firmware stand-in started in virtual mode");
            // The firmware's start line has to show the flags it was launched with, including the
            // no-face flag given to the controller.
            assertTrue(firmware.contains("face.noface") && firmware.contains("-Dfile.encoding=UTF-8"), firmware);
            // Waits until the controller has logged an idle-skill event, that is, until it is up,
            // before typing commands.
            awaitLine("Controller - brilato.event.senses.SenseSkillIdle");
            // Input 2 must lead to a second firmware start line; the next awaitLine needs a new
            // one because the first was consumed.
            in.write("2\n".getBytes());
            in.flush();
            awaitLine("Firmware stand-in started in virtual mode");
            // Input 0 must make the controller exit with status 0 within 30 seconds.
            in.write("0\n".getBytes());
            in.flush();
            assertTrue(controller.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, controller.exitValue());
        } finally {
            // Kills the controller if the test fails before it exits.
            controller.destroyForcibly();
        }
    }
}
