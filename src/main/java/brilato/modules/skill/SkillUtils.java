/*
 * Helpers for skill files. They find the .skill file in a folder, pack a folder that has none into
 * a temporary .skill zip, unpack a zip into a folder, and strip names down to letters and digits.
 */
package brilato.modules.skill;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class SkillUtils {

    static File findSkillFile(File dir) {
        // listFiles gives no order, so with several .skill files in one folder any of them may be
        // picked; it returns null when dir is not a readable directory.
        File[] files = dir.listFiles(file -> file.isFile() && file.getName().endsWith(".skill"));
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * @return the .skill file in dir, or, where there is none, dir packed into one
     */
    public static File fetchSkillFile(File dir) {
        File skillFile = findSkillFile(dir);
        if (skillFile != null)
            return skillFile;
        try {
            // The temporary file is named after the folder but created outside it, so a later
            // findSkillFile on dir still finds nothing.
            skillFile = File.createTempFile(dir.getName(), ".skill");
            Path root = dir.toPath();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(skillFile))) {
                // Only regular files are listed, recursively, so empty subfolders leave no entry
                // in the zip.
                for (File file : FileUtils.listFiles(dir, null, true)) {
                    // Entry names are relative to dir and use forward slashes on every OS; for
                    // example, dir/lib/a.jar becomes lib/a.jar.
                    zip.putNextEntry(new ZipEntry(root.relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                    Files.copy(file.toPath(), zip);
                }
            }
            return skillFile;
        } catch (IOException e) {
            // Packing errors surface unchecked, so callers have no checked exception to handle.
            throw new UncheckedIOException(e);
        }
    }

    public static void unpackZipToDir(ZipFile zip, File dir) throws IOException {
        for (ZipEntry entry : Collections.list(zip.entries())) {
            // Entry names are resolved against dir as they stand, and parent folders are created
            // as entries or files need them.
            File file = new File(dir, entry.getName());
            if (entry.isDirectory())
                file.mkdirs();
            else
                FileUtils.copyInputStreamToFile(zip.getInputStream(entry), file);
        }
    }

    /**
     * @return the name with every character that is no letter or digit left out
     */
    public static String getNormalizedName(String name) {
        // For example, My Skill-2! becomes MySkill2; letters outside ASCII, such as é, are kept.
        return name.replaceAll("[^\\p{L}\\p{Nd}]", "");
    }
}
