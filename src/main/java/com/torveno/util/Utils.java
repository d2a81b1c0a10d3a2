package com.torveno.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.io.File;

/**
 * File system and device helpers.
 */
public class Utils {

    /**
     * Creates the directory and any missing parents; true when the directory exists afterwards.
     */
    public static boolean ensurePathExists(String path) {
        File directory = new File(path);
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * True from Honeycomb (API 11) on, where the action bar and fragments are part of the platform.
     */
    public static boolean isGreaterThanHoneyComb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True for large and extra large screens.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
