/*
 * Sends each entry at or above the minimum level to logcat at the matching priority, then appends
 * it as a timestamped line to files/logs/mdm.log. initialize creates that file up front, but write
 * also creates the folder on each call, so logging works without it.
 */
package com.pelvatix.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's one logger: every entry goes to the Android log and is appended to the app's log file,
 * the file that the log-upload command sends to the server.
 */
public class Logger {
    /**
     * Declaration order is the severity order that log compares by ordinal, from Verbose lowest to
     * Error highest.
     */
    public enum LogLevel {
        Verbose, Debug, Info, Warn, Error
    }

    private static final String logTag = "Logger";
    private final File logFile;
    /**
     * With Verbose every entry passes; after setLogLevel(Warn), Verbose, Debug and Info entries
     * are dropped from both logcat and the file.
     */
    private LogLevel minimumLevel = LogLevel.Verbose;

    public Logger(Context context) {
        logFile = new File(new File(context.getFilesDir(), "logs"), "mdm.log");
    }

    /**
     * Opens the log file, so that entries logged before the first write already have a place.
     */
    public synchronized void initialize() {
        try {
            logFile.getParentFile().mkdirs();
            logFile.createNewFile();
        } catch (Exception e) {
            Log.e(logTag, "initialize", e);
        }
    }

    public File getLogFile() {
        return logFile;
    }

    public void setLogLevel(LogLevel level) {
        minimumLevel = level;
    }

    public void log(String tag, LogLevel level, String message) {
        log(tag, level, message, null);
    }

    public void log(String tag, LogLevel level, String message, Throwable e) {
        if (level.ordinal() < minimumLevel.ordinal()) {
            return;
        }
        // A null message is logged as an empty text rather than the word null.
        String text = message == null ? "" : message;
        switch (level) {
            case Verbose: Log.v(tag, text, e); break;
            case Debug: Log.d(tag, text, e); break;
            case Info: Log.i(tag, text, e); break;
            case Warn: Log.w(tag, text, e); break;
            default: Log.e(tag, text, e); break;
        }
        // The file gets the full stack trace on the lines after the message, since it has no
        // separate field for it.
        write(tag, level, text + (e == null ? "" : "\n" + Log.getStackTraceString(e)));
    }

    public void logMessage(String tag, LogLevel level, String... messages) {
        log(tag, level, String.join(" ", messages));
    }

    /**
     * Synchronized so lines from several threads don't interleave; the file is reopened in append
     * mode for each entry.
     */
    private synchronized void write(String tag, LogLevel level, String text) {
        try {
            logFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(logFile, true)) {
                // The time has milliseconds and the device's time zone; the level shows as its
                // first letter, e.g. "W/Tag: text" for Warn.
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + level.name().charAt(0) + "/" + tag + ": " + text + "\n");
            }
        } catch (Exception e) {
            // Failures go only to logcat, so a log call never throws to its caller.
            Log.e(logTag, "write", e);
        }
    }
}
