package com.torveno.mymemory.service;

import android.content.Intent;

import com.torveno.mymemory.R;
import com.torveno.mymemory.activity.ITodoConstants;
import com.torveno.mymemory.activity.MyMemoryMain;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Scheduler;
import com.torveno.mymemory.todos.Todo;
import com.torveno.service.WakefulIntentService;
import com.torveno.util.LockManager;
import com.torveno.util.NotificationHandler;
import com.torveno.util.log.Logger;
import com.torveno.util.log.SDLogger;

/**
 * Purpose: Service
 * Platform: Android
 *
 */
public class AlarmService extends WakefulIntentService {
    private static final String TAG = "MyMemory";
    /**
     * Only the diagnostic log lines check this flag; the log calls on failure paths run regardless
     * of it.
     */
    private boolean debugging = true;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        SDLogger.setLogFile("MyMemoryLog.txt");
        Logger.setApplicationTag(TAG);
        // I only use this while debugging
        if ( debugging )
            Logger.error("AlarmService: Starting");

        // Keep the CPU awake while working
        LockManager.setContext(this);
        // Each return below goes through finish(), so the wake lock created here is released on
        // every path out of the method.
        LockManager.createWakeLock();

        // Did we receive this because the boot occurred?
        boolean booting = intent.getBooleanExtra(ITodoConstants.BOOT_EXTRA, false);
        // A boot intent carries no schedule id, so it skips the lookup and has Scheduler rebuild
        // all alarms at once.
        if ( booting ) {
            if ( debugging )
                Logger.error("AlarmService:doWakefulWork On Boot. Rescheduling all alarms");
            Scheduler.rescheduleAll(this);
            finish();
            return;
        }
        String action = intent.getStringExtra(Scheduler.SCHEDULE_ACTION);
        // -1 is the default when the extra is absent. That intent only cancels the alarm for
        // action and stops.
        long scheduleId = intent.getLongExtra(Scheduler.SCHEDULE_ID, -1);
        // The check is against the default value, so an intent sent with an explicit id of -1 is
        // handled the same way as a missing id.
        if ( scheduleId == -1 ) {
            Scheduler.cancelSchedule(this, action);
            Logger.error("AlarmService:doWakefulWork Schedule Id not set");
            finish();
            return;
        }
        if ( debugging )
            Logger.error("AlarmService:doWakefulWork Found Schedule for id " + scheduleId);
        TodoDatabaseHelper dbHelper = new TodoDatabaseHelper(this);
        // A null result means the schedule row is gone, so the alarm registered under action is
        // cancelled.
        Schedule schedule = dbHelper.getSchedule(scheduleId);
        if ( schedule == null ) {
            Scheduler.cancelSchedule(this, action);
            Logger.error("AlarmService:doWakefulWork Schedule not found for id " + scheduleId);
            finish();
            return;
        }
        Todo todo = dbHelper.getTodo(schedule.getTodoId());
        if ( todo != null && debugging )
            Logger.error("AlarmService:doWakefulWork Found Todo " + todo.getName());
        // lets verify that it is still good ( valid date ranges and such )
        boolean scheduleGood = Scheduler.isScheduleStillGood(schedule);
        // Work goes on after this cancel, so a schedule that is valid but no longer good still
        // posts one last notification; scheduleGood then stops it from being advanced below.
        if ( !scheduleGood ) {
            if ( debugging )
                Logger.error("AlarmService:doWakefulWork Canceling schedule for id " + scheduleId);
            Scheduler.cancelSchedule(this, action);
        }
        boolean scheduleValid = Scheduler.isScheduleValid(schedule);
        if ( !scheduleValid ) {
            if ( debugging )
                Logger.error("AlarmService:doWakefulWork schedule for id " + scheduleId + " is not valid");
            finish();
            return;
        }
        if ( debugging )
            Logger.error("AlarmService:doWakefulWork Schedule still good for id " + scheduleId);

        if ( todo == null) {
            Scheduler.cancelSchedule(this, action);
            Logger.error("AlarmService:doWakefulWork Todo not found for id " + scheduleId);
            finish();
            return;
        }
        // open the main window with a list of elements
        Intent i = new Intent(this, MyMemoryMain.class);
        // These flags let a MyMemoryMain already on top of the stack receive this intent, instead
        // of a new copy being stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(ITodoConstants.ACTIVITY_EXTRA, ITodoConstants.TODO_LIST_ACTIVITY);
        i.putExtra(ITodoConstants.LISTID_EXTRA, todo.getListId());
        i.putExtra(ITodoConstants.TODOID_EXTRA, todo.getId());
        i.setAction(ITodoConstants.BROADCAST_TODO_ACTION);
        NotificationHandler.setContext(this);
        NotificationHandler.setNotificationIcon(R.drawable.brain_icon);
        NotificationHandler.setAppName(getString(R.string.app_name));
        NotificationHandler.addNotification(getString(R.string.myMemoryReady), todo.getName(), i, ITodoConstants.NOTIFY_TODO_ID, 0, true);
        // Need to reset the alarm in the future
        if ( scheduleGood ) {
            if ( debugging )
                Logger.error("AlarmService:doWakefulWork Rescheduling schedule for id " + scheduleId);
            // This is only reached when the schedule passed both checks, so expired schedules are
            // not re-armed.
            Scheduler.advanceSchedule(this, schedule);
        }
        // All done - release the wakelock
        finish();
    }

    /**
     * Shared exit step; it releases the lock that doWakefulWork created before any return.
     */
    private void finish() {
        LockManager.releaseWakeLock();
        if ( debugging )
            Logger.debug(this, "Exiting AlarmService");
    }
}
