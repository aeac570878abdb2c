/*
 * Builds a ProcessBuilder that runs the java executable of the current JVM on this process's class
 * path. The JVM arguments keep their call order, and buildCommand appends them to a copy, so one
 * builder can build more than once. For example, jvmArg("-Xmx1g").mainClass("a.B") gives java,
 * -Xmx1g, -cp, the class path, a.B. If mainClass is never set, List.of rejects the null and
 * buildCommand throws.
 */
package brilato.controller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ControllerUtils {

    public static JavaCommandBuilder newCommandBuilder() {
        return new JavaCommandBuilder();
    }

    /**
     * Builds the command of a Java child process on this process's class path
     */
    public static class JavaCommandBuilder {

        private final List<String> command = new ArrayList<>();
        private String mainClass;

        JavaCommandBuilder() {
            command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        }

        public JavaCommandBuilder jvmArg(String arg) {
            command.add(arg);
            return this;
        }

        public JavaCommandBuilder mainClass(String mainClass) {
            this.mainClass = mainClass;
            return this;
        }

        public ProcessBuilder buildCommand() {
            List<String> full = new ArrayList<>(command);
            full.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass));
            return new ProcessBuilder(full);
        }
    }
}
