/*
 * Tests the skill module end to end through the event system: each test sends an action, request
 * or sense and waits, through the shared TestController, for the monitor, response or sense that
 * answers it. Skills are packed into a class-wide temporary folder, added by folder and then found
 * again by name. All tests share one controller, started once, and the skill list it keeps, so
 * each test uses its own skill names. Tests that launch skill processes end by waiting until the
 * test JVM has no child process left, so no stray skill reaches a later test.
 */
package brilato.modules.skill;

import brilato.TestController;
import brilato.event.EventSystem;
import brilato.event.actions.ActionAutoBehaviorDefault;
import brilato.event.actions.ActionSkillAdd;
import brilato.event.actions.ActionSkillAutostart;
import brilato.event.actions.ActionSkillConnect;
import brilato.event.actions.ActionSkillDelete;
import brilato.event.actions.ActionSkillPause;
import brilato.event.actions.ActionSkillResume;
import brilato.event.actions.ActionSkillRun;
import brilato.event.actions.ActionSkillTerminate;
import brilato.event.monitors.MonitorSkillAdd;
import brilato.event.monitors.MonitorSkillConnect;
import brilato.event.monitors.MonitorSkillDelete;
import brilato.event.monitors.MonitorSkillPause;
import brilato.event.monitors.MonitorSkillResume;
import brilato.event.monitors.MonitorSkillRun;
import brilato.event.monitors.MonitorSkillRunFailed;
import brilato.event.monitors.MonitorSkillTerminate;
import brilato.event.requests.RequestSkill;
import brilato.event.requests.RequestSkillAutostart;
import brilato.event.requests.RequestSkillGUIList;
import brilato.event.requests.RequestSkillListRefresh;
import brilato.event.responses.ResponseSkill;
import brilato.event.responses.ResponseSkillAutostart;
import brilato.event.responses.ResponseSkillGUIList;
import brilato.event.senses.SenseSkillAutostart;
import brilato.event.senses.SenseSkillGUIStart;
import brilato.event.senses.SenseSkillListChanged;
import brilato.event.senses.SenseSkillTerminated;
import brilato.event.senses.SenseSystemStarted;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static brilato.TestController.ask;
import static brilato.TestController.await;
import static brilato.TestController.idOf;
import static org.junit.jupiter.api.Assertions.*;

class SkillModuleTest {

    /**
     * Static, so every test shares this folder; its subfolders outlive single tests, which is why
     * each test packs skills under its own folder names.
     */
    @TempDir
    static File temp;

    @BeforeAll
    static void startController() throws Exception {
        // Runs once before any test, so every test works against the same controller and the state
        // it keeps.
        TestController.start(true);
    }

    /**
     * The location is resolved under the temporary folder. The result is the error from
     * MonitorSkillAdd, and null means the add succeeded, as addSampleSkill asserts.
     */
    static String add(String folder, String name) throws Exception {
        ActionSkillAdd add = new ActionSkillAdd();
        add.location = new File(temp, folder).getPath();
        add.name = name;
        return ask(add, MonitorSkillAdd.class).error;
    }

    /**
     * Packs the skill into a folder of the same name, expects the add to succeed and returns the
     * ID found for that name; the Silent test passes false and then expects a timeout.
     */
    static String addSampleSkill(String name, boolean runnable) throws Exception {
        TestController.packSkill(new File(temp, name), name, runnable);
        assertNull(add(name, name));
        return idOf(name);
    }

    static void awaitNoSkillProcess() throws InterruptedException {
        // Skills run here as child processes of the test JVM, so an empty list of children means
        // every skill process has ended.
        TestController.waitFor(() -> ProcessHandle.current().children().findAny().isEmpty());
    }

    @Test
    void refreshSendsTheSkillList() throws Exception {
        assertNotNull(ask(new RequestSkillListRefresh(), SenseSkillListChanged.class).state.skills);
    }

    @Test
    void addListsTheSkillOrSaysWhyNot() throws Exception {
        assertNotNull(addSampleSkill("Added", true));
        // An empty folder name makes the location the temporary folder itself, which holds only
        // subfolders, so the error names that folder's path.
        assertEquals("Not a valid skill: No .skill file in " + temp.getPath(), add("", null));
        // A bare ActionSkillAdd carries neither a location nor a name.
        assertEquals("No location or invalid skill name provided", ask(new ActionSkillAdd(), MonitorSkillAdd.class).error);
        // Packs a second skill that reuses the name Added, so adding it must be rejected as a
        // duplicate.
        TestController.packSkill(new File(temp, "twin"), "Added", true);
        assertTrue(add("twin", "Added").contains("same name"));
    }

    @Test
    void deleteRemovesFilesOnlyWhenAsked() throws Exception {
        // The second argument decides the files: false keeps the folder on disk, and true removes
        // it, as the next checks show.
        TestController.deleteSkill(addSampleSkill("Kept", true), false);
        assertNull(idOf("Kept"));
        assertTrue(new File(temp, "Kept").exists());
        TestController.deleteSkill(addSampleSkill("Gone", true), true);
        assertFalse(new File(temp, "Gone").exists());
        // No ID is set on this delete, so the module must reject it.
        ActionSkillDelete unknown = new ActionSkillDelete();
        assertEquals("Invalid skill ID", ask(unknown, MonitorSkillDelete.class).error);
    }

    @Test
    void autostartSkillRunsConnectsAndTerminates() throws Exception {
        ActionSkillAutostart autostart = new ActionSkillAutostart();
        autostart.id = addSampleSkill("Auto", true);
        EventSystem.send(autostart);
        assertEquals(autostart.id, ask(new RequestSkillAutostart(), ResponseSkillAutostart.class).id);
        // The autostart skill is only started once the system reports itself started; it must then
        // run, connect and, once terminated, bring back the default auto behavior.
        ask(new SenseSystemStarted(), SenseSkillAutostart.class, sense -> autostart.id.equals(sense.id));
        MonitorSkillRun run = await(MonitorSkillRun.class, monitor -> autostart.id.equals(monitor.id));
        await(MonitorSkillConnect.class, connect -> run.instance.equals(connect.instance));
        ask(new ActionSkillTerminate(), MonitorSkillTerminate.class, monitor -> run.instance.equals(monitor.instance));
        await(ActionAutoBehaviorDefault.class, action -> true);
        awaitNoSkillProcess();
    }

    @Test
    void skillWhoseProcessEndsIsTerminated() throws Exception {
        String id = addSampleSkill("Ending", true);
        ask(new ActionSkillRun.Builder().id(id).buildEvent(), MonitorSkillConnect.class, connect -> id.equals(connect.id));
        // Kills every child process of the test JVM, which is the skill just connected, so the
        // module must notice the process ending by itself.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        assertEquals(id, await(SenseSkillTerminated.class, sense -> true).id);
        awaitNoSkillProcess();
    }

    @Test
    void skillThatNeverConnectsOrCantStartFails() throws Exception {
        String id = addSampleSkill("Silent", false);
        long start = System.currentTimeMillis();
        MonitorSkillRunFailed failed = ask(new ActionSkillRun.Builder().id(id).buildEvent(), MonitorSkillRunFailed.class);
        assertEquals(MonitorSkillRunFailed.FailReason.TIMEOUT, failed.reason);
        // The failure may only come after the wait for a connection has run out; this checks a
        // lower bound of 19 seconds, not an exact time.
        assertTrue(System.currentTimeMillis() - start > 19000);
        id = addSampleSkill("Broken", true);
        // The skill stays listed but its files are gone, which must be reported as UNCOMPILED
        // rather than as a timeout.
        FileUtils.deleteDirectory(new File(temp, "Broken"));
        failed = ask(new ActionSkillRun.Builder().id(id).buildEvent(), MonitorSkillRunFailed.class);
        assertEquals(MonitorSkillRunFailed.FailReason.UNCOMPILED, failed.reason);
    }

    @Test
    void remoteSkillPausesResumesAndKeepsItsGuis() throws Exception {
        ActionSkillConnect connect = new ActionSkillConnect();
        connect.name = "Remote";
        // No local skill has this name, so the connection makes a remote skill whose ID is its
        // name.
        String instance = ask(connect, MonitorSkillConnect.class, monitor -> "Remote".equals(monitor.id)).instance;
        ask(new ActionSkillPause(), MonitorSkillPause.class, monitor -> instance.equals(monitor.instance));
        // A second pause of an already paused skill is sent without waiting; the skill must stay
        // paused and no MonitorSkillPause may remain among TestController.events.
        EventSystem.send(new ActionSkillPause());
        assertTrue(ask(new RequestSkill(), ResponseSkill.class).paused);
        assertFalse(TestController.events.stream().anyMatch(event -> event instanceof MonitorSkillPause));
        ask(new ActionSkillResume(), MonitorSkillResume.class, monitor -> instance.equals(monitor.instance));
        SenseSkillGUIStart gui = new SenseSkillGUIStart();
        // Any port will do; the GUI list must report it while the skill runs and drop it once the
        // skill is terminated.
        gui.port = 1234;
        EventSystem.send(gui);
        assertEquals(1234, ask(new RequestSkillGUIList(), ResponseSkillGUIList.class).portsToGUI.get(0).port);
        ask(new ActionSkillTerminate(), MonitorSkillTerminate.class, monitor -> instance.equals(monitor.instance));
        assertTrue(ask(new RequestSkillGUIList(), ResponseSkillGUIList.class).portsToGUI.isEmpty());
    }

    @Test
    void registeredSkillIsInstalledOnceUnlessOverwritten() throws Exception {
        SkillModule module = SkillModule.getInstance();
        File zip = TestController.packSkill(new File(temp, "zip"), "Registered", true);
        // The first register installs the skill and the second, without overwrite, must refuse it.
        assertTrue(module.registerSkill(zip, false));
        String id = idOf("Registered");
        assertFalse(module.registerSkill(zip, false));
        File nested = new File(temp, "nested.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(nested))) {
            // The single entry sits in a subfolder, so the module must find skill.properties below
            // the archive's top level.
            out.putNextEntry(new ZipEntry("inner/skill.properties"));
            out.write("name=Registered".getBytes());
        }
        assertTrue(module.registerSkill(nested, true));
        assertEquals("Registered", module.getSkillName(id));
        assertEquals(new File("/etc/opt/furhat/skills/Registered/Registered.skill"), module.getSkillZip(id));
        // The installed file is now the small nested archive, which shows that the overwrite
        // replaced the first zip under the same ID.
        assertTrue(module.getSkillZip(id).length() < zip.length());
        TestController.deleteSkill(id, true);
    }
}
