package com.torveno.network;

import android.content.Context;

/**
 * Holds the application context for network work.
 */
public class NetworkManager {
    private static Context context;

    public static void setContext(Context aContext) {
        context = aContext;
    }
}
