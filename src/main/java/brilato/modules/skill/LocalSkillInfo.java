/*
 * Loads a skill from its folder. It finds the .skill zip, reads the name from the skill.properties
 * inside it, and throws SkillLoadingException when the file, the zip or the name is missing. It
 * also derives the skill's id from the folder path and makes a fresh secret token, which
 * SkillProcess passes to the skill it starts.
 */
package brilato.modules.skill;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The skill in a folder that holds a .skill file, named in the skill.properties at the root of that zip
 */
public class LocalSkillInfo {

    private final File baseDir;
    private final String id;
    private final String name;
    /**
     * Random per instance, so unlike the id, each load of the same folder gets a new token.
     */
    private final String secretToken = UUID.randomUUID().toString();

    public LocalSkillInfo(File baseDir) throws SkillModule.SkillLoadingException {
        this.baseDir = baseDir;
        // Stable for the folder across restarts, so the autostart setting can store it
        id = UUID.nameUUIDFromBytes(baseDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8)).toString();
        File skillFile = SkillUtils.findSkillFile(baseDir);
        if (skillFile == null)
            throw new SkillModule.SkillLoadingException("No .skill file in " + baseDir.getAbsolutePath());
        Properties props = new Properties();
        try (ZipFile zip = new ZipFile(skillFile)) {
            ZipEntry entry = zip.getEntry("skill.properties");
            // A zip without skill.properties leaves props empty, which then fails on the missing
            // name below; Properties.load from a stream reads ISO-8859-1.
            if (entry != null)
                props.load(zip.getInputStream(entry));
        } catch (IOException e) {
            // Also covers a .skill file that is not a readable zip, since ZipFile then throws a
            // ZipException, which is an IOException.
            throw new SkillModule.SkillLoadingException(skillFile.getName() + " is no zip: " + e.getMessage());
        }
        name = props.getProperty("name");
        if (name == null || name.isEmpty())
            throw new SkillModule.SkillLoadingException("No name in the skill.properties of " + skillFile.getName());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSecretToken() {
        return secretToken;
    }

    public File getBaseDir() {
        return baseDir;
    }
}
