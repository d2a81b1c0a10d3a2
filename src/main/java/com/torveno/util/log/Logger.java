package com.torveno.util.log;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Application logging. Every message goes to Android's log under the tag set by
 * setApplicationTag. Errors are also written, through SDLogger, to the log file on external storage.
 * Debug messages are logged only while debugging is on for their key (see setDebug); they are kept
 * by SDLogger as recent lines that go to the file with the next error.
 */
public class Logger {
    private static String applicationTag = "Logger";
    private static final Map<String, Boolean> debugKeys = new HashMap<String, Boolean>();

    public static void setApplicationTag(String tag) {
        applicationTag = tag;
    }

    /**
     * Turns debug logging on or off for one key. debug(Object, String) uses the simple class name of
     * the object (of its outer class for anonymous classes) as the key, debug(String) the
     * application tag.
     */
    public static synchronized void setDebug(String tag, boolean debug) {
        debugKeys.put(tag, debug);
    }

    public static void error(String message) {
        error(message, (Throwable) null);
    }

    public static void error(Throwable throwable) {
        error(throwable.toString(), throwable);
    }

    public static void error(Object source, String message) {
        error(source, message, null);
    }

    public static void error(Object source, String message, Throwable throwable) {
        error(sourceName(source) + ": " + message, throwable);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(applicationTag, message, throwable);
        SDLogger.error(applicationTag, message, throwable);
    }

    public static void debug(String message) {
        if (isDebugging(applicationTag)) {
            writeDebug(message);
        }
    }

    public static void debug(Object source, String message) {
        String name = sourceName(source);
        if (isDebugging(name)) {
            writeDebug(name + ": " + message);
        }
    }

    private static void writeDebug(String message) {
        Log.d(applicationTag, message);
        SDLogger.addApplicationLine(applicationTag, message);
    }

    private static synchronized boolean isDebugging(String key) {
        Boolean debug = debugKeys.get(key);
        return debug != null && debug;
    }

    /**
     * Simple class name of the object; an anonymous or local class has none, so its enclosing class
     * gives the name.
     */
    private static String sourceName(Object source) {
        Class<?> type = source.getClass();
        while (type.getSimpleName().length() == 0 && type.getEnclosingClass() != null) {
            type = type.getEnclosingClass();
        }
        return type.getSimpleName();
    }
}
