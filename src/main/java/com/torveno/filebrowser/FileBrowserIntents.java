package com.torveno.filebrowser;

/**
 * Intent action strings for picking a file or a directory; senders and receivers must use these
 * exact values.
 */
public final class FileBrowserIntents {
    public static final String ACTION_PICK_FILE = "com.torveno.FileBrowseraction.PICK_FILE";
    public static final String ACTION_PICK_DIRECTORY = "com.torveno.FileBrowseraction.PICK_DIRECTORY";
    // Initial directory to display
    public static final String EXTRA_INITIAL_DIRECTORY = "com.torveno.FileBrowserextra.EXTRA_INITIAL_DIRECTORY";
    // Filter for the files to display
    public static final String EXTRA_FILTER = "com.torveno.FileBrowserextra.EXTRA_FILTER";
}
