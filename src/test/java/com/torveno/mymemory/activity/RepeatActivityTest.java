package com.torveno.mymemory.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.torveno.mymemory.R;
import com.torveno.mymemory.Screens;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.REMINDER;
import com.torveno.mymemory.todos.REPEAT;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Scheduler;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Set a repeat in the editor on the list screen, pick in RepeatActivity, save the todo. */
@RunWith(RobolectricTestRunner.class)
public class RepeatActivityTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own helper and its
     * own stored list, which all helpers below write into.
     */
    private final TodoDatabaseHelper db = new TodoDatabaseHelper(RuntimeEnvironment.getApplication());
    private final TodoList list = db.addList(new TodoList(), false, null);

    @Test
    public void weeklyRepeatWithReminderIsStoredAndAlarmed() throws Exception {
        Todo todo = todo("Water plants");
        Activity screen = open(todo);
        ((Spinner) screen.findViewById(R.id.reminder)).setSelection(REMINDER.FIFTEEN_MINUTES.ordinal());
        // Picks 14 March 2030 at 09:30 as the start; each ok() presses the picker's positive
        // button and idles the main looper so the value reaches RepeatActivity before the next
        // step.
        setRepeat(screen, REPEAT.WEEKLY, repeat -> {
            repeat.findViewById(R.id.startDateButton).performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, Calendar.MARCH, 14);
            ok();
            repeat.findViewById(R.id.startTimeButton).performClick();
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
            ok();
        });
        // The editor's repeat label is filled from RepeatActivity's result, before anything is
        // saved.
        assertEquals("Weekly", ((TextView) screen.findViewById(R.id.repeat)).getText().toString());
        save(screen);

        Schedule schedule = db.getSchedule(db.getTodo(todo.getId()).getScheduleId());
        // Date and time come back as text (MM/dd/yy and HH:mm) and the reminder as its enum name,
        // joined with spaces into a single comparable string.
        assertEquals("" + todo.getId() + " WEEKLY 03/14/30 09:30 FIFTEEN_MINUTES", schedule.getTodoId() + " "
                + schedule.getRepeatInterval().getRepeatType() + " " + schedule.getStartDate() + " "
                + schedule.getStartTime() + " " + schedule.getReminder());
        var alarm = onlyAlarm();
        // The trigger time is the start minus the reminder: 03/14/30 09:30 minus fifteen minutes
        // is 09:15. It is parsed in the default time zone, as the zoneless SimpleDateFormat does.
        assertEquals(new SimpleDateFormat("MM/dd/yy HH:mm").parse("03/14/30 09:15").getTime(), alarm.triggerAtTime);
        assertEquals(Scheduler.INTERVAL_WEEKLY, alarm.interval);
        // The alarm's PendingIntent must carry the schedule id; the default of -1 makes a missing
        // extra fail the comparison.
        assertEquals(schedule.getId(), shadowOf(alarm.operation).getSavedIntent().getLongExtra(Scheduler.SCHEDULE_ID, -1));
    }

    @Test
    public void cancelChangesNothingAndDailyMonToFriThenHourlyReplaceTheAlarm() {
        Todo todo = todo("Stretch");
        Activity screen = open(todo);
        // Pressing cancel finishes RepeatActivity, so setRepeat skips Save and passes back
        // whatever result cancel set.
        setRepeat(screen, REPEAT.WEEKLY, repeat -> repeat.findViewById(R.id.cancel).performClick());
        assertEquals("Never", ((TextView) screen.findViewById(R.id.repeat)).getText().toString());
        save(screen);
        assertEquals(-1, db.getTodo(todo.getId()).getScheduleId());
        // Summing the stored schedules and the scheduled alarms checks that neither exists, in a
        // single assertion.
        assertEquals(0, db.getSchedules().size() + alarms().size());

        // Checking the monthrufri radio button is what selects the MON_FRI day type for a daily
        // repeat.
        setRepeat(screen = open(todo), REPEAT.DAILY, repeat -> ((RadioButton) repeat.findViewById(R.id.monthrufri)).setChecked(true));
        save(screen);
        Schedule daily = db.getSchedule(db.getTodo(todo.getId()).getScheduleId());
        assertEquals("MON_FRI", daily.getRepeatInterval().getDayType().name());
        assertEquals(AlarmManager.INTERVAL_DAY, onlyAlarm().interval);

        setRepeat(screen = open(todo), REPEAT.HOURLY, repeat -> { });
        save(screen);
        // Looking the schedule up by the daily schedule's id shows that the row was rewritten in
        // place; the count of one at the end confirms that no second schedule was added.
        Schedule hourly = db.getSchedule(daily.getId());
        assertEquals(REPEAT.HOURLY, hourly.getRepeatInterval().getRepeatType());
        // substring(2) of an HH:mm start time keeps ":mm", for example "14:00" gives ":00", so
        // this asserts the minutes are zero; the full time is the failure message.
        assertEquals(hourly.getStartTime(), ":00", hourly.getStartTime().substring(2));
        // onlyAlarm asserts exactly one alarm, so the hourly alarm replaced the daily one instead
        // of being added beside it.
        assertEquals(AlarmManager.INTERVAL_HOUR, onlyAlarm().interval);
        assertEquals(1, db.getSchedules().size());
    }

    @Test
    public void aRepeatSetOnANewTodoAlarmsThatTodo() {
        Todo todo = todo("Water plants");
        Activity screen = Robolectric.buildActivity(TodoEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TodoEditActivity.class).putExtra("com.torveno.mymemory.listId", list.getId())
                .putExtra("com.torveno.mymemory.todoId", todo.getId())).setup().get();
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, Screens.optionsMenu(screen).findItem(R.id.addTodoMenu));
        ok();
        ((TextView) screen.findViewById(R.id.name)).setText("Feed cat");
        setRepeat(screen, REPEAT.DAILY, repeat -> { });
        save(screen);

        Todo added = db.getTodos(list.getId()).get(1);
        assertEquals("Feed cat", added.getName());
        assertEquals(1, db.getSchedules().size());
        assertEquals(added.getId(), db.getSchedule(added.getScheduleId()).getTodoId());
        assertEquals(added.getScheduleId(), shadowOf(onlyAlarm().operation).getSavedIntent().getLongExtra(Scheduler.SCHEDULE_ID, -1));
    }

    @Test
    public void aRepeatChangedButNotSavedKeepsTheAlarmAndDailySavesUnderATurkishLocale() {
        Todo todo = todo("Stretch");
        Activity screen = open(todo);
        setRepeat(screen, REPEAT.WEEKLY, repeat -> { });
        save(screen);
        // The trigger time of the saved weekly alarm is kept so that leaving by cancel can be
        // shown to leave it untouched.
        long at = onlyAlarm().triggerAtTime;
        setRepeat(screen = open(todo), REPEAT.MONTHLY, repeat -> { });
        // cancelMenu leaves the editor without saving, so the MONTHLY pick must not reach the
        // alarm.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, Screens.optionsMenu(screen).findItem(R.id.cancelMenu));
        assertEquals(at, onlyAlarm().triggerAtTime);

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // upper-cases "Daily" to "DAİLY"
        // The default locale is restored in finally even if setRepeat throws, so later tests run
        // under the original locale.
        try {
            setRepeat(screen = open(todo), REPEAT.DAILY, repeat -> { });
        } finally {
            Locale.setDefault(locale);
        }
        // The label must still read "Daily" under the Turkish locale, where upper-casing turns the
        // i into a dotted capital I.
        assertEquals("Daily", ((TextView) screen.findViewById(R.id.repeat)).getText().toString());
    }

    private Todo todo(String name) {
        Todo todo = new Todo();
        todo.setName(name);
        todo.setListId(list.getId());
        return db.addTodo(todo, false, null);
    }

    /** Opens the list as MyMemoryMain does and taps the todo, its only row. */
    private Activity open(Todo todo) {
        // The list id and the list itself travel as extras, under the keys the list screen reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TodoListFragmentActivity.class)
                .putExtra("com.torveno.mymemory.Id", list.getId()).putExtra("com.torveno.mymemory.todoList", list);
        Activity screen = Robolectric.buildActivity(TodoListFragmentActivity.class, intent).setup().get();
        Screens.settle();
        ((ListView) screen.findViewById(android.R.id.list)).getChildAt(0).performClick();
        assertEquals(todo.getName(), ((TextView) screen.findViewById(R.id.name)).getText().toString());
        return screen;
    }

    /** Set repeat, pick the type and the rest, Save unless already left, and hand the result back. */
    private static void setRepeat(Activity screen, REPEAT type, Consumer<Activity> choose) {
        // The editor starts RepeatActivity for a result; Robolectric only records the intent, so
        // the test builds the activity from it.
        screen.findViewById(R.id.setRepeat).performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity repeat = Robolectric.buildActivity(RepeatActivity.class, started).setup().get();
        ((Spinner) repeat.findViewById(R.id.repeatType)).setSelection(type.ordinal());
        // Idling the main looper lets the spinner's selection reach RepeatActivity before choose
        // acts on it.
        shadowOf(Looper.getMainLooper()).idle();
        choose.accept(repeat);
        // choose may already have finished the activity, for example by pressing cancel; Save is
        // pressed only if it has not.
        if (!repeat.isFinishing()) {
            repeat.findViewById(R.id.save).performClick();
        }
        // Hands RepeatActivity's result code and intent back to the editor as the result of the
        // request it made.
        shadowOf(screen).receiveResult(started, shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());
    }

    private static void save(Activity screen) {
        // Saves through the options menu exactly as a user would, then settles.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, Screens.optionsMenu(screen).findItem(R.id.saveMenu));
        Screens.settle();
    }

    /**
     * Presses the positive button of the newest dialog and idles the main looper so its listener
     * has run on return.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Reads the alarms that the shadow AlarmManager of the application currently holds.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        // Fails unless exactly one alarm is scheduled, then returns it.
        assertEquals(1, alarms().size());
        return alarms().get(0);
    }
}
