/*
 * Tests how Scheduler turns a schedule's repeat type, day type, start and reminder into
 * AlarmManager alarms and stored next dates. Each case builds an unsaved Schedule starting at
 * 10:00 and passes it to addSchedule, advanceSchedule or rescheduleAll. It then reads the shadow
 * alarms that carry that schedule's id. Alarms from earlier cases stay in the shadow, so every
 * lookup filters by id.
 */
package com.torveno.mymemory.todos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.torveno.mymemory.database.TodoDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** The date rules that the repeat, alarm and boot jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Full times are parsed in the default time zone, the same one the alarm times are computed
     * in.
     */
    private final SimpleDateFormat full = new SimpleDateFormat("MM/dd/yy HH:mm");

    @Test
    public void reminderMovesTheAlarmEarlierByItsLead() throws Exception {
        // One lead in minutes for each REMINDER constant, in declaration order. An entry of 15
        // moves the 10:00 alarm to 09:45, that is 15 × 60000 ms earlier.
        long[] minutes = {0, 1, 2, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 720, 1440, 2880, 10080};
        for (REMINDER reminder : REMINDER.values()) {
            Schedule schedule = schedule(REPEAT.NEVER, RepeatInterval.DAY_TYPE.EVERY_DAY, "06/14/30");
            schedule.setReminder(reminder);
            Scheduler.addSchedule(context, schedule);
            ShadowAlarmManager.ScheduledAlarm alarm = alarmsOf(schedule).get(0);
            assertEquals(reminder.name(), time("06/14/30 10:00") - minutes[reminder.ordinal()] * 60000, alarm.triggerAtTime);
            // A NEVER schedule gets a one-shot alarm, shown by its interval of 0.
            assertEquals(0, alarm.interval);
        }
    }

    @Test
    public void eachRepeatTypeHasItsIntervalAndNextDate() throws Exception {
        // From 01/31/30 10:00: hourly moves on to 11:00 the same day, daily to 02/01, monthly to
        // 02/28 because February 2030 has 28 days, and yearly to 01/31/31.
        Object[][] cases = {
                {REPEAT.HOURLY, AlarmManager.INTERVAL_HOUR, "01/31/30 11:00"},
                {REPEAT.DAILY, AlarmManager.INTERVAL_DAY, "02/01/30 10:00"},
                {REPEAT.MONTHLY, 0L, "02/28/30 10:00"},  // set once, then on the next calendar date
                {REPEAT.YEARLY, 0L, "01/31/31 10:00"}};
        for (Object[] c : cases) {
            Schedule schedule = schedule((REPEAT) c[0], RepeatInterval.DAY_TYPE.EVERY_DAY, "01/31/30");
            Scheduler.addSchedule(context, schedule);
            assertEquals(time("01/31/30 10:00"), alarmsOf(schedule).get(0).triggerAtTime);
            // The alarm goes off: the next one replaces it and its date is stored.
            Scheduler.advanceSchedule(context, schedule);
            List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsOf(schedule);
            // Exactly one alarm must remain, so the next alarm replaces the first rather than
            // joining it.
            assertEquals(c[0].toString(), 1, alarms.size());
            assertEquals(c[0].toString(), c[1], alarms.get(0).interval);
            assertEquals(c[0].toString(), time((String) c[2]), alarms.get(0).triggerAtTime);
            // The first 8 characters are the date part, which must equal the stored current date.
            assertEquals(((String) c[2]).substring(0, 8),
                    new TodoDatabaseHelper(context).getSchedule(schedule.getId()).getCurrentDate());
        }
    }

    @Test
    public void todaysOccurrenceIsKeptUntilItGoesOffAndThenTheNextIsADayOn() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        // The start is one minute from now, so today's occurrence has not yet gone off.
        Schedule later = dailyAt(at);
        Scheduler.rescheduleAll(context);
        // rescheduleAll keeps today's time and does not skip to tomorrow.
        assertEquals(time(full.format(at.getTime())), alarmsOf(later).get(0).triggerAtTime);

        at.add(Calendar.MINUTE, -2);  // a minute ago: it just went off
        Schedule past = dailyAt(at);
        // Advancing a schedule that went off a minute ago puts its next alarm one day later at the
        // same time.
        Scheduler.advanceSchedule(context, past);
        at.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(time(full.format(at.getTime())), alarmsOf(past).get(0).triggerAtTime);
    }

    @Test
    public void dailyDayTypesShiftTheFirstDateAndDecideWhichDaysNotify() throws Exception {
        // Traced from the Wednesday: MON_FRI starting on Saturday 03/16 or Sunday 03/17 moves to
        // Monday 03/18, WEEKENDS starting Wednesday 03/13 moves to Saturday 03/16, EVERY_DAY keeps
        // its date, and a WEEKLY schedule keeps its date whatever the day type.
        Object[][] cases = {  // 03/13/30 is a Wednesday
                {REPEAT.DAILY, RepeatInterval.DAY_TYPE.MON_FRI, "03/16/30", "03/18/30"},
                {REPEAT.DAILY, RepeatInterval.DAY_TYPE.MON_FRI, "03/17/30", "03/18/30"},
                {REPEAT.DAILY, RepeatInterval.DAY_TYPE.WEEKENDS, "03/13/30", "03/16/30"},
                {REPEAT.DAILY, RepeatInterval.DAY_TYPE.EVERY_DAY, "03/16/30", "03/16/30"},
                {REPEAT.WEEKLY, RepeatInterval.DAY_TYPE.MON_FRI, "03/16/30", "03/16/30"}};
        // The expected validity depends on the real weekday when the test runs, not on the
        // schedule's dates.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean weekend = today == Calendar.SATURDAY || today == Calendar.SUNDAY;
        for (Object[] c : cases) {
            Schedule schedule = schedule((REPEAT) c[0], (RepeatInterval.DAY_TYPE) c[1], (String) c[2]);
            Scheduler.addSchedule(context, schedule);
            assertEquals(c[1] + " " + c[2], time(c[3] + " 10:00"), alarmsOf(schedule).get(0).triggerAtTime);
            // Whether a going-off alarm notifies depends on today's weekday, for daily schedules only.
            boolean valid = c[0] != REPEAT.DAILY || c[1] == RepeatInterval.DAY_TYPE.EVERY_DAY
                    || (c[1] == RepeatInterval.DAY_TYPE.WEEKENDS) == weekend;
            // MON_FRI is valid on weekdays and WEEKENDS on Saturday or Sunday; EVERY_DAY and any
            // non-daily schedule are always valid here.
            assertEquals(c[1] + " " + c[2], valid, Scheduler.isScheduleValid(schedule));
        }
    }

    /**
     * The start time is 10:00 unless a test sets another; the reminder is left unset.
     */
    private static Schedule schedule(REPEAT type, RepeatInterval.DAY_TYPE dayType, String start) {
        Schedule schedule = new Schedule();
        schedule.setRepeatType(type.ordinal());
        schedule.setDayType(dayType);
        schedule.setStartDate(start);
        schedule.setStartTime("10:00");
        return schedule;
    }

    private Schedule dailyAt(Calendar at) {
        // Splitting the formatted time gives the date at index 0 and the HH:mm time at index 1.
        String[] start = full.format(at.getTime()).split(" ");
        Schedule schedule = schedule(REPEAT.DAILY, RepeatInterval.DAY_TYPE.EVERY_DAY, start[0]);
        schedule.setStartTime(start[1]);
        Scheduler.addSchedule(context, schedule);
        return schedule;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(Schedule schedule) {
        // An alarm belongs to the schedule whose id its saved intent carries; a missing extra
        // reads as −1.
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().filter(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getLongExtra(Scheduler.SCHEDULE_ID, -1) == schedule.getId()).toList();
    }

    private long time(String dateTime) throws Exception {
        return full.parse(dateTime).getTime();
    }
}
