package com.torveno.mymemory.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torveno.mymemory.service.AlarmService;
import com.torveno.mymemory.todos.Scheduler;
import com.torveno.service.WakefulIntentService;

/**
 * Receives the alarms set by Scheduler and hands the fired schedule's id and action on to
 * AlarmService, keeping the device awake until the service holds its own lock.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WakefulIntentService.acquireStaticLock(context);

        Intent service = new Intent(context, AlarmService.class);
        service.putExtra(Scheduler.SCHEDULE_ID, intent.getLongExtra(Scheduler.SCHEDULE_ID, -1));
        service.putExtra(Scheduler.SCHEDULE_ACTION, intent.getStringExtra(Scheduler.SCHEDULE_ACTION));
        context.startService(service);
    }
}
