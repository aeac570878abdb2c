/*
 * Gives the log4j logger named after the given class.
 */
package brilato.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonUtils {

    public static Logger getLogger(Class<?> c) {
        return LogManager.getLogger(c);
    }
}
