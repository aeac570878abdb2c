/*
 * Starts a local skill's .skill file as a child JVM in the skill's folder and stops it on request.
 * run must succeed before either terminate method is called, because both act on the process it
 * starts. Each object has its own random instance id.
 */
package brilato.modules.skill;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * A local skill's process: java -Dbrilato.skill.token=<token> -jar <file>.skill, in the skill's folder
 */
public class SkillProcess {

    private final LocalSkillInfo skillInfo;
    /**
     * Random per SkillProcess, so two runs of the same skill get different instances.
     */
    private final String instance = UUID.randomUUID().toString();
    private Process process;

    public SkillProcess(LocalSkillInfo skillInfo) {
        this.skillInfo = skillInfo;
    }

    public void run() throws SkillRunException {
        // Looks the file up again at start, so a .skill file removed since loading fails here.
        File skillFile = SkillUtils.findSkillFile(skillInfo.getBaseDir());
        if (skillFile == null)
            throw new SkillRunException("No .skill file in " + skillInfo.getBaseDir().getAbsolutePath(), null);
        try {
            // Uses the java binary of the running JVM, found through java.home, so the skill runs
            // on the same Java as the controller. The bare file name after -jar resolves because
            // the working directory is the skill folder.
            process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-Dbrilato.skill.token=" + skillInfo.getSecretToken(), "-jar", skillFile.getName())
                    .directory(skillInfo.getBaseDir())
                    .inheritIO()
                    .start();
        } catch (IOException e) {
            throw new SkillRunException("Could not start " + skillFile.getName(), e);
        }
    }

    public String getInstance() {
        return instance;
    }

    public LocalSkillInfo getSkillInfo() {
        return skillInfo;
    }

    public void terminate() {
        // Asks the process to end; destroy returns without waiting for it.
        process.destroy();
    }

    public void terminateNow() {
        // Ends the process forcibly, for when a normal stop is not enough.
        process.destroyForcibly();
    }

    public static class SkillRunException extends Exception {
        SkillRunException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
