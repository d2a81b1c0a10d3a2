package com.torveno.mymemory.todos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.receiver.AlarmReceiver;
import com.torveno.util.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Scheduler {
    /**
     * Extra key under which createAlarmIntent stores the action string, the same form of string
     * that cancelSchedule(Context, String) takes to find an alarm.
     */
    public static final String SCHEDULE_ACTION = "com.torveno.mymemory.ScheduleAction";

    /**
     * Extra key under which createAlarmIntent stores the schedule id.
     */
    public static final String SCHEDULE_ID = "com.torveno.mymemory.ScheduleID";

    /**
     * Passed to setRepeating for weekly schedules, so those alarms recur every 7 × 24 hours after
     * the first fire time.
     */
    public static final long INTERVAL_WEEKLY = 604800000L;             /* 1000*60*60*24*7 */

    /**
     * 2419200000 ms is 28 days (7 × 4), four weeks rather than a calendar month, so monthly alarms
     * do not repeat by it: each is set once and advanceSchedule sets the next calendar date.
     */
    public static final long INTERVAL_MONTHLY = 2419200000L;            /* 1000*60*60*24*7*4 */

    /**
     * 29030400000 ms is 336 days (28 × 12), twelve four-week steps rather than a calendar year, so
     * yearly alarms do not repeat by it either.
     */
    public static final long INTERVAL_YEARLY = 29030400000L;             /* 1000*60*60*24*7*4*12 */


    /**
     * Set by the public entry points before they schedule or cancel; the private schedule helpers
     * read it and never set it themselves.
     */
    private static AlarmManager alarmManager;

    /**
     * Holds the Context from the most recent entry point that stores it; ScheduleTask.invoke and
     * the logging in updateCurrentDate read it. deleteSchedule and isScheduleStillGood do not set
     * it.
     */
    private static Context context;

    /**
     * Date only, with a two-digit year, so a parsed value is midnight local time on that day. It
     * is a shared SimpleDateFormat, which keeps parse state, so these shared formats expect one
     * call at a time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

    /**
     * 24-hour time; a parsed value lands on the epoch day, so only its hour and minute are copied
     * onto the schedule date.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Parses start date plus start time in updateCurrentDate and formats full fire times for the
     * log.
     */
    private static SimpleDateFormat fullFormat = new SimpleDateFormat("MM/dd/yy HH:mm");

    /**
     * When true, progress is logged; several of these trace messages go through Logger.error
     * rather than Logger.debug.
     */
    private static boolean debugging = true;

    /**
     * Resets the current date to the start date and stores the schedule before arming, so
     * ScheduleTask.setDate works from the start date. There is no catch-up to today here, so a
     * past start date gives a past trigger time, which AlarmManager delivers at once.
     */
    public static void addSchedule(final Context context, Schedule schedule) {
        Scheduler.context = context;
         if(debugging) Logger.debug(context,"Scheduler:addSchedule");
        TodoDatabaseHelper databaseHelper = new TodoDatabaseHelper(context);
        schedule.setCurrentDate(schedule.getStartDate());
        databaseHelper.addSchedule(schedule);
        // Fetched before the switch because every schedule helper calls into it.
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Each repeat type selects one helper; a type outside these cases arms nothing, although
        // the row is already saved.
        switch (schedule.getRepeatInterval().getRepeatType()) {
            case NEVER: {
                scheduleNoRepeat(schedule);
                break;
            }
            case DAILY:
            {
                scheduleDaily(schedule);
                break;
            }
            case HOURLY:
            {
                scheduleHourly(schedule);
                break;
            }
            case WEEKLY: {
                scheduleWeekly(schedule);
                break;
            }
            case MONTHLY:
            {
                scheduleMonthly(schedule);

                break;
            }
            case YEARLY:{
                scheduleYearly(schedule);
                break;
            }
        }


    }

    /**
     * Re-arms a schedule that already exists, and rescheduleAll calls it for every row. Because
     * createAlarmIntent keys on id, start date and start time, a schedule whose start date and
     * time are unchanged replaces its earlier alarm rather than adding a second one.
     */
    public static void updateSchedule(final Context context, Schedule schedule) {
        Scheduler.context = context;
        if(debugging) Logger.debug(context,"Scheduler:updateSchedule");
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Must come before the switch, because ScheduleTask.setDate reads the current date that
        // this call sets.
        updateCurrentDate(schedule);
        switch (schedule.getRepeatInterval().getRepeatType()) {
            case NEVER: {
                scheduleNoRepeat(schedule);
                break;
            }
            case DAILY:
            {
                scheduleDaily(schedule);
                break;
            }
            case HOURLY:
            {
                scheduleHourly(schedule);
                break;
            }
            case WEEKLY: {
                scheduleWeekly(schedule);
                break;
            }
            case MONTHLY:
            {
                scheduleMonthly(schedule);

                break;
            }
            case YEARLY:{
                scheduleYearly(schedule);
                break;
            }
        }
        if(debugging) Logger.debug(context,"Scheduler:updateSchedule. New Current Date " + schedule.getCurrentDate());
        // Written after arming, so the saved current date is the one the alarm was built from.
        TodoDatabaseHelper databaseHelper = new TodoDatabaseHelper(context);
        databaseHelper.updateSchedule(schedule);
    }

    /**
     * On a parse failure it logs the error and leaves the stored current date as it was.
     */
    private static void updateCurrentDate(Schedule schedule) {
        Calendar calendar = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        try {
            Date date = dateFormat.parse(schedule.getStartDate());
            calendar.setTime(date);
            // The start time counts too, so an occurrence later today is not skipped.
            String time = schedule.getStartTime();
            if (time != null && time.length() > 0) {
                calendar.setTime(fullFormat.parse(schedule.getStartDate() + " " + time));
            }
            Logger.debug(context,"updateCurrentDate: Starting Date: " + dateFormat.format(calendar.getTime()));
            // Steps forward from the start date and time one repeat unit at a time until it is no
            // longer before now. For example, a weekly start of 01/01/15 checked on 01/20/15 goes
            // 01/08, 01/15, 01/22 and stops at 01/22. A start date in the future leaves the loop
            // unrun, so the current date becomes the start date.
            while(calendar.before(current)) {
                // Only the date part survives the final format, so for hourly schedules the hour
                // reached here is dropped, and ScheduleTask later sets the start time's hour and
                // minute again.
                switch (schedule.getRepeatInterval().getRepeatType()) {
                    case NEVER: {
                        // Returns before anything is written, so a one-off schedule whose time has
                        // passed keeps its stored current date.
                        return;
                    }
                    case DAILY:
                    {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        break;
                    }
                    case HOURLY:
                    {
                        calendar.add(Calendar.HOUR, 1);
                        break;
                    }
                    case WEEKLY: {
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                        break;
                    }
                    case MONTHLY:
                    {
                        // Calendar clamps to the month's last day, and each step builds on the
                        // previous result: a start of 01/31/15 gives 02/28/15, then 03/28/15.
                        calendar.add(Calendar.MONTH, 1);
                        break;
                    }
                    case YEARLY:{
                        // A 02/29/16 start steps to 02/28/17, clamped the same way.
                        calendar.add(Calendar.YEAR, 1);
                        break;
                    }
                }
                Logger.debug(context,"updateCurrentDate: Next Date: " + dateFormat.format(calendar.getTime()));
            }
            schedule.setCurrentDate(dateFormat.format(calendar.getTime()));
            if(debugging) Logger.debug(context,"Scheduler:updateCurrentDate Current Date: " + schedule.getCurrentDate());
        } catch (ParseException e) {
            Logger.error(e);
        }

    }

    /**
     * Rebuilds the PendingIntent from id, start date and start time. AlarmManager.cancel matches
     * on the intent's action and component and ignores extras, so the schedule's start date and
     * time must be the ones in effect when the alarm was set. A null schedule does nothing.
     */
    public static void cancelSchedule(Context context, Schedule schedule) {
        if (schedule != null) {
            Scheduler.context = context;
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(createAlarmIntent(context, schedule));

        }
    }

    /**
     * Cancels by raw action string, such as the value stored under SCHEDULE_ACTION. A null or
     * empty action cancels nothing, but the context is still stored.
     */
    public static void cancelSchedule(Context context, String action) {
        Scheduler.context = context;
        if (action != null && action.length() != 0) {
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(createAlarmIntent(context, action));

        }
    }

    /**
     * For NEVER nothing is armed, but the schedule is still written back unchanged. The reassigned
     * schedule is the same object that was passed in, returned by its task.
     */
    public static void advanceSchedule(Context context, Schedule schedule) {
        Scheduler.context = context;
        if(debugging) Logger.debug(context,"Scheduler:advanceSchedule");
        // The current date is the date of the alarm that just went off; ReScheduleTask adds one
        // cycle to it and stores the result as the new current date.
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        switch (schedule.getRepeatInterval().getRepeatType()) {
            case NEVER: {
                break;
            }
            case DAILY:
            {
                schedule = reScheduleDaily(schedule);
                break;
            }
            case HOURLY:
            {
                schedule = reScheduleHourly(schedule);
                break;
            }
            case WEEKLY: {
                schedule = reScheduleWeekly(schedule);
                break;
            }
            case MONTHLY:
            {
                schedule = reScheduleMonthly(schedule);
                break;
            }
            case YEARLY:{
                schedule = reScheduleYearly(schedule);
                break;
            }
        }
        // Persists the new current date that ReScheduleTask stored on the schedule.
        TodoDatabaseHelper databaseHelper = new TodoDatabaseHelper(context);
        databaseHelper.updateSchedule(schedule);
    }

    /**
     * Reads neither the static context nor the AlarmManager, so it can be called before any entry
     * point.
     */
    public static boolean isScheduleStillGood(Schedule schedule) {
        boolean stillGood = true;
        if (!schedule.isEndless() ) {
            Calendar current = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();
            String date = schedule.getEndDate();
            if (date != null && date.length() != 0) {
                try {
                    // The end date parses to the midnight that starts it, so with an end of
                    // 03/14/15 a check at 03/14/15 09:00 finds now after it and returns false.
                    Date dateObj = dateFormat.parse(date);
                    calendar.setTime(dateObj);
                } catch (ParseException e) {
                    Logger.error(e);
                }

                // Returns true when the schedule is endless or has no end date. Otherwise it is
                // true only while now is not after the end date. If the end date fails to parse,
                // calendar keeps the moment it was created, which is not before current, so the
                // result is true.
                stillGood = !current.after(calendar);
            }

        }
        return stillGood;
    }

    /**
     * Arms the first yearly occurrence at the time ScheduleTask works out, minus the reminder
     * lead.
     */
    private static Schedule scheduleYearly(Schedule schedule) {
        ScheduleTask task = new ScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        // Fires once: advanceSchedule sets the next alarm on the next calendar date.
        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), pendingIntent);
        return  task.getSchedule();
    }

    /**
     * Arms the next yearly occurrence one calendar year after the current date and replaces the
     * previous alarm, because the PendingIntent matches.
     */
    private static Schedule reScheduleYearly(Schedule schedule) {
        ScheduleTask task = new ReScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        // Fires once: advanceSchedule sets the next alarm on the next calendar date.
        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), pendingIntent);
        return  task.getSchedule();
    }

    /**
     * Arms the first monthly occurrence at the computed date, time and reminder lead.
     */
    private static Schedule scheduleMonthly(Schedule schedule) {
        ScheduleTask task = new ScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        // Fires once: advanceSchedule sets the next alarm on the next calendar date.
        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), pendingIntent);
        return  task.getSchedule();
    }

    /**
     * Arms the occurrence one calendar month after the current date, with clamping as in
     * ReScheduleTask.
     */
    private static Schedule reScheduleMonthly(Schedule schedule) {
        ScheduleTask task = new ReScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        // Fires once: advanceSchedule sets the next alarm on the next calendar date.
        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), pendingIntent);
        return  task.getSchedule();
    }

    /**
     * Setting an alarm again with a matching PendingIntent replaces the earlier one, so repeated
     * calls do not stack alarms.
     */
    private static Schedule scheduleWeekly(Schedule schedule) {
        ScheduleTask task = new ScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(),
                INTERVAL_WEEKLY, pendingIntent);
        return  task.getSchedule();
    }

    /**
     * Restarts the weekly repetition from one week after the current date, replacing the
     * repetition that is running.
     */
    private static Schedule reScheduleWeekly(Schedule schedule) {
        ScheduleTask task = new ReScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(),
                INTERVAL_WEEKLY, pendingIntent);
        return  task.getSchedule();
    }

    /**
     * AlarmManager.INTERVAL_HOUR is 3600000 ms, so after the first fire the alarm recurs hourly.
     */
    private static Schedule scheduleHourly(Schedule schedule) {
        ScheduleTask task = new ScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR, pendingIntent);
        return  task.getSchedule();
    }

    /**
     * ReScheduleTask adds one hour to the start time on the current date, but only the date is
     * stored back.
     */
    private static Schedule reScheduleHourly(Schedule schedule) {
        ScheduleTask task = new ReScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR, pendingIntent);
        return  task.getSchedule();
    }

    /**
     * Repeats every INTERVAL_DAY whatever the day type. checkDaily moves only the first fire, and
     * isScheduleValid checks the weekday or weekend rule against today.
     */
    private static Schedule scheduleDaily(Schedule schedule) {
        ScheduleTask task = new ScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        return  task.getSchedule();
    }

    /**
     * Restarts the daily repetition one day after the current date.
     */
    private static Schedule reScheduleDaily(Schedule schedule) {
        ScheduleTask task = new ReScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        return  task.getSchedule();
    }

    /**
     * Sets a single alarm at the computed date and time, minus the reminder lead.
     */
    private static Schedule scheduleNoRepeat(Schedule schedule) {
        ScheduleTask task = new ScheduleTask(schedule).invoke();
        Calendar scheduledTime = task.getScheduledTime();
        PendingIntent pendingIntent = task.getPendingIntent();
        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), pendingIntent);
        return  task.getSchedule();
    }

    /**
     * Removes only the database row and makes no AlarmManager call, so an armed alarm stays set
     * unless cancelSchedule is also called.
     */
    public static void deleteSchedule(Context context, Schedule schedule) {
        TodoDatabaseHelper databaseHelper = new TodoDatabaseHelper(context);
        databaseHelper.deleteSchedule(schedule.getId());
    }

    private static PendingIntent createAlarmIntent(Context context, Schedule schedule) {
        Intent startIntent = new Intent(context, AlarmReceiver.class);
        // The action has the form "id date time", e.g. "7 03/14/15 09:30", so each schedule has its
        // own PendingIntent. It is also put in the extras along with the schedule id for the receiver.
        String action = schedule.getId() + " " + schedule.getStartDate() + " " + schedule.getStartTime();
        startIntent.setAction(action);
        // Extras take no part in PendingIntent matching, and with flags 0 an existing matching
        // PendingIntent keeps the extras it was first created with.
        startIntent.putExtra(SCHEDULE_ID, schedule.getId());
        startIntent.putExtra(SCHEDULE_ACTION, action);

        // The request code is fixed, so the same action gives the same PendingIntent: a new alarm
        // replaces the schedule's old one and a cancel finds it.
        return PendingIntent.getBroadcast(context, 0, startIntent, 0);
    }

    /**
     * Sets the same AlarmReceiver component, so an action equal to one built by the other overload
     * yields a matching PendingIntent.
     */
    private static PendingIntent createAlarmIntent(Context context, String action) {
        Intent startIntent = new Intent(context, AlarmReceiver.class);
        startIntent.setAction(action);

        return PendingIntent.getBroadcast(context, 0, startIntent, 0);
    }

    /**
     * Checks today's day of week at call time, not the schedule's date. Calendar.SUNDAY is 1 and
     * SATURDAY is 7, so MON_FRI passes only days 2 to 6 and WEEKENDS only 1 and 7. Other day types
     * and non-daily schedules return true.
     */
    public static boolean isScheduleValid(Schedule schedule) {
        boolean validSchedule = true;
        RepeatInterval repeatInterval = schedule.getRepeatInterval();
        if (repeatInterval.getRepeatType() == REPEAT.DAILY) {
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            switch (repeatInterval.getDayType()) {
                case MON_FRI: {
                    if (day <= Calendar.SUNDAY || day >= Calendar.SATURDAY) {
                        validSchedule = false;
                    }
                    break;
                }
                case WEEKENDS: {
                    validSchedule = (day == Calendar.SUNDAY || day == Calendar.SATURDAY);
                    break;
                }
            }

        }
        return validSchedule;
    }

    public static void rescheduleAll(final Context context) {
        if(debugging) Logger.error("Scheduler: rescheduleAll");
        TodoDatabaseHelper databaseHelper = new TodoDatabaseHelper(context);
        List<Schedule> schedules = databaseHelper.getSchedules();
        List<Todo> scheduledTodos = databaseHelper.getScheduledTodos();
        for(Schedule schedule: schedules) {
            if(debugging) Logger.error("Scheduler: rescheduling schedule " + schedule.getId() + " schedule name: " + findTodo(scheduledTodos, schedule));
            updateSchedule(context, schedule);
        }
    }

    private static String findTodo(List<Todo> scheduledTodos, Schedule schedule) {
        for(Todo todo: scheduledTodos) {
            if(todo.getScheduleId() == schedule.getId() ) {
                return todo.getName();
            }
        }
        Logger.error("Could not find todo for schedule id: " + schedule.getId());
        return "Not Found";
    }

    /**
     * Single-use holder: invoke fills pendingIntent and scheduledTime, and the getters return null
     * until it has run.
     */
    private static class ScheduleTask {
        protected PendingIntent pendingIntent;
        protected Calendar scheduledTime;
        protected Schedule schedule;

        public ScheduleTask(Schedule schedule) {
            this.schedule = schedule;
        }

        public PendingIntent getPendingIntent() {
            return pendingIntent;
        }

        public Calendar getScheduledTime() {
            return scheduledTime;
        }

        public Schedule getSchedule() {
            return schedule;
        }

        /**
         * The order matters: setDate places the date and time, and then addReminder subtracts the
         * lead from that result. It reads the static context, which an entry point must have set.
         */
        public ScheduleTask invoke() {
            pendingIntent = createAlarmIntent(context, schedule);
            // Starts as now; if no date parses, the day stays today, and the seconds and
            // milliseconds of now remain because setDate sets only hour and minute.
            scheduledTime = Calendar.getInstance();
            setDate();
            addReminder();
            if(debugging) Logger.error("Scheduler: Scheduling at " +  fullFormat.format(scheduledTime.getTime()));
            return this;
        }

        /**
         * For example, 09:30 with FIFTEEN_MINUTES fires at 09:15, and TWO_DAYS on 03/14/15 09:30
         * fires at 03/12/15 09:30. A reminder value not listed here leaves the time as it is.
         */
        protected void addReminder() {
            switch (schedule.getReminder()) {
                case ONE_MINUTE: {
                    scheduledTime.add(Calendar.MINUTE, -1);
                    break;
                }
                case TWO_MINUTES: {
                    scheduledTime.add(Calendar.MINUTE, -2);
                    break;
                }

                case FIVE_MINUTES: {
                    scheduledTime.add(Calendar.MINUTE, -5);
                    break;
                }

                case TEN_MINUTES: {
                    scheduledTime.add(Calendar.MINUTE, -10);
                    break;
                }

                case FIFTEEN_MINUTES: {
                    scheduledTime.add(Calendar.MINUTE, -15);
                    break;
                }
                case TWENTY_MINUTES: {
                    scheduledTime.add(Calendar.MINUTE, -20);
                    break;
                }
                case TWENTY_FIVE_MINUTES: {
                    scheduledTime.add(Calendar.MINUTE, -25);
                    break;
                }
                case THIRTY_MINUTES: {
                    scheduledTime.add(Calendar.MINUTE, -30);
                    break;
                }
                case FOURTY_FIVE_MINUTES: {
                    scheduledTime.add(Calendar.MINUTE, -45);
                    break;
                }

                case ONE_HOUR: {
                    scheduledTime.add(Calendar.HOUR, -1);
                    break;
                }
                case TWO_HOURS: {
                    scheduledTime.add(Calendar.HOUR, -2);
                    break;
                }
                case THREE_HOURS: {
                    scheduledTime.add(Calendar.HOUR, -3);
                    break;
                }
                case TWELVE_HOURS: {
                    scheduledTime.add(Calendar.HOUR, -12);
                    break;
                }
                case TWENTY_FOUR_HOURS: {
                    scheduledTime.add(Calendar.HOUR, -24);
                    break;
                }
                case TWO_DAYS: {
                    scheduledTime.add(Calendar.DAY_OF_MONTH, -2);
                    break;
                }
                case ONE_WEEK: {
                    scheduledTime.add(Calendar.DAY_OF_MONTH, -7);
                    break;
                }
            }
        }

        /**
         * Prefers the current date and uses the start date only when the current date is null or
         * empty; if the current date fails to parse, it logs and does not fall back. A parsed date
         * resets the time to midnight, so the seconds are zero.
         */
        protected void setDate() {
            // Scheduler use the last time action was triggered, not the original date
            String date = schedule.getCurrentDate();
            if (date != null && date.length() > 0) {
                try {
                    Date value = dateFormat.parse(date);
                    scheduledTime.setTime(value);
                    checkDaily();
                    if(debugging) Logger.error("Scheduler: Scheduling from current date");
                } catch (ParseException e) {
                    Logger.error(e);
                }
            } else {
                if(debugging) Logger.error("Scheduler: No current date, using start date");
                date = schedule.getStartDate();
                if (date != null && date.length() > 0) {
                    try {
                        Date value = dateFormat.parse(date);
                        scheduledTime.setTime(value);
                        checkDaily();
                    } catch (ParseException e) {
                        Logger.error(e);
                    }
                }
            }
            // Overrides only hour and minute, after checkDaily has already fixed the day.
            String time = schedule.getStartTime();
            if (time != null && time.length() > 0) {
                try {
                    Date value = timeFormat.parse(time);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(value);
                    scheduledTime.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    scheduledTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                } catch (ParseException e) {
                    Logger.error(e);
                }
            }
            if(debugging) Logger.error("ScheduleTask: Scheduling " +  dateFormat.format(scheduledTime.getTime()));
        }

        /**
         * For MON_FRI, Saturday plus 2 and Sunday plus 1 both land on Monday; a Saturday moved to
         * Monday fails the Sunday test, so there is at most one shift. For WEEKENDS, weekdays 2 to
         * 6 move forward by 7 minus the day, so Wednesday (4) gains 3 and becomes Saturday.
         */
        protected void checkDaily() {
            // Check for daily schedule and make sure we start on an appropriate date
            if (schedule.getRepeatInterval().getRepeatType() == REPEAT.DAILY) {
                switch (schedule.getRepeatInterval().getDayType()) {
                    case MON_FRI: {
                        if (scheduledTime.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            scheduledTime.add(Calendar.DAY_OF_MONTH, 2);
                            if(debugging) Logger.error("Scheduler: checkDaily adding 2 days");
                        }
                        if (scheduledTime.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            scheduledTime.add(Calendar.DAY_OF_MONTH, 1);
                            if(debugging) Logger.error("Scheduler: checkDaily adding 1 days");
                        }
                        break;
                    }
                    case WEEKENDS: {
                        int value = scheduledTime.get(Calendar.DAY_OF_WEEK);
                        if (value > Calendar.SUNDAY && value < Calendar.SATURDAY) {
                            int factor = Calendar.SATURDAY - value;
                            scheduledTime.add(Calendar.DAY_OF_MONTH, factor);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same as ScheduleTask except that setDate pushes the date one repeat cycle past the current
     * date and stores it as the new current date.
     */
    private static class ReScheduleTask extends ScheduleTask {

        public ReScheduleTask(Schedule schedule) {
            super(schedule);
        }

        /**
         * Runs checkDaily a second time after setting the time, which cannot change the day, then
         * adds one cycle, with none for NEVER. The current date is saved here, before invoke runs
         * addReminder, so the stored date is the occurrence and not the earlier reminder time. For
         * example, current date 03/14/15, weekly at 09:30 with FIVE_MINUTES stores 03/21/15 and
         * fires at 03/21/15 09:25.
         */
        @Override
        protected void setDate() {
            // For a Re-schedule, the date is always advanced by one cycle
            String date = schedule.getCurrentDate();
            if (date != null && date.length() > 0) {
                try {
                    Date value = dateFormat.parse(date);
                    scheduledTime.setTime(value);
                    checkDaily();
                } catch (ParseException e) {
                    Logger.error(e);
                }

            } else {
                if (debugging) Logger.error("ReScheduleTask: No current date, using start date");
                date = schedule.getStartDate();
                if (date != null && date.length() > 0) {
                    try {
                        Date value = dateFormat.parse(date);
                        scheduledTime.setTime(value);
                        checkDaily();
                    } catch (ParseException e) {
                        Logger.error(e);
                    }
                }
            }

            String time = schedule.getStartTime();
            if (time != null && time.length() > 0) {
                try {
                    Date value = timeFormat.parse(time);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(value);
                    scheduledTime.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    scheduledTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    checkDaily();
                } catch (ParseException e) {
                    Logger.error(e);
                }
            }
            // Now advance for the next cycle
            switch (schedule.getRepeatInterval().getRepeatType()) {
                case NEVER: {
                    break;
                }
                case DAILY: {
                    scheduledTime.add(Calendar.DAY_OF_MONTH, 1);
                    break;
                }
                case HOURLY: {
                    scheduledTime.add(Calendar.HOUR, 1);
                    break;
                }
                case WEEKLY: {
                    scheduledTime.add(Calendar.DAY_OF_MONTH, 7);
                    break;
                }
                case MONTHLY: {
                    // Builds on the stored current date, so clamping carries forward: 01/31/15
                    // becomes 02/28/15, and the next cycle gives 03/28/15.
                    scheduledTime.add(Calendar.MONTH, 1);
                    break;
                }
                case YEARLY: {
                    scheduledTime.add(Calendar.YEAR, 1);
                    break;
                }
            }
            // Stores the date only; the hour of the new time is not kept in the current date.
            schedule.setCurrentDate(dateFormat.format(scheduledTime.getTime()));
            if (debugging)
                Logger.error("ReScheduleTask: Scheduling " + dateFormat.format(scheduledTime.getTime()));

        }
    }
}
