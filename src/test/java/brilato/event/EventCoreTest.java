/*
 * Tests the event core: dispatch through an EventModule's annotated methods, listener
 * registration, the round trip between events and their JSON, and matching by event type. A daemon
 * thread runs the event loop for the whole class, so events are dispatched asynchronously and
 * tests wait for them with TestController.waitFor.
 */
package brilato.event;

import brilato.TestController;
import brilato.event.actions.ActionControllerRestart;
import brilato.event.actions.ActionSkillRun;
import brilato.event.monitors.MonitorSkillRunFailed;
import brilato.event.responses.ResponseSkillList;
import brilato.event.senses.SenseSkillIdle;
import brilato.event.senses.SenseSkillListChanged;
import brilato.records.GenericRecord;
import brilato.records.Record;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EventCoreTest {

    @BeforeAll
    static void runEventSystem() {
        Thread runner = new Thread(EventSystem::runUntilStopped);
        runner.setDaemon(true);
        runner.start();
    }

    /**
     * Each handler records the thread it ran on under its own key; the map keeps only the last
     * call for each key.
     */
    static class Module extends EventModule {
        final Map<String, Thread> calls = new ConcurrentHashMap<>();

        /**
         * Private, protected and package-private handlers are all annotated, so dispatch must
         * reach them whatever their visibility.
         */
        @ReactToEvent
        private void reactToEvent(Event event) {
            calls.put("event", Thread.currentThread());
        }

        @ReactToEvent
        protected void reactToActionSkillRun(ActionSkillRun run) {
            calls.put("run", Thread.currentThread());
        }

        /**
         * Must not run for an ActionSkillRun, which is why the test waits for exactly two entries.
         */
        @ReactToEvent
        void reactToSenseSkillIdle(SenseSkillIdle idle) {
            calls.put("idle", Thread.currentThread());
        }
    }

    @Test
    void moduleReactsInEachMatchingMethodOnItsOwnThread() throws Exception {
        Module module = new Module();
        // Started before it is registered, so it is running when the first event reaches it.
        module.start();
        EventSystem.addEventListener(module);
        EventSystem.send(new ActionSkillRun.Builder().id("x").buildEvent());
        TestController.waitFor(() -> module.calls.size() == 2);
        // The general Event handler and the ActionSkillRun handler ran on the same thread, and the
        // next line checks that it is not the test thread.
        assertEquals(module.calls.get("event"), module.calls.get("run"));
        assertNotEquals(Thread.currentThread(), module.calls.get("run"));
    }

    @Test
    void senderSkipsItsOwnListener() throws Exception {
        List<Event> own = new CopyOnWriteArrayList<>();
        List<Event> other = new CopyOnWriteArrayList<>();
        // The returned sender is tied to this listener; events sent through it reach only the
        // other listeners.
        EventSystem.EventSender sender = EventSystem.addEventListener(own::add);
        EventSystem.addEventListener(other::add);
        sender.send(new SenseSkillIdle());
        // Waiting on the other listener gives the event time to be dispatched before own is
        // checked.
        TestController.waitFor(() -> !other.isEmpty());
        assertTrue(own.isEmpty());
    }

    @Test
    void eventsComeBackFromTheirJson() throws Exception {
        ResponseSkillList.Skill skill = new ResponseSkillList.Skill();
        skill.name = "name";
        skill.compiled = true;
        // An event nested as a field checks that inner events survive the round trip.
        Event list = new SenseSkillListChanged.Builder()
                .state(new ResponseSkillList.Builder().skills(List.of(skill)).buildEvent()).buildEvent();
        // An enum value is serialized and read back as well.
        Event failed = new MonitorSkillRunFailed.Builder().reason(MonitorSkillRunFailed.FailReason.TIMEOUT).buildEvent();
        for (Event event : List.of(list, failed)) {
            // fromJSON has to rebuild the same class from event_name, and the rebuilt event's JSON
            // must equal the original's.
            Record back = Record.fromJSON(event.toJSON().toString());
            assertEquals(event.getClass(), back.getClass());
            assertEquals(event.toJSON(), back.toJSON());
        }
    }

    @Test
    void jsonWithoutKnownEventIsGenericAndBadJsonThrows() throws Exception {
        // no.Such names no class, so the object becomes a GenericRecord whose fields stay
        // readable.
        Record record = Record.fromJSON("{\"status\":\"ok\",\"event_name\":\"no.Such\"}");
        assertInstanceOf(GenericRecord.class, record);
        assertEquals("ok", record.getString("status"));
        // Broken JSON throws the checked parse exception instead of yielding a record.
        assertThrows(GenericRecord.JsonToGenericRecordException.class, () -> Record.fromJSON("{status"));
    }

    @Test
    void matchCallsOnlyForItsType() {
        List<Event> matched = new CopyOnWriteArrayList<>();
        // The SenseSkillIdle does not match the handler's type, so nothing is added; only the call
        // on restart adds to the list.
        new SenseSkillIdle().match((ActionControllerRestart restart) -> matched.add(restart));
        ActionControllerRestart restart = new ActionControllerRestart();
        restart.match((ActionControllerRestart same) -> matched.add(same));
        assertEquals(List.of(restart), matched);
    }
}
