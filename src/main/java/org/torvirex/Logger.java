/*
 * A thin wrapper that passes each message to android.util.Log.println, using the tag fixed at
 * construction; warn and logMessage both go through log.
 */
package org.torvirex;

import android.util.Log;

/**
 * Writes to Android's log under the tag it is given, at the level it is given.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void log(int level, String message) {
        Log.println(level, tag, message);
    }

    /** The app has no log but the system's, so sysOnly changes nothing. */
    public void logMessage(int level, String message, boolean sysOnly) {
        log(level, message);
    }

    public void warn(String message) {
        log(Log.WARN, message);
    }
}
