/*
 * Keeps a properties file in memory. The constructor loads the file if it exists, reads and
 * updates change only the in-memory copy, and save writes the whole set back, creating the file if
 * needed. I/O failures are rethrown as UncheckedIOException.
 */
package brilato.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

/**
 * The properties of a file relative to the working directory, empty when there is none
 */
public class PropertiesFile {

    private final File file;
    private final Properties properties = new Properties();

    public PropertiesFile(String fileName) {
        file = new File(fileName);
        if (file.exists()) {
            // FileReader reads with the platform's default charset.
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void update(String key, String value) {
        // A null value removes the key, so getString then gives null or the default.
        if (value == null)
            properties.remove(key);
        else
            properties.setProperty(key, value);
    }

    public void save() {
        // Overwrites the whole file: comments and ordering from the old file are not kept, and
        // store adds a timestamp comment line.
        try (Writer writer = new FileWriter(file)) {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
