/*
 * Runs the controller process. At startup it starts a message broker, connects the event system to
 * it and adds a debug logger for events. It then starts either a web server or a real-time
 * subscriber and publisher, starts the skill module, and can launch the firmware as a separate JVM
 * that is relaunched while it exits with value 2. main starts the controller, registers it as an
 * event listener, which yields internalSender, and then blocks in the event loop. Events from the
 * real-time API are scheduled back onto the controller and re-sent internally through that sender.
 */
package brilato.controller;

import brilato.event.Event;
import brilato.event.EventModule;
import brilato.event.EventSystem;
import brilato.event.InitializationException;
import brilato.event.ReactToEvent;
import brilato.event.actions.ActionControllerRestart;
import brilato.event.actions.ActionGaze;
import brilato.event.actions.ActionGesture;
import brilato.event.actions.ActionLog;
import brilato.event.actions.ActionVirtualUserUpdate;
import brilato.event.monitors.MonitorControllerRestartFailed;
import brilato.event.monitors.MonitorGaze;
import brilato.event.monitors.MonitorGestureEnd;
import brilato.event.monitors.MonitorGestureStart;
import brilato.event.monitors.MonitorSpeechWord;
import brilato.event.senses.SenseUserAttend;
import brilato.event.senses.SenseUsers;
import brilato.modules.realtimeapi.RealTimeAPIModule;
import brilato.modules.realtimeapi.RealTimePublisher;
import brilato.modules.realtimeapi.RealTimeSubscriber;
import brilato.modules.skill.SkillModule;
import brilato.records.GenericRecord;
import brilato.records.Record;
import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class Controller extends EventModule {

    /**
     * Single instance built at class load; main starts it and registers it as the listener that
     * supplies internalSender.
     */
    private static final Controller controller = new Controller();
    private static Logger logger = CommonUtils.getLogger(Controller.class);

    /**
     * The broker, to which modules can connect
     */
    protected static Broker broker = new Broker(1932);

    /**
     * The public real-time API.
     */
    protected static RealTimeAPIModule realTimeAPI = RealTimeAPIModule.getInstance();

    /**
     * The firmware-booter thread
     */
    protected static FirmwareThread firmwareThread = new FirmwareThread();

    /**
     * Class for sending events internally to this controller process
     */
    protected static EventSystem.EventSender internalSender;

    /**
     * Black listed events that should not be logged.
     */
    private static Set<Class<? extends Event>> blackList = new HashSet<>();
    static {
        // Matching in addEventsLogger uses event.getClass(), so subclasses of these classes are
        // still logged.
        blackList.add(MonitorSpeechWord.class);
        blackList.add(ActionLog.class);
        blackList.add(SenseUsers.class);
        blackList.add(SenseUserAttend.class);
        blackList.add(ActionGaze.class);
        blackList.add(ActionGesture.class);
        blackList.add(MonitorGestureStart.class);
        blackList.add(MonitorGestureEnd.class);
        blackList.add(MonitorGaze.class);
        blackList.add(ActionVirtualUserUpdate.class);
    }

    /**
     * The order matters: the broker starts and the event system connects to it before any listener
     * is added. A failure to start the broker or the skill module ends the whole JVM with status
     * 1.
     */
    public void init() {

        // Initialize the broker
        try {
            logger.debug("Initializing broker...");
            initBrokers();
        } catch (IOException e) {
            logger.error("Could not connect to broker, exiting...", e);
            System.exit(1);
        }

        addEventsLogger();

        // Start web server (virtual) or real-time publisher/subscriber (robot)
        logger.debug("Initializing web server...");
        // Virtual mode uses only the web server. Otherwise the subscriber runs on its own thread,
        // and the publisher receives events as a listener.
        if (FurhatUtil.isVirtual()) {
            WebServer.init();
        } else {
            new Thread(new RealTimeSubscriber()).start();
            RealTimePublisher publisher = new RealTimePublisher();
            EventSystem.addEventListener(publisher);
        }

        // Start skill module
        logger.debug("Starting SkillModule...");
        try {
            SkillModule.getInstance().start();
            EventSystem.addEventListener(SkillModule.getInstance());
        } catch (InitializationException e) {
            logger.error("Couldn't start SkillModule, exiting...", e);
            System.exit(1);
        }

        // If the controller was not started with "nofirmware" flag, we spin up the firmware
        if (System.getProperty("brilato.controller.nofirmware") == null) {
            logger.debug("Starting firmware...");
            firmwareThread.start();
        }

    }

    /**
     * This method initializes the brokers and should only be called during initialization of the controller
     *
     * @throws IOException in case of IO problems
     */
    protected void initBrokers() throws IOException {

        broker.start();
        EventSystem.connectToBroker("broker");
        // Events from the real-time API are not handled inside the listener callback but passed to
        // scheduleAction, so they run through the controller's own scheduling.
        realTimeAPI.addListener(event -> scheduleAction(() -> handleEventFromRealTimeAPI(event)));

    }

    /**
     * A thread that (re-)starts the firmware
     */
    protected static class FirmwareThread extends Thread {

        /**
         * Replaced on each loop pass by startProcess; it stays null until the first launch, so
         * isProcessAlive returns false before then.
         */
        private Process process;

        FirmwareThread() {
            super("FirmwareBooter");
        }

        public boolean isProcessAlive() {
            return process != null && process.isAlive();
        }

        /**
         * Recomputed after every firmware exit and read by the loop condition.
         */
        boolean keepAlive = true;

        @Override
        public void run() {

            while (keepAlive) {

                // Each pass builds a fresh command, so the arguments of one launch never carry
                // into the next.
                final ControllerUtils.JavaCommandBuilder builder = ControllerUtils.newCommandBuilder();

                if (isRobot()) {
                    // Settings for real robots
                    setRobotArgs(builder);
                } else {
                    // Settings for virtual robots
                    setVirtualArgs(builder);
                }

                if (isFullscreen()) {
                    setFullscreenArgs(builder);
                }

                // The controller's own property brilato.face.noface is passed on to the child
                // under a different name, furhatos.face.noface.
                if (System.getProperty("brilato.face.noface") != null) {
                    builder.jvmArg("-Dfurhatos.face.noface");
                }

                setEncoding(builder);
                startProcess(builder);

                // Exit value 2 means the firmware should be restarted
                final int exitValue = runUntilExit();
                // Example: an exit value of 2 relaunches the firmware; 0, 1 or an interrupted wait
                // (-1) ends the loop, and System.exit(0) then stops the controller too.
                keepAlive = exitValue == 2;
                logger.error("Firmware exited with exit value {}", exitValue);
            }
            System.exit(0);
        }

        private int runUntilExit() {
            // Stays -1 only when the wait is interrupted, which ends the restart loop.
            int exitValue = -1;
            try {
                exitValue = process.waitFor();
            } catch (InterruptedException e) {
                logger.error("Got unexpected interrupt", e);
                // Sets the thread's interrupt flag again so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
            return exitValue;
        }

        private void startProcess(ControllerUtils.JavaCommandBuilder builder) {
            try {
                // inheritIO makes the firmware's standard input, output and error those of the
                // controller, so its output shows in the controller's console.
                process = builder.buildCommand().inheritIO().start();
            } catch (IOException e) {
                logger.error("Could not start firmware", e);
                System.exit(1);
            }
        }

        private void setEncoding(ControllerUtils.JavaCommandBuilder builder) {
            builder.jvmArg("-Dfile.encoding=UTF-8");
        }

        private void setFullscreenArgs(ControllerUtils.JavaCommandBuilder builder) {
            builder.jvmArg("-Dfurhatos.face.fullscreen");
        }

        private void setVirtualArgs(ControllerUtils.JavaCommandBuilder builder) {
            builder.mainClass("brilato.server.VirtualLauncher");
            builder.jvmArg("-Dfurhatos.system.virtual");
        }

        private void setRobotArgs(ControllerUtils.JavaCommandBuilder builder) {
            builder.mainClass("brilato.server.RobotLauncher");
            builder.jvmArg("-Djava.library.path=dynamicLibrary");
            // Adds the extra flag only when FurhatUtil reports a Linux robot.
            if (FurhatUtil.isLinuxRobot()) {
                builder.jvmArg("-DLinuxRobot=true");
            }
        }

        private boolean isFullscreen() {
            return System.getProperty("brilato.face.fullscreen") != null;
        }

        private boolean isRobot() {
            // Reads its own system property and not FurhatUtil.isVirtual, which init uses to
            // choose between the web server and the real-time publisher.
            return System.getProperty("brilato.system.virtual") == null;
        }
    }

    /**
     * Initializes the event logger ==> Writes the names of all non black listed events to the debug log
     */
    private void addEventsLogger() {
        EventSystem.addEventListener(event -> {
            if (!blackList.contains(event.getClass())) {  // only log not black listed events
                try {
                    // Only the event name is logged. The JSON is built and parsed back to check
                    // that the event survives a round trip; a failure is logged as an error and
                    // not rethrown, and the parsed record is discarded.
                    String json = event.toJSON().toString();
                    logger.debug("{}", event.event_name);
                    // Only here to make sure that the event can be reconstructed from the json string
                    Record.fromJSON(json);
                } catch (GenericRecord.JsonToGenericRecordException e) {
                    logger.error("Could not decode event {}", event.event_name, e);
                }
            }
        });
    }

    public static Broker getBroker() {
        return broker;
    }

    @ReactToEvent
    private void reactToEvent(Event event) {
        // Passes each event the controller reacts to on to the real-time API.
        realTimeAPI.reactToEvent(event);
    }

    @ReactToEvent
    private void reactToActionControllerRestart(ActionControllerRestart restart) {
        // Ends the JVM with status 0.
        System.exit(0);
        EventSystem.send(new MonitorControllerRestartFailed.Builder().buildEvent());
    }


    protected void handleEventFromRealTimeAPI(Event event) {
        // Runs the restart handler on the event before the event is sent on through
        // internalSender.
        event.match(this::reactToActionControllerRestart);
        internalSender.send(event);
    }

    public static void main(String[] args) {
        Thread.currentThread().setName("Controller");
        logger.debug("Starting controller....");
        try {
            controller.start();
        } catch (InitializationException e) {
            logger.error("Could not start controller", e);
            System.exit(1);
        }
        // Registration happens only after start() succeeds, so internalSender is null until this
        // line runs.
        internalSender = EventSystem.addEventListener(controller);
        logger.debug("Starting event system...");
        // Blocks the main thread until the event system stops.
        EventSystem.runUntilStopped();
    }

}
