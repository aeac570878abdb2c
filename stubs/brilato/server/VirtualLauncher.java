package brilato.server;

import java.io.IOException;

/**
 * Stand-in for the firmware of a virtual robot: see RobotLauncher
 */
public class VirtualLauncher {

    public static void main(String[] args) throws IOException {
        RobotLauncher.boot("virtual");
    }
}
