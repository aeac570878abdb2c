/*
 * Keeps the registry of installed skills, loaded from the skill folder into an id-to-info map, and
 * drives their lifecycle in response to events: install from zip, add, delete, run, connect,
 * pause, resume, terminate and deploy to another host. Running a local skill starts a SkillProcess
 * that waits in a token-keyed map until an ActionSkillConnect carrying that token makes it the
 * single current skill. A scheduled check kills the process if it has not connected after 20
 * seconds. A connect that carries only a name creates a remote skill instead. Every change to the
 * registry is broadcast as SenseSkillListChanged. The autostart skill id is kept in a properties
 * file and is run only on the first SenseSystemStarted.
 */
package brilato.modules.skill;

import brilato.autobehavior.AutoBehaviorKt;
import brilato.controller.Broker;
import brilato.controller.Controller;
import brilato.controller.WebServer;
import brilato.event.EventModule;
import brilato.event.EventSystem;
import brilato.event.ReactToEvent;
import brilato.event.actions.ActionSkillAdd;
import brilato.event.actions.ActionSkillAutostart;
import brilato.event.actions.ActionSkillConnect;
import brilato.event.actions.ActionSkillDelete;
import brilato.event.actions.ActionSkillDeploy;
import brilato.event.actions.ActionSkillPause;
import brilato.event.actions.ActionSkillResume;
import brilato.event.actions.ActionSkillRun;
import brilato.event.actions.ActionSkillTerminate;
import brilato.event.monitors.MonitorSkillAdd;
import brilato.event.monitors.MonitorSkillConnect;
import brilato.event.monitors.MonitorSkillDelete;
import brilato.event.monitors.MonitorSkillDeploy;
import brilato.event.monitors.MonitorSkillPause;
import brilato.event.monitors.MonitorSkillResume;
import brilato.event.monitors.MonitorSkillRun;
import brilato.event.monitors.MonitorSkillRunFailed;
import brilato.event.monitors.MonitorSkillTerminate;
import brilato.event.requests.RequestSkill;
import brilato.event.requests.RequestSkillAutostart;
import brilato.event.requests.RequestSkillGUIList;
import brilato.event.requests.RequestSkillList;
import brilato.event.requests.RequestSkillListRefresh;
import brilato.event.requests.RequestWebServerPort;
import brilato.event.responses.ResponseSkill;
import brilato.event.responses.ResponseSkillAutostart;
import brilato.event.responses.ResponseSkillGUIList;
import brilato.event.responses.ResponseSkillList;
import brilato.event.responses.ResponseWebServerPort;
import brilato.event.senses.SenseSkillAutostart;
import brilato.event.senses.SenseSkillGUIStart;
import brilato.event.senses.SenseSkillIdle;
import brilato.event.senses.SenseSkillListChanged;
import brilato.event.senses.SenseSkillTerminated;
import brilato.event.senses.SenseSystemStarted;
import brilato.records.Record;
import brilato.util.CommonUtils;
import brilato.util.PropertiesFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.PathContentProvider;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Singleton event module: the constructor is private and getInstance creates the one instance
 * lazily, which also loads the skills.
 */
public class SkillModule extends EventModule {
    
    /**
     * Cleared after the first SenseSystemStarted, so a repeated start event does not launch the
     * autostart skill again.
     */
    private boolean startupSkillNotStarted = true;

    /**
     * Holds the singleton created by getInstance.
     */
    protected static SkillModule instance;
    
    private static final String skillFolderPath = "/etc/opt/furhat/skills";
    /**
     * A single worker thread runs both the deploy uploads and the delayed connect checks, so these
     * tasks run one at a time in submission order.
     */
    private final ScheduledExecutorService taskScheduler = Executors.newScheduledThreadPool(1);
    /**
     * 20 * 1000 = 20000, read as milliseconds when the connect check is scheduled.
     */
    private final int KILL_UNCONNECTED_SKILL_TIMEOUT = 20 * 1000; // Wait max 20 sec for a local skill to connect before killing it
    
    private final Logger logger = CommonUtils.getLogger(SkillModule.class);
    
    /**
     * Keyed by skill id. Insertion order follows loading, but list responses are sorted by name
     * anyway.
     */
    protected final Map<String, LocalSkillInfo> SKILL_ID_TO_LOCAL_SKILL_INFO = new LinkedHashMap<>();
    /**
     * Keyed by the token of a launched process that has not connected yet. An entry leaves on
     * connect, on timeout, when a newer launch replaces it, or when its skill is deleted.
     */
    protected final Map<String, SkillProcess> SKILL_TOKEN_TO_SKILL_PROCESS = new HashMap<>();
    /**
     * GUIs announced by the current skill; cleared whenever that skill is terminated.
     */
    protected final List<GuiPortElement> GUI_PORT_ELEMENTS = new LinkedList<>();
    
    /**
     * Started in the constructor and used only for deploy uploads.
     */
    private final HttpClient httpClient = new HttpClient();
    
    private final FileFilter skillFileFilter =
            file -> file.isFile() && file.getName().endsWith(".skill");
    /**
     * Accepts a directory only if it directly holds at least one ".skill" file. A null result from
     * listFiles, as on an I/O error, counts as no match.
     */
    private final FileFilter folderFilter = pathname -> {
        boolean output = pathname.isDirectory();
        if(output)
        {
            File[] files = pathname.listFiles(skillFileFilter);
            output = files != null && files.length > 0;
        }
        return output;
    };
    
    private final File skillFolder = new File(skillFolderPath);
    
    /**
     * The properties file and key that together store the autostart skill id.
     */
    protected final String SKILLS_PROPERTIES_FILE_NAME = "skills.properties";
    protected final String SKILL_ID_PROPERTY_NAME = "AutostartSkillId";
    
    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized SkillModule getInstance() {
        if(instance == null)
            instance = new SkillModule();
        return instance;
    }
    
    /**
     * The one connected skill, or null when idle. Only reactToActionSkillConnect sets it; the
     * terminate paths clear it.
     */
    protected ModuleSkill currentModuleSkill = null;
    
    /**
     * Any broker client that disconnects ends the current skill. The work is passed to
     * scheduleAction rather than run inside the listener callback.
     */
    private SkillModule() {
        Controller.getBroker().addBrokerListener(new Broker.BrokerListener() {
            @Override
            public void clientConnected(Broker.ServerClient client) {
            }
            
            @Override
            public void clientDisconnected(Broker.ServerClient client) {
                scheduleAction(() -> handleTerminatedSkill(client.getId()));
            }
        });
        // A failure to start the HTTP client is rethrown unchecked, so getInstance fails instead
        // of returning a module that cannot deploy.
        try {
            httpClient.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Loading at construction fills the map before any event handler can query it.
        loadSkills();
        
    }
    
    /**
     * Rebuilds the map from scratch, so skills whose folders have vanished drop out. When the
     * folder is missing it is created and the method returns early, and no list-changed event is
     * sent. Each subfolder loads on its own, so one bad skill is logged and the rest still load.
     */
    private void loadSkills() {
        SKILL_ID_TO_LOCAL_SKILL_INFO.clear();
        if (!skillFolder.exists()) {
            logger.debug("Creating skillFolder successfully = " + skillFolder.mkdirs());
            return;
        } else {
            File[] skillFiles = skillFolder.listFiles(folderFilter);
            if (skillFiles != null) {
                for (File skillFile : skillFiles) {
                    try {
                        addSkill(skillFile);
                    } catch (SkillLoadingException e) {
                        logger.error("Could not load local skill", e);
                    }
                }
            }
        }
        updateSkillList();
    }
    
    /**
     * Skill names must be unique. A duplicate name throws before the put, leaving the map
     * unchanged.
     */
    protected void addSkill(File location) throws SkillLoadingException {
        LocalSkillInfo skillInfo = new LocalSkillInfo(location);
        if (getIdByName(skillInfo.getName()) != null)
            throw new SkillLoadingException("Trying to add a skill with the same name as an existing skill");
        SKILL_ID_TO_LOCAL_SKILL_INFO.put(skillInfo.getId(), skillInfo);
    }
    
    /**
     * Linear, case-sensitive exact match on the name; returns null when nothing matches.
     */
    private String getIdByName(String name) {
        for (LocalSkillInfo info : SKILL_ID_TO_LOCAL_SKILL_INFO.values()) {
            if (info.getName().equals(name))
                return info.getId();
        }
        return null;
    }
    
    /**
     * Public entry point that defers the broadcast through scheduleAction.
     */
    public void sendSkillListChanged() {
        scheduleAction(this::updateSkillList);
    }
    
    /**
     * Broadcasts the full sorted list, not a delta.
     */
    private void updateSkillList() {
        EventSystem.send(new SenseSkillListChanged.Builder()
                .state(getResponseSkillList())
                .buildEvent());
    }
    
    /**
     * An unknown id only logs a warning.
     */
    private void deleteSkill(String id, boolean deleteFiles) throws IOException {
        LocalSkillInfo skill = SKILL_ID_TO_LOCAL_SKILL_INFO.get(id);
        if (skill == null) {
            logger.warn("Attempted to delete a skill with ID: {}, but no skill with that ID is loaded", id);
            return;
        }
    
        // Pending launches of this skill are stopped first. Removing through the iterator avoids a
        // ConcurrentModificationException while the map is being iterated.
        Iterator<SkillProcess> iterator = SKILL_TOKEN_TO_SKILL_PROCESS.values().iterator();
        while (iterator.hasNext()) {
            SkillProcess process = iterator.next();
            if (process.getSkillInfo().getId().equals(id)) {
                iterator.remove();
                process.terminateNow();
            }
        }
        // A running instance of the skill is terminated immediately (terminateNow = true) before
        // its registry entry goes.
        if(currentModuleSkill != null && currentModuleSkill.getId().equals(id)) {
            terminateCurrentSkill(true);
        }
        // The entry is removed and the list broadcast before the files are deleted, so an
        // IOException from deleteDirectory arrives after the skill is already unregistered.
        SKILL_ID_TO_LOCAL_SKILL_INFO.remove(id);
        updateSkillList();
        if (deleteFiles)
            FileUtils.deleteDirectory(skill.getBaseDir());
    }
    
    /**
     * With a non-empty stored id, an ActionSkillRun is sent and then SenseSkillAutostart. The id
     * is not checked here; reactToActionSkillRun logs and ignores ids it does not know. With no
     * stored id, SenseSkillIdle is sent.
     */
    private void autostartSkill() {
        PropertiesFile props = new PropertiesFile(SKILLS_PROPERTIES_FILE_NAME);
        String skillId = props.getString(SKILL_ID_PROPERTY_NAME);
        if(skillId != null && !skillId.isEmpty()) {
            //Send a run event, which the skill module will react to
            ActionSkillRun action = new ActionSkillRun.Builder()
                    .id(skillId)
                    .buildEvent();
            EventSystem.send(action);
    
            SenseSkillAutostart sense = new SenseSkillAutostart.Builder()
                    .id(skillId)
                    .buildEvent();
            EventSystem.send(sense);
        } else {
            SenseSkillIdle sense = new SenseSkillIdle.Builder()
                    .buildEvent();
            EventSystem.send(sense);
        }
    }
    
    /**
     * Recursively search in a directory if a filename matches
     * @param root The root directory where to start the search
     * @param targetName The filename to search for
     * @return The search target file, if found
     * @throws IOException
     */
    private File findFile(File root, String targetName) throws IOException {
        // The search is breadth-first through a queue, so the shallowest match wins. The root's
        // own name is never compared.
        if (!root.isDirectory())
            throw new IOException("root must be a directory: " + root.getAbsolutePath());
        
        File[] files = root.listFiles();
        if (files == null)
            throw new IOException("error reading files in directory: " + root.getAbsolutePath());
        
        Queue<File> filesToSearch = new LinkedList<>(Arrays.asList(files));
        
        while (!filesToSearch.isEmpty()) {
            File file = filesToSearch.remove();
            
            if (file.getName().equals(targetName))
                return file;
            
            if (file.isDirectory()) {
                File[] newFilesToSearch = file.listFiles();
                // One unreadable subdirectory aborts the whole search with an IOException instead
                // of being skipped.
                if (newFilesToSearch == null)
                    throw new IOException("error reading files in directory: " + file.getAbsolutePath());
                filesToSearch.addAll(Arrays.asList(newFilesToSearch));
            }
        }
        
        return null;
    }
    
    /**
     * Takes a local skill zip file as input and registers it in the skill list
     * @param skillZipFile The local skill zip file to be registered
     * @return true if file was registered, false if a skill with the same name already exists
     * @throws IOException
     * @throws SkillLoadingException
     */
    public boolean registerSkill(File skillZipFile, boolean overwrite) throws IOException, SkillLoadingException {
        // The lock is held from here until the outer finally, which releases it and then closes
        // the zip.
        logger.info("Registering new skill...");
        ZipFile skillZip = new ZipFile(skillZipFile);
        try {
            acquireLock();
            Properties props = new Properties();
            
            final ZipEntry propertyEntry = skillZip.getEntry("skill.properties");
            // Example: a zip whose only properties file is "myskill/skill.properties" has no root
            // entry. It is unpacked into a random temp folder, the nested file is found, the
            // .skill file is fetched from its folder, and this method is called again on that
            // file. The temp folder and the fetched file are removed after that call returns.
            if (propertyEntry == null) {
                logger.info("Skill property being unpacked.");
                /*
                 The skill.properties file was not found in the current directory. Recursively search in the directory to
                 find a skill.properties file to handle the case where the zip structure is not as expected
                 */
                File tempDirectory = new File(FileUtils.getTempDirectoryPath(), UUID.randomUUID().toString());
                File skillFile = null;
                try {
                    SkillUtils.unpackZipToDir(skillZip, tempDirectory);
                    
                    File file = findFile(tempDirectory, "skill.properties");
                    if (file == null)
                        throw new SkillLoadingException("Could not find skill.properties");
                    skillFile = SkillUtils.fetchSkillFile(file.getParentFile());
                    return registerSkill(skillFile, overwrite);
                } finally {
                    FileUtils.deleteQuietly(tempDirectory);
                    FileUtils.deleteQuietly(skillFile);
                }
            }
            
            logger.info("Got skill.properties zip entry");
            props.load(skillZip.getInputStream(propertyEntry));
            logger.info("Read skill.properties");
            
            // A missing or empty name aborts the install before anything on disk changes.
            String skillName = props.getProperty("name");
            if (skillName == null || skillName.isEmpty())
                throw new SkillLoadingException("Could not read skill name from skill.properties");
            String existingId = getIdByName(skillName);
            // An existing name without overwrite returns false, and nothing is touched.
            if(existingId != null && !overwrite)
                return false;
            
            // The normalized name becomes both the folder name and the .skill file name. A name
            // that normalizes to empty is rejected.
            String normalizedName = SkillUtils.getNormalizedName(skillName);
            if (normalizedName.length() == 0)
                throw new SkillLoadingException("Skill has invalid name");
            
            File skillDir = new File(skillFolder, normalizedName);
            // An existing folder is allowed only when it is the base folder of the same-named
            // skill being overwritten. Any other existing folder, such as one whose different name
            // normalizes to the same string, is rejected.
            if (skillDir.exists() && (existingId == null || !skillDir.equals(SKILL_ID_TO_LOCAL_SKILL_INFO.get(existingId).getBaseDir())))
                throw new SkillLoadingException(String.format("Directory %s already exists", skillDir.getAbsolutePath()));
            if(existingId != null) {
                logger.info("Deleting skill...");
                // The old version and its files are removed before the new file is written, so the
                // copy goes into an empty location.
                deleteSkill(existingId, true);
                logger.info("Deleted skill");
            }
            
            boolean success = false;
            try {
                logger.info("Unpacking new skill...");
                // The uploaded zip is copied byte for byte to "<normalizedName>.skill" inside the
                // new folder. That file is what folderFilter and addSkill later look for.
                try (FileInputStream inputStream = new FileInputStream(skillZipFile)) {
                    skillDir.mkdirs();
                    try (OutputStream outputStream = new FileOutputStream(new File(skillDir, normalizedName + ".skill"))) {
                        IOUtils.copy(inputStream, outputStream);
                    }
                }
                logger.info("Adding new skill...");
                addSkill(skillDir);
                logger.info("Finished adding skill.");
                success = true;
            } finally {
                // On failure the folder is removed, so a partial copy is not picked up by the next
                // loadSkills. On success the new list is broadcast.
                if (!success) {
                    try {
                        FileUtils.deleteDirectory(skillDir);
                    } catch (IOException e) {
                        logger.error("Could not remove skill directory", e);
                    }
                } else {
                    updateSkillList();
                }
            }
        } finally {
            releaseLock();
            skillZip.close();
        }
        return true;
    }
    
    /**
     * Returns the stored .skill file for a registered id, or null for an unknown one. The map is
     * read under the lock.
     */
    public File getSkillZip(String id) {
        try {
            acquireLock();
            if (SKILL_ID_TO_LOCAL_SKILL_INFO.containsKey(id)) {
                return SkillUtils.fetchSkillFile(SKILL_ID_TO_LOCAL_SKILL_INFO.get(id).getBaseDir());
            } else {
                return null;
            }
        } finally {
            releaseLock();
        }
    }
    
    /**
     * The caller must pass a registered id; there is no null check before getName.
     */
    public String getSkillName(String id) {
        return SKILL_ID_TO_LOCAL_SKILL_INFO.get(id).getName();
    }
    
    /**
     * The consumer runs only when the id is non-null and mapped; otherwise the fallback runs. A
     * null key is a legal lookup in the map and simply yields null.
     */
    private void ifExistsLocalWithIDOtherwise(String id, Consumer<LocalSkillInfo> consumer, Runnable otherwise) {
        LocalSkillInfo skill = SKILL_ID_TO_LOCAL_SKILL_INFO.get(id);
        if (id != null && skill != null) {
            consumer.accept(skill);
        } else {
            otherwise.run();
        }
    }
    
    private void ifExistsLocalWithID(String id, Consumer<LocalSkillInfo> consumer) {
        ifExistsLocalWithIDOtherwise(id, consumer, () -> {
        });
    }
    
    /**
     * Requires a current skill. Only when terminate reports success are the monitor event sent,
     * default auto behaviour restored and the current skill cleared. On false, currentModuleSkill
     * stays set.
     */
    private void terminateCurrentSkill(boolean terminateNow) {
        if (currentModuleSkill.terminate(terminateNow)) {
            MonitorSkillTerminate response = new MonitorSkillTerminate.Builder()
                    .id(currentModuleSkill.getId())
                    .instance(currentModuleSkill.getInstance())
                    .buildEvent();
            EventSystem.send(response);
            AutoBehaviorKt.setDefault();
            currentModuleSkill = null;
        }
    }
    
    /**
     * The default is a graceful stop rather than an immediate kill.
     */
    private void terminateCurrentSkill() {
        terminateCurrentSkill(false);
    }
    
    /**
     * Runs for any client disconnect while a skill is current. The result of terminate is ignored
     * and the skill is cleared unconditionally. This path sends SenseSkillTerminated rather than
     * MonitorSkillTerminate.
     */
    private void handleTerminatedSkill(int clientId) {
        if (currentModuleSkill != null) {
            GUI_PORT_ELEMENTS.clear();
            currentModuleSkill.terminate(false);
            SenseSkillTerminated result = new SenseSkillTerminated.Builder()
                    .id(currentModuleSkill.getId())
                    .instance(currentModuleSkill.getInstance())
                    .buildEvent();
            EventSystem.send(result);
            AutoBehaviorKt.setDefault();
            currentModuleSkill = null;
        }
    }
    
    
    /**
     * Builds the failure event from the process's skill id and instance, so the process need not
     * be in the pending map.
     */
    private void sendFailed(SkillProcess process, MonitorSkillRunFailed.FailReason reason) {
        MonitorSkillRunFailed event = new MonitorSkillRunFailed.Builder()
                .id(process.getSkillInfo().getId())
                .instance(process.getInstance())
                .reason(reason)
                .buildEvent();
        EventSystem.send(event);
    }
    
    /**
     * Runs 20 seconds after a launch. If the token is still pending, the process never connected
     * and is removed, killed and reported as TIMEOUT. If it connected, its entry is already gone
     * and this does nothing.
     */
    private void checkProcess(LocalSkillInfo skillInfo) {
        if (SKILL_TOKEN_TO_SKILL_PROCESS.containsKey(skillInfo.getSecretToken())) {
            logger.warn("Started skill {}, but it never connected", skillInfo.getName());
            SkillProcess process = SKILL_TOKEN_TO_SKILL_PROCESS.remove(skillInfo.getSecretToken());
            process.terminateNow();
            sendFailed(process, MonitorSkillRunFailed.FailReason.TIMEOUT);
        }
    }
    
    /**
     * Kills every pending launch with the given reason, so at most one launch is ever pending.
     */
    protected void killLaunchingSkills(MonitorSkillRunFailed.FailReason reason) {
        Iterator<SkillProcess> skillProcessIterator = SKILL_TOKEN_TO_SKILL_PROCESS.values().iterator();
        while (skillProcessIterator.hasNext()) {
            SkillProcess process = skillProcessIterator.next();
            process.terminateNow();
            skillProcessIterator.remove();
            sendFailed(process, reason);
        }
        
    }
    
    /**
     * The zip is located on the calling thread and uploaded on the scheduler thread. The file is
     * sent as multipart part "skillzip" in a POST to /skill/deploy with a 10-second timeout. A
     * JSON reply whose status is "error" supplies the error text, and a caught exception supplies
     * its message. MonitorSkillDeploy is sent in every case, with a null error meaning success.
     */
    private void deploySkill(LocalSkillInfo skill, String address, int port) {
        File zipFile = SkillUtils.fetchSkillFile(skill.getBaseDir());
        taskScheduler.execute(() -> {
            String error = null;
            try {
                MultiPartContentProvider provider = new MultiPartContentProvider();
                provider.addFilePart("skillzip", zipFile.getName(), new PathContentProvider(zipFile.toPath()), null);
                ContentResponse response = httpClient
                        .newRequest(address, port)
                        .path("/skill/deploy")
                        .method(HttpMethod.POST)
                        .content(provider)
                        .timeout(10, TimeUnit.SECONDS)
                        .send();
                Record res = Record.fromJSON(response.getContentAsString());
                if (res.getString("status").equals("error")) {
                    error = res.getString("error");
                }

            } catch (InterruptedException interrupt) {
                logger.warn(interrupt);
                // Restores the interrupt flag the exception cleared.
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException | IOException | NullPointerException e) {
                error = e.getMessage();
                logger.error("Issue deploying skill", e);
            }
            EventSystem.send(new MonitorSkillDeploy.Builder()
                    .id(skill.getId())
                    .error(error)
                    .buildEvent());
        });
    }
    
    /**
     * Every entry is marked compiled. Sorting ignores case, so "beta", "Alpha" becomes "Alpha",
     * "beta".
     */
    protected ResponseSkillList getResponseSkillList() {
        List<ResponseSkillList.Skill> skills = new ArrayList<>();
        for (LocalSkillInfo skill : SKILL_ID_TO_LOCAL_SKILL_INFO.values()) {
            ResponseSkillList.Skill skillRecord = new ResponseSkillList.Skill();
            skillRecord.id = skill.getId();
            skillRecord.name = skill.getName();
            skillRecord.compiled = true;
            skills.add(skillRecord);
        }
        skills.sort((first, second) -> first.name.compareToIgnoreCase(second.name));
        
        return new ResponseSkillList.Builder()
                .skills(skills)
                .buildEvent();
    }
    
    /**
     * An explicit location always wins. Otherwise a folder under the skill folder is returned only
     * when create is true and the name normalizes to something non-empty. Every other case returns
     * null.
     */
    protected File getSkillDirectory(String location, Boolean create, String name) {
        if (location != null) {
            return new File(location);
        } else if (create != null && create && name != null) {
            String normalizedName = SkillUtils.getNormalizedName(name);
            if (normalizedName.length() > 0) {
                return new File(skillFolder, normalizedName);
            }
        }
        return null;
    }
    
    private boolean hasCurrentSkill() {
        return currentModuleSkill != null;
    }
    /**
     * The message constructor is package-private, so only this package can create message-only
     * instances.
     */
    public static class SkillLoadingException extends Exception {
        public SkillLoadingException(Exception e) {
            super(e);
        }
        SkillLoadingException(String message) {
            super(message);
        }
    }
    
    /**
     * Plain data holder for one GUI's address, port and name.
     */
    protected static class GuiPortElement {
        protected int port;
        protected String address;
        protected String name;
        
        public GuiPortElement(int port, String address, String name) {
            this.port = port;
            this.address = address;
            this.name = name;
        }
    }

    /**
     * A null error signals success to listeners.
     */
    protected void sendMonitorSkillAddEvent(String error, String id) {
        EventSystem.send(new MonitorSkillAdd.Builder()
                .error(error)
                .id(id)
                .buildEvent());
    }

    /**
     * On success the name is reported in the id field and the list broadcast is deferred. A load
     * failure is reported with its message and leaves the registry unchanged.
     */
    protected void tryToAddSkill(File skillDir, String name) {
        try {
            addSkill(skillDir);
            sendMonitorSkillAddEvent(null, name);
            sendSkillListChanged();
        } catch (SkillLoadingException e) {
            sendMonitorSkillAddEvent("Not a valid skill: " + e.getMessage(), name);
        }
    }
    
    

    @ReactToEvent
    protected void reactToSenseSystemStarted(SenseSystemStarted event) {
        // The flag is cleared only after the autostart events have been sent.
        if(startupSkillNotStarted) {
            autostartSkill();
            startupSkillNotStarted = false;
        }
    }
    
    @ReactToEvent
    protected void reactToActionSkillAdd(ActionSkillAdd skillAdd) {
        // A null create flag counts as false.
        boolean createSkill = skillAdd.create != null && skillAdd.create;

        File skillDir = getSkillDirectory(skillAdd.location, skillAdd.create, skillAdd.name);

        // Without create, the directory is registered as it is. With create, the remaining checks
        // each end in an error report, in this order: existing directory, missing name, duplicate
        // name, anything else.
        if (skillDir == null)
            sendMonitorSkillAddEvent("No location or invalid skill name provided", skillAdd.name);
        else if (!createSkill)
            tryToAddSkill(skillDir, skillAdd.name);
        else if (skillDir.exists())
            sendMonitorSkillAddEvent(String.format("The directory %s already exists", skillDir.getAbsolutePath()), skillAdd.name);
        else if (skillAdd.name == null)
            sendMonitorSkillAddEvent("Skill name must be provided when creating a new skill", skillAdd.name);
        else if (getIdByName(skillAdd.name)!= null)
            sendMonitorSkillAddEvent("A skill with that name already exists", skillAdd.name);
        else
            sendMonitorSkillAddEvent("Unknown error occurred while adding skill", skillAdd.name);
    }
    
    @ReactToEvent
    protected void reactToActionSkillDelete(ActionSkillDelete ev) {
        // Exactly one MonitorSkillDelete is sent. It carries the id on success, or an error for an
        // unknown id or a failed file deletion.
        MonitorSkillDelete.Builder builder = new MonitorSkillDelete.Builder();
        ifExistsLocalWithIDOtherwise(ev.id, skill -> {
            try {
                // A null deleteFiles means the files are kept.
                deleteSkill(ev.id, ev.deleteFiles != null ? ev.deleteFiles : false);
                builder.id(ev.id);
            } catch (IOException e) {
                logger.error("Couldn't delete skill {}", ev.id, e);
                builder.error(e.getMessage());
            }
        }, () -> {
            builder.error("Invalid skill ID");
        });
        EventSystem.send(builder.buildEvent());
    }
    
    @ReactToEvent
    private void reactToActionSkillDeploy(ActionSkillDeploy ev) {
        // All three fields are required. An unknown id is silently ignored.
        if (ev.id != null && ev.address != null && ev.port != null) {
            ifExistsLocalWithID(ev.id, skill -> deploySkill(skill, ev.address, ev.port));
        }
    }
    
    @ReactToEvent
    protected void reactToActionSkillRun(ActionSkillRun skillRun) {
        // Unknown ids are logged and ignored, with no failure event.
        LocalSkillInfo skillInfo = SKILL_ID_TO_LOCAL_SKILL_INFO.get(skillRun.id);
        if (skillInfo == null) {
            logger.warn("Did not find any skill matching the skill id from ActionSkillRun");
            return;
        }
        // The current skill is asked to stop gracefully before any new launch.
        if (hasCurrentSkill()) {
            //terminate the current skill
            terminateCurrentSkill();
        }
        // A second run of a skill whose launch is still pending is refused. This check comes after
        // the current skill has already been asked to stop.
        if (SKILL_TOKEN_TO_SKILL_PROCESS.containsKey(skillInfo.getSecretToken())) {
            logger.warn("Trying to launch a skill that is already being launched");
            return;
        }
        // Other pending launches are killed with NEW_LOCAL, leaving only the new one.
        killLaunchingSkills(MonitorSkillRunFailed.FailReason.NEW_LOCAL);
        SkillProcess process = new SkillProcess(skillInfo);
        try {
            process.run();
            // The token is stored only after run succeeds, so a failed start leaves no pending
            // entry and no timer.
            SKILL_TOKEN_TO_SKILL_PROCESS.put(skillInfo.getSecretToken(), process);
            
            // After the delay, the check is passed to scheduleAction instead of running on the
            // scheduler thread, the same route the disconnect handler uses.
            taskScheduler.schedule(() -> {
                scheduleAction(() -> checkProcess(skillInfo));
            }, KILL_UNCONNECTED_SKILL_TIMEOUT, TimeUnit.MILLISECONDS);
            MonitorSkillRun response = new MonitorSkillRun.Builder()
                    .id(skillInfo.getId())
                    .instance(process.getInstance())
                    .buildEvent();
            EventSystem.send(response);
        } catch (SkillProcess.SkillRunException e) {
            logger.error("Could not start skill {} ({})", skillInfo.getName(), skillInfo.getId(), e);
            sendFailed(process, MonitorSkillRunFailed.FailReason.UNCOMPILED);
        }
    }
    
    @ReactToEvent
    protected void reactToActionSkillResume(ActionSkillResume ev) {
        if (hasCurrentSkill()) {
            // A null instance targets whichever instance is current.
            if (ev.instance == null || ev.instance.equals(currentModuleSkill.getInstance())) {
                // The event is sent only when resume reports success.
                if (currentModuleSkill.resume()) {
                    MonitorSkillResume response = new MonitorSkillResume.Builder()
                            .id(currentModuleSkill.getId())
                            .instance(currentModuleSkill.getInstance())
                            .buildEvent();
                    EventSystem.send(response);
                }
            }
        }
    }
    
    @ReactToEvent
    protected void reactToActionSkillTerminate(ActionSkillTerminate ev) {
        if (hasCurrentSkill()) {
            if (ev.instance == null ||
                    ev.instance.equals(currentModuleSkill.getInstance())) {
                // The GUI list is cleared even when terminate reports false and the skill stays
                // current.
                terminateCurrentSkill();
                GUI_PORT_ELEMENTS.clear();
            }
        }
    }
    
    @ReactToEvent
    protected void reactToActionSkillPause(ActionSkillPause ev) {
        if (hasCurrentSkill()) {
            if (ev.instance == null ||
                    ev.instance.equals(currentModuleSkill.getInstance())) {
                // The event is sent only when pause reports success.
                if (currentModuleSkill.pause()) {
                    MonitorSkillPause response = new MonitorSkillPause.Builder()
                            .id(currentModuleSkill.getId())
                            .instance(currentModuleSkill.getInstance())
                            .buildEvent();
                    EventSystem.send(response);
                }
            }
        }
    }
    
    @ReactToEvent
    protected void reactToActionSkillConnect(ActionSkillConnect ev) {
        ModuleSkill newModuleSkill;
        // A matching token turns that pending process into a local skill. Otherwise a name creates
        // a remote skill. With neither, the event is ignored.
        if (ev.token != null && SKILL_TOKEN_TO_SKILL_PROCESS.containsKey(ev.token)) {
            // The token is removed here, before killLaunchingSkills runs, so the process that just
            // connected is not killed along with the others.
            newModuleSkill = new LocalModuleSkill(SKILL_TOKEN_TO_SKILL_PROCESS.remove(ev.token));
        } else if (ev.name != null) {
            newModuleSkill = new RemoteModuleSkill(ev.name);
        } else {
            return;
        }
        killLaunchingSkills(MonitorSkillRunFailed.FailReason.NEW_REMOTE);
        
        if (hasCurrentSkill()) {
            terminateCurrentSkill();
        }
        // The new skill replaces the old one even if the old one's terminate reported false.
        currentModuleSkill = newModuleSkill;
        MonitorSkillConnect response = new MonitorSkillConnect.Builder()
                .id(currentModuleSkill.getId())
                .name(currentModuleSkill.getName())
                .instance(currentModuleSkill.getInstance())
                .buildEvent();
        EventSystem.send(response);
    }
    
    @ReactToEvent
    protected void reactToRequestWebServerPort(RequestWebServerPort request) {
        // Answers with the web server's current port.
        EventSystem.send(new ResponseWebServerPort.Builder().port(WebServer.getCurrentPort()).buildEvent());
    }
    
    @ReactToEvent
    private void reactToRequestSkillList(RequestSkillList ev) {
        // Builds the list fresh from the map on each request.
        EventSystem.send(getResponseSkillList());
    }
    
    @ReactToEvent
    protected void reactToRequestSkill(RequestSkill ev) {
        // When idle, the response is sent with no id, instance or paused state set.
        ResponseSkill.Builder builder = new ResponseSkill.Builder();
        if (hasCurrentSkill()) {
            builder.id(currentModuleSkill.getId())
                    .instance(currentModuleSkill.getInstance())
                    .paused(currentModuleSkill.isPaused());
        }
        EventSystem.send(builder.buildEvent());
    }
    
    
    @ReactToEvent
    protected void reactToSenseSkillGUIStart(SenseSkillGUIStart ev) {
        // GUIs announced while no skill is current are dropped.
        if (hasCurrentSkill()) {
            GuiPortElement guiPortElement = new GuiPortElement(ev.port, ev.address, ev.name);
            GUI_PORT_ELEMENTS.add(guiPortElement);
        }
    }
    
    @ReactToEvent
    protected void reactToRequestSkillGUIList(RequestSkillGUIList request) {
        // Copies each stored element into a response record, in the order the GUIs were announced.
        List<ResponseSkillGUIList.GUIInfo> portsToGUIs = new ArrayList<>();
        for (GuiPortElement guiPortElement : GUI_PORT_ELEMENTS) {
            ResponseSkillGUIList.GUIInfo info = new ResponseSkillGUIList.GUIInfo();
            info.port = guiPortElement.port;
            info.name = guiPortElement.name;
            info.address = guiPortElement.address;
            portsToGUIs.add(info);
        }
        EventSystem.send(new ResponseSkillGUIList.Builder().portsToGUI(portsToGUIs).buildEvent());
    }
    
    @ReactToEvent
    private void reactToRequestSkillRefresh(RequestSkillListRefresh ev) {
        // Reloads the registry from disk. The current skill and pending launches are left alone.
        loadSkills();
    }
    
    @ReactToEvent
    protected void reactToActionSkillAutostart(ActionSkillAutostart skillAutostart) {
        // Stores the id given, with no check that it is a registered skill.
        PropertiesFile props = new PropertiesFile(SKILLS_PROPERTIES_FILE_NAME);
        props.update(SKILL_ID_PROPERTY_NAME, skillAutostart.id);
        props.save();
    }
    
    @ReactToEvent
    protected void reactToRequestSkillAutostart(RequestSkillAutostart skillAutostart) {
        PropertiesFile props = new PropertiesFile(SKILLS_PROPERTIES_FILE_NAME);
        // Answers with an empty string when no autostart id is stored.
        String skillId = props.getString(SKILL_ID_PROPERTY_NAME, "");
        EventSystem.send(new ResponseSkillAutostart.Builder().id(skillId).buildEvent());
    }
}
