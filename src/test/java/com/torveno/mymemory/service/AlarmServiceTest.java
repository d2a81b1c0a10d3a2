package com.torveno.mymemory.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.receiver.AlarmReceiver;
import com.torveno.mymemory.receiver.BootReceiver;
import com.torveno.mymemory.todos.REMINDER;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Scheduler;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;
import com.torveno.service.WakefulIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** An alarm going off, and boot: a receiver starts AlarmService, which does the work. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    /**
     * The database helper and the alarm shadow share this application context, so schedules stored
     * here and alarms set by the service show up in the same places the tests read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final TodoDatabaseHelper db = new TodoDatabaseHelper(context);
    private final AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);
    /**
     * Dates are two-digit-year strings such as "03/14/30", the same form Schedule stores and
     * getCurrentDate returns.
     */
    private final SimpleDateFormat date = new SimpleDateFormat("MM/dd/yy");

    @Test
    public void alarmNotifiesWithTheTodoNameAndMovesToTheNextDate() throws Exception {
        // Start 03/14/30 and end 12/31/30: the first alarm is 03/14/30 09:15, and the next weekly
        // date still lies before the end.
        Todo todo = scheduledTodo("Water plants", "03/14/30", "12/31/30");
        fire(alarms.getScheduledAlarms().get(0));

        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("MyMemory ready", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Water plants", shadowOf(shown.get(0)).getContentText().toString());
        // One week on from 03/14/30 is 03/21/30, and that date is written back to the stored
        // schedule.
        assertEquals("03/21/30", db.getSchedule(todo.getScheduleId()).getCurrentDate());
        // Only the new alarm remains, so the fired one was replaced rather than added to.
        assertEquals(List.of(time("03/21/30")), alarmTimes());
    }

    @Test
    public void deletedTodoAndExpiredScheduleAreCancelled() throws Exception {
        Todo deleted = scheduledTodo("Gone", "03/14/30", null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        db.deleteTodo(deleted, false);
        assertEquals(List.of(), alarmTimes());
        fire(alarm);
        assertEquals(List.of(), alarmTimes());
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The end date is yesterday and the start is in 2030, so the schedule has already expired
        // when its first alarm goes off.
        Todo expired = scheduledTodo("Old", "03/14/30", date.format(yesterday.getTime()));
        fire(alarms.getScheduledAlarms().get(0));
        assertEquals(List.of(), alarmTimes());
        // An expired schedule is dropped without being advanced, so its stored date stays at the
        // start date.
        assertEquals("03/14/30", db.getSchedule(expired.getScheduleId()).getCurrentDate());
    }

    @Test
    public void deletingAListDeletesItsTodosWithTheirSchedulesAndAlarms() {
        Todo todo = scheduledTodo("Read one chapter", "03/14/30", null);
        TodoList list = new TodoList();
        list.setId(todo.getListId());
        db.deleteList(list, false);
        assertEquals(List.of(), db.getTodos(list.getId()));
        assertEquals(List.of(), db.getSchedules());
        assertEquals(List.of(), alarmTimes());
    }

    @Test
    public void bootGivesEveryStoredScheduleItsAlarmAgain() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -14);
        // The start date is fourteen days before today, so by boot time it is already in the past.
        Schedule started = scheduledTodo("Since two weeks", date.format(day.getTime()), null).getSchedule();
        Schedule future = scheduledTodo("From 2030", "03/14/30", null).getSchedule();
        // Cancelling every alarm stands in for a reboot: the stored schedules survive, but no
        // alarm is set.
        alarms.getScheduledAlarms().forEach(alarm -> alarmManager.cancel(alarm.operation));  // the reboot

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The manifest must route BOOT_COMPLETED to BootReceiver, or the broadcast below would
        // reach nothing.
        assertEquals(BootReceiver.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        context.sendBroadcast(boot);
        runStartedService();

        // A past start moves on by whole weeks to the first date after today; a future one stays.
        day.add(Calendar.DAY_OF_MONTH, 21);
        // Counted from the start date, the weekly dates are today−14, today−7, today and today+7.
        // The first one after today is today+7, which equals day (−14) plus 21.
        assertEquals(date.format(day.getTime()), db.getSchedule(started.getId()).getCurrentDate());
        assertEquals("03/14/30", db.getSchedule(future.getId()).getCurrentDate());
        // The order follows trigger time, since alarmTimes sorts them: the near weekly date comes
        // first, then 2030.
        assertEquals(List.of(time(date.format(day.getTime())), time("03/14/30")), alarmTimes());
    }

    /** A todo with a weekly 09:30 schedule and a 15 minute reminder, stored as the editor stores it. */
    private Todo scheduledTodo(String name, String start, String end) {
        Todo todo = new Todo();
        todo.setName(name);
        todo.setListId(db.addList(new TodoList(), false, null).getId());
        db.addTodo(todo, false, null);
        Schedule schedule = new Schedule();
        // Repeat type 3 is the one that gives the INTERVAL_WEEKLY alarms checked by alarmTimes.
        schedule.setRepeatType(3);
        schedule.setStartDate(start);
        schedule.setStartTime("09:30");
        schedule.setEndDate(end);
        // A null end date marks the schedule endless; the expired case passes a real end date
        // instead.
        schedule.setEndless(end == null);
        schedule.setReminder(REMINDER.FIFTEEN_MINUTES);
        schedule.setTodoId(todo.getId());
        Scheduler.addSchedule(context, schedule);
        todo.setSchedule(schedule);
        db.updateTodo(todo);
        return todo;
    }

    /** Delivers the alarm's broadcast as Android does: AlarmReceiver starts AlarmService. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The broadcast the alarm would send, read back from its PendingIntent.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        context.sendBroadcast(broadcast);
        Intent started = runStartedService();
        // The defaults differ (−2 against −1), so the check fails if the extra is missing on
        // either side.
        assertEquals(broadcast.getLongExtra(Scheduler.SCHEDULE_ID, -2), started.getLongExtra(Scheduler.SCHEDULE_ID, -1));
        assertEquals(broadcast.getAction(), started.getStringExtra(Scheduler.SCHEDULE_ACTION));
    }

    /** Runs the service that the receiver started under the static wake lock, which it then releases. */
    private Intent runStartedService() {
        // Idling the main looper runs the receiver's onReceive, which takes the wake lock and
        // starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        // The lock is a static field of WakefulIntentService, read here by reflection.
        PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(WakefulIntentService.class, "lockStatic");
        assertTrue(lock.isHeld());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        AlarmService service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
        // The intent is handled on the service's own worker looper, so that looper must be idled
        // before the work is done and the lock released.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        assertFalse(lock.isHeld());
        return started;
    }

    /** The trigger times of the weekly alarms set, sorted. */
    private List<Long> alarmTimes() {
        // Every alarm left must repeat weekly, or the peek fails the test.
        return alarms.getScheduledAlarms().stream()
                .peek(alarm -> assertEquals(Scheduler.INTERVAL_WEEKLY, alarm.interval))
                .map(alarm -> alarm.triggerAtTime).sorted().toList();
    }

    /** The 09:30 alarm less the reminder on that date. */
    private static long time(String date) throws Exception {
        // 09:30 less the 15 minute reminder gives 09:15.
        return new SimpleDateFormat("MM/dd/yy HH:mm").parse(date + " 09:15").getTime();
    }
}
