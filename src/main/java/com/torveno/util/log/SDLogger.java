package com.torveno.util.log;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Writes error entries to a log file on external storage. An entry is a time-stamped line with the
 * message, followed by indented lines: the recent lines of the application's own log (held in
 * memory, see setApplicationLogLines) and the stack trace of the error, if any. The file keeps only
 * the newest entries: at most setMaxLogLines entries and at most setSDFileSize bytes.
 */
public class SDLogger {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static String logFile;
    private static int sdFileSize = 32768;
    private static int applicationLogLines = 10;
    private static int maxLogLines = 50;
    private static final LinkedList<String> applicationLines = new LinkedList<String>();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Name of the log file, relative to the external storage directory. Nothing is written to a file
     * until it is set.
     */
    public static synchronized void setLogFile(String fileName) {
        logFile = fileName;
    }

    /**
     * Largest size of the log file in bytes; the oldest entries are dropped to stay within it.
     */
    public static synchronized void setSDFileSize(int size) {
        sdFileSize = size;
    }

    /**
     * How many recent lines of the application's own log (debug lines logged since the last entry)
     * are kept in memory and written with the next error.
     */
    public static synchronized void setApplicationLogLines(int lines) {
        applicationLogLines = lines;
        trimApplicationLines();
    }

    /**
     * How many log entries (errors with their indented lines) the log file keeps.
     */
    public static synchronized void setMaxLogLines(int lines) {
        maxLogLines = lines;
    }

    /**
     * Keeps a line of the application's log in memory, to be written with the next error.
     */
    static synchronized void addApplicationLine(String tag, String message) {
        applicationLines.add(dateFormat.format(new Date()) + " D/" + tag + ": " + message);
        trimApplicationLines();
    }

    private static void trimApplicationLines() {
        while (applicationLines.size() > Math.max(applicationLogLines, 0)) {
            applicationLines.removeFirst();
        }
    }

    /**
     * Appends an error entry to the log file and trims the file to its limits.
     */
    static synchronized void error(String tag, String message, Throwable throwable) {
        if (logFile == null) {
            return;
        }
        StringBuilder entry = new StringBuilder();
        entry.append(dateFormat.format(new Date())).append(" E/").append(tag).append(": ").append(indent(message));
        for (String line : applicationLines) {
            entry.append("\n\t| ").append(indent(line));
        }
        applicationLines.clear();
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            entry.append("\n\t").append(indent(trace.toString().trim()));
        }
        entry.append('\n');

        File file = new File(Environment.getExternalStorageDirectory(), logFile);
        try {
            List<String> entries = readEntries(file);
            entries.add(entry.toString());
            while (entries.size() > 1 && entries.size() > maxLogLines) {
                entries.remove(0);
            }
            int size = 0;
            for (String e : entries) {
                size += e.getBytes(UTF8).length;
            }
            while (entries.size() > 1 && size > sdFileSize) {
                size -= entries.remove(0).getBytes(UTF8).length;
            }
            if (size > sdFileSize) {
                entries.set(0, cut(entries.get(0), sdFileSize));
            }
            writeEntries(file, entries);
        } catch (IOException e) {
            Log.e(tag, "Could not write log file " + file, e);
        }
    }

    /**
     * Continuation lines are indented so that only an entry's first line starts at the margin.
     */
    private static String indent(String text) {
        return String.valueOf(text).replaceAll("\r\n|\r|\n", "\n\t");
    }

    /**
     * Cuts an entry to its leading characters that fit in the given number of bytes.
     */
    private static String cut(String entry, int maxBytes) {
        int bytes = 1;
        int end = 0;
        while (end < entry.length()) {
            int after = entry.offsetByCodePoints(end, 1);
            int next = bytes + entry.substring(end, after).getBytes(UTF8).length;
            if (next > maxBytes) {
                break;
            }
            bytes = next;
            end = after;
        }
        return entry.substring(0, end) + "\n";
    }

    private static List<String> readEntries(File file) throws IOException {
        List<String> entries = new ArrayList<String>();
        if (!file.exists()) {
            return entries;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
        try {
            StringBuilder entry = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (entry == null || !line.startsWith("\t")) {
                    if (entry != null) {
                        entries.add(entry.toString());
                    }
                    entry = new StringBuilder();
                }
                entry.append(line).append('\n');
            }
            if (entry != null) {
                entries.add(entry.toString());
            }
        } finally {
            reader.close();
        }
        return entries;
    }

    private static void writeEntries(File file, List<String> entries) throws IOException {
        file.getParentFile().mkdirs();
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), UTF8);
        try {
            for (String entry : entries) {
                writer.write(entry);
            }
        } finally {
            writer.close();
        }
    }
}
