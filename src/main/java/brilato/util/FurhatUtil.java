/*
 * Reads JVM system properties to tell a virtual run from a run on a Linux robot.
 */
package brilato.util;

public class FurhatUtil {

    public static boolean isVirtual() {
        return System.getProperty("brilato.system.virtual") != null;
    }

    public static boolean isLinuxRobot() {
        // A run that is not virtual on any other OS counts as neither.
        return !isVirtual() && System.getProperty("os.name").startsWith("Linux");
    }
}
