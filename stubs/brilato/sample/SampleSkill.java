package brilato.sample;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a skill built with the robot's skill kit (another program). It sends ActionSkillConnect with the
 * token of -Dbrilato.skill.token, or else with its name (a remote skill), and prints the events it gets.
 */
public class SampleSkill {

    public static void main(String[] args) throws IOException {
        String name = args.length > 0 ? args[0] : "SampleSkill";
        String token = System.getProperty("brilato.skill.token");
        try (Socket socket = new Socket("localhost", 1932)) {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            out.println(name);
            out.println("{\"event_name\":\"brilato.event.actions.ActionSkillConnect\","
                    + (token != null ? "\"token\":\"" + token : "\"name\":\"" + name) + "\"}");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; )
                System.out.println(name + " got " + line.replaceFirst("^.*?\"event_name\":\"([^\"]*)\".*$", "$1"));
        }
    }
}
