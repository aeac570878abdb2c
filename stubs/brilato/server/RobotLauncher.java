package brilato.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the robot's firmware (another program). It reports its mode and flags, says SenseSystemStarted
 * to the broker, exits with a number typed on its standard input, and with 0 when the broker closes.
 */
public class RobotLauncher {

    public static void main(String[] args) throws IOException {
        boot("robot");
    }

    static void boot(String mode) throws IOException {
        System.out.println("Firmware stand-in started in " + mode + " mode with flags "
                + ManagementFactory.getRuntimeMXBean().getInputArguments());
        Socket socket = new Socket("localhost", 1932);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        out.println("firmware");
        out.println("{\"event_name\":\"brilato.event.senses.SenseSystemStarted\"}");
        new Thread(() -> {
            try {
                socket.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                // the broker is gone all the same
            }
            System.out.println("Firmware stand-in: the broker closed");
            System.exit(0);
        }, "broker").start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                System.exit(Integer.parseInt(line.trim()));
            } catch (NumberFormatException e) {
                System.out.println("Firmware stand-in: type a number to exit with");
            }
        }
        // At the end of its standard input the firmware keeps running
    }
}
