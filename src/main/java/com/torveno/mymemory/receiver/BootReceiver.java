package com.torveno.mymemory.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torveno.mymemory.activity.ITodoConstants;
import com.torveno.mymemory.service.AlarmService;
import com.torveno.service.WakefulIntentService;
import com.torveno.util.log.Logger;
import com.torveno.util.log.SDLogger;

/**
 * Starts AlarmService with the boot extra set, so the service reschedules every alarm instead of
 * handling a single fired schedule.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "MyMemory";

    @Override
    public void onReceive(Context context, Intent intent) {
        SDLogger.setLogFile("MyMemoryLog.txt");
        Logger.setApplicationTag(TAG);

        Logger.error("BootReceiver: Starting");

        // Keep the device awake until the service takes over
        WakefulIntentService.acquireStaticLock(context);

        Intent service = new Intent(context, AlarmService.class);
        // Tell the service that it was started because of a boot
        service.putExtra(ITodoConstants.BOOT_EXTRA, true);
        // The extra key must match the one AlarmService reads. The lock acquired above covers the
        // gap until the service holds its own.
        context.startService(service);
    }
}
