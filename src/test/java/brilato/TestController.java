/*
 * Runs the controller in-process on a daemon thread and records every event it sees in one shared
 * list. Tests send an event with ask, which clears the list first, then poll the list with await
 * until a matching event shows up or about 30 seconds pass. start must be called first. packSkill
 * builds small runnable or non-runnable skill files from SampleSkill for the skill tests.
 */
package brilato;

import brilato.controller.Controller;
import brilato.event.Event;
import brilato.event.EventSystem;
import brilato.event.actions.ActionSkillDelete;
import brilato.event.monitors.MonitorSkillDelete;
import brilato.event.requests.RequestSkillList;
import brilato.event.responses.ResponseSkillList;
import brilato.sample.SampleSkill;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the controller as its main does (no firmware, web server on any free port) and collects every event
 */
public class TestController {

    /**
     * Shared by all tests in the JVM and written by event threads while tests read it, hence a
     * copy-on-write list.
     */
    public static final List<Event> events = new CopyOnWriteArrayList<>();

    public static void start(boolean virtual) throws InterruptedException {
        if (virtual)
            System.setProperty("brilato.system.virtual", "");
        System.setProperty("brilato.controller.nofirmware", "");
        // Port 0 lets the OS choose a free port; tests ask WebServer for the port it actually got.
        System.setProperty("brilato.webserver.port", "0");
        // Registered before the controller starts, so no early event is missed.
        EventSystem.addEventListener(events::add);
        Thread main = new Thread(() -> Controller.main(new String[0]));
        // A daemon thread, so the JVM can exit when the tests end without stopping the controller.
        main.setDaemon(true);
        main.start();
        // Blocks until the controller answers a skill list request, that is, until it is up; the
        // id it looks up is discarded.
        idOf("");
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 waits of 50 ms, about 30 seconds; the final assert then fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    public static <T extends Event> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        waitFor(() -> events.stream().anyMatch(event -> type.isInstance(event) && test.test(type.cast(event))));
        // Returns the earliest matching event in the list, which may differ from the one that
        // ended the wait when several match.
        return events.stream().filter(type::isInstance).map(type::cast).filter(test).findFirst().get();
    }

    public static <T extends Event> T ask(Event event, Class<T> type, Predicate<T> test) throws InterruptedException {
        // Clearing before sending keeps answers to earlier requests from matching this one.
        events.clear();
        EventSystem.send(event);
        return await(type, test);
    }

    public static <T extends Event> T ask(Event event, Class<T> type) throws InterruptedException {
        return ask(event, type, answer -> true);
    }

    public static String idOf(String skillName) throws InterruptedException {
        // Returns null when no listed skill has exactly that name.
        return ask(new RequestSkillList(), ResponseSkillList.class).skills.stream()
                .filter(skill -> skill.name.equals(skillName)).map(skill -> skill.id).findFirst().orElse(null);
    }

    public static void deleteSkill(String id, boolean deleteFiles) throws InterruptedException {
        ActionSkillDelete delete = new ActionSkillDelete();
        delete.id = id;
        delete.deleteFiles = deleteFiles;
        ask(delete, MonitorSkillDelete.class);
    }

    /**
     * The sample skill in dir/name.skill; named in its skill.properties unless name is null
     */
    public static File packSkill(File dir, String name, boolean runnable) throws IOException {
        // For example, packSkill(dir, null, true) writes dir/null.skill, because the null name is
        // concatenated as text, and puts no skill.properties in it.
        dir.mkdirs();
        File file = new File(dir, name + ".skill");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (runnable)
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SampleSkill.class.getName());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest);
             InputStream skillClass = SampleSkill.class.getResourceAsStream("SampleSkill.class")) {
            if (name != null) {
                jar.putNextEntry(new ZipEntry("skill.properties"));
                // A single name=<name> line, which LocalSkillInfo reads as the skill name.
                jar.write(("name=" + name).getBytes());
            }
            // The entry path matches the class's package, so the Main-Class named in the manifest
            // can be loaded from the jar.
            jar.putNextEntry(new ZipEntry("brilato/sample/SampleSkill.class"));
            skillClass.transferTo(jar);
        }
        return file;
    }
}
