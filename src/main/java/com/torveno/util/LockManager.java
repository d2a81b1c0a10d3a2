package com.torveno.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while work runs: createWakeLock acquires a partial wake lock and
 * releaseWakeLock releases it. The lock counts its acquisitions, so nested or overlapping users
 * each release their own.
 */
public class LockManager {
    private static final String LOCK_NAME = "com.torveno.util.LockManager";
    private static Context context;
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void setContext(Context aContext) {
        context = aContext.getApplicationContext();
    }

    public static synchronized void createWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
        }
        wakeLock.acquire();
    }

    /**
     * Releases one acquisition of the wake lock, if it is held.
     */
    public static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
