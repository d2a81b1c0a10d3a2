package com.torveno.mymemory.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.torveno.evernote.EvernoteManager;

import com.torveno.mymemory.MyMemoryApp;
import com.torveno.mymemory.Screens;
import com.torveno.mymemory.activity.EvernoteJobsTest;
import com.torveno.mymemory.todos.Category;
import com.torveno.mymemory.todos.PRIORITY;
import com.torveno.mymemory.todos.REMINDER;
import com.torveno.mymemory.todos.REPEAT;
import com.torveno.mymemory.todos.RepeatInterval;
import com.torveno.mymemory.todos.STATUS;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TodoDatabaseHelperTest {

    /**
     * Each call makes a new helper on the same application, so a test can read back through an
     * instance that did not do the writing.
     */
    private static TodoDatabaseHelper helper() {
        return new TodoDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private static TodoList addList(TodoDatabaseHelper helper, String name) {
        TodoList list = new TodoList();
        list.setName(name);
        // The returned list is the one callers use for its id afterwards.
        return helper.addList(list, false, null);
    }

    private static Todo addTodo(TodoDatabaseHelper helper, TodoList list, String name, Schedule schedule) {
        Todo todo = new Todo();
        todo.setName(name);
        todo.setListId(list.getId());
        todo.setSchedule(schedule);
        return helper.addTodo(todo, false, null);
    }

    private static Schedule schedule(String startDate) {
        Schedule schedule = new Schedule();
        schedule.setStartDate(startDate);
        // The repeat type is given as its ordinal, the integer form the schedule takes.
        schedule.setRepeatType(REPEAT.DAILY.ordinal());
        return schedule;
    }

    /** The todos of the list as the list screen loads them: with their schedules. */
    private static List<Todo> todos(TodoDatabaseHelper helper, long listId) {
        List<Todo> todos = helper.getTodos(listId);
        helper.fillTodoSchedules(todos);
        return todos;
    }

    /** Every stored field of a todo and of its schedule. */
    private static List<Object> fields(Todo todo) {
        List<Object> fields = new ArrayList<Object>(Arrays.asList(todo.getId(), todo.getName(), todo.getListId(),
                todo.getCategoryId(), todo.isCompleted(), todo.getDueDate(), todo.getStatus(), todo.getNotes(),
                todo.getPriority(), todo.getScheduleId(), todo.getEverNoteNoteId(), todo.getEverNoteNoteBookId(),
                todo.getLastUpdated(), todo.getListOrder()));
        Schedule s = todo.getSchedule();
        if (s != null) {
            // Repeat type, day type and every are read from the schedule's RepeatInterval, the
            // same way the stored values are read back.
            fields.addAll(Arrays.asList(s.getId(), s.getTodoId(), s.getStartDate(), s.getCurrentDate(),
                    s.getStartTime(), s.getEndDate(), s.getRepeatInterval().getRepeatType(),
                    s.getRepeatInterval().getDayType(), s.getRepeatInterval().getEvery(), s.isEndless(),
                    s.getReminder()));
        }
        return fields;
    }

    @Test
    public void storedListTodoScheduleAndCategoryComeBackEqualThroughANewHelper() {
        TodoDatabaseHelper helper = helper();
        Category category = helper.addCategory(new Category("Errands"));
        TodoList list = new TodoList();
        list.setName("Groceries");
        // Every list field that is set here is compared after reading back, including the notebook
        // link and the order.
        list.setEverNoteId("notebook-guid");
        list.setListOrder(3);
        helper.addList(list, false, null);
        Schedule schedule = new Schedule();
        schedule.setStartDate("01/02/14");
        schedule.setCurrentDate("01/09/14");
        schedule.setStartTime("08:30");
        schedule.setEndDate("12/31/14");
        schedule.setRepeatType(REPEAT.WEEKLY.ordinal());
        schedule.setDayType(RepeatInterval.DAY_TYPE.MON_FRI);
        schedule.setRepeatEvery(2);
        schedule.setEndless(false);
        schedule.setReminder(REMINDER.TEN_MINUTES);
        Todo todo = new Todo();
        todo.setName("Milk");
        todo.setListId(list.getId());
        todo.setCategoryId(category.getId());
        todo.setCompleted(true);
        todo.setDueDate("01/05/14");
        todo.setStatus(STATUS.WAITING);
        // A newline, angle brackets, an ampersand and quotes in the notes must come back exactly
        // as given.
        todo.setNotes("2 litres\n<skimmed> & \"fresh\"");
        todo.setPriority(PRIORITY.HIGH);
        todo.setEverNoteNoteId("note-guid");
        todo.setEverNoteNoteBookId("notebook-guid");
        todo.setListOrder(7);
        todo.setSchedule(schedule);
        helper.addTodo(todo, false, null);

        TodoDatabaseHelper again = helper();
        List<TodoList> lists = again.getLists();
        assertEquals(1, lists.size());
        TodoList stored = lists.get(0);
        assertEquals(List.of(list.getId(), "Groceries", "notebook-guid", 3),
                List.of(stored.getId(), stored.getName(), stored.getEverNoteId(), stored.getListOrder()));
        // The stored timestamp is only required not to be earlier, since storing may stamp it
        // again.
        assertTrue(stored.getLastUpdated() >= list.getLastUpdated());
        List<Todo> todos = todos(again, list.getId());
        assertEquals(1, todos.size());
        assertEquals(fields(todo), fields(todos.get(0)));
        assertEquals(todo.getId(), todos.get(0).getSchedule().getTodoId());
        List<Category> categories = again.getCategories();
        assertEquals(1, categories.size());
        assertEquals(category.getId(), categories.get(0).getId());
        assertEquals("Errands", categories.get(0).getName());
    }

    /** A stored todo as the list screen loads it (schedule id, no schedule) and as the editor saves it. */
    @Test
    public void aStoredTodoTravelsWholeInAParcelAndEmptiedNotesAndDueDateAreCleared() {
        TodoDatabaseHelper helper = helper();
        Todo todo = addTodo(helper, addList(helper, "Work"), "Report", schedule("02/03/14"));
        todo.setPriority(PRIORITY.HIGH);
        todo.setNotes("quarterly");
        todo.setDueDate("02/05/14");
        helper.updateTodo(todo);
        // Read as the list screen does, without fillTodoSchedules, so the parcel carries the
        // schedule id but no schedule.
        Todo stored = helper.getTodos(todo.getListId()).get(0);
        Parcel parcel = Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        parcel.writeString("next");
        parcel.setDataPosition(0);
        assertEquals(fields(stored), fields(Todo.CREATOR.createFromParcel(parcel)));
        assertEquals("next", parcel.readString());

        // An empty notes string and a null due date must both come back as null once updated.
        stored.setNotes("");
        stored.setDueDate(null);
        helper.updateTodo(stored);
        assertNull(helper.getTodo(todo.getId()).getNotes());
        assertNull(helper.getTodo(todo.getId()).getDueDate());
    }

    @Test
    public void deletingATodoRemovesItsScheduleAndDeleteAllSchedulesUnsetsThemOnTodos() {
        TodoDatabaseHelper helper = helper();
        TodoList list = addList(helper, "Work");
        addTodo(helper, list, "Report", schedule("02/03/14"));
        addTodo(helper, list, "Call", schedule("02/04/14"));
        addTodo(helper, list, "Mail", null);

        Todo report = todos(helper, list.getId()).get(0);
        helper.deleteTodo(report, false);
        List<Schedule> schedules = helper.getSchedules();
        assertEquals(1, schedules.size());
        // Only Call's schedule, starting 02/04/14, is left once Report is deleted.
        assertEquals("02/04/14", schedules.get(0).getStartDate());
        assertEquals(2, helper.getTodos(list.getId()).size());

        helper.deleteAllSchedules();
        assertTrue(helper.getSchedules().isEmpty());
        assertTrue(helper.getScheduledTodos().isEmpty());
        for (Todo todo : todos(helper, list.getId())) {
            assertEquals(-1, todo.getScheduleId());
            assertNull(todo.getSchedule());
        }
    }

    /**
     * Between a thread's outermost startTransaction and endTransaction, helpers on other threads
     * wait; a nested call's endTransaction neither commits nor lets them in.
     */
    @Test
    public void otherHelpersWaitForTheOutermostTransactionAndThenSeeItsWork() throws Exception {
        TodoDatabaseHelper sync = helper();
        ExecutorService screen = Executors.newSingleThreadExecutor();
        try {
            // The transaction opens before the insert, so Inbox is written inside it.
            sync.startTransaction();
            addList(sync, "Inbox");
            // A one-element array lets the callable publish its thread to the test thread.
            final Thread[] reader = new Thread[1];
            Future<List<TodoList>> lists = screen.submit(new Callable<List<TodoList>>() {
                @Override
                public List<TodoList> call() {
                    reader[0] = Thread.currentThread();
                    // A new helper on the other thread reads the lists while this thread still
                    // holds the transaction.
                    return helper().getLists();
                }
            });
            // Polls for up to five seconds until the reader thread exists and is WAITING, yielding
            // between checks.
            long end = System.currentTimeMillis() + 5000;
            while ((reader[0] == null || reader[0].getState() != Thread.State.WAITING)
                    && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            // WAITING, and not just unfinished, shows the reader is parked inside the helper
            // rather than still starting.
            assertEquals(Thread.State.WAITING, reader[0].getState());
            assertFalse(lists.isDone());
            // Ending the outermost transaction must release the reader, which then sees the Inbox
            // written inside it.
            sync.endTransaction();
            // A bounded get makes a reader that stays blocked fail after five seconds instead of
            // hanging the test.
            assertEquals("Inbox", lists.get(5, TimeUnit.SECONDS).get(0).getName());
        } finally {
            // shutdownNow interrupts a reader that is still waiting when an assertion fails.
            screen.shutdownNow();
        }
    }

    /**
     * An app that finds a version-1 database file (as an older install left it) when it starts,
     * signed in to Evernote, list Office linked to a notebook since renamed, Report to its note.
     */
    public static class VersionOneApp extends MyMemoryApp {
        /**
         * Everything is prepared before super.onCreate, so the app finds the old file and the
         * Evernote sign-in when it starts.
         */
        @Override
        public void onCreate() {
            try {
                NoteStore.Client service = EvernoteJobsTest.service(this);
                Notebook notebook = EvernoteJobsTest.notebook(service, "Work stuff");
                Note note = EvernoteJobsTest.note(service, notebook, "Report", "quarterly");
                // commit writes the preferences synchronously, so they are in place before the app
                // starts.
                getSharedPreferences("EverNotePrefs", 0).edit().putString("everNote_authToken", "t")
                        .putString("everNote_notesURL", "u").commit();
                writeVersionOneDatabase(this);
                // The notebook and note guids only exist once they have been created, so the old
                // file is reopened to store them.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath("todos.db").getPath(), null, 0);
                db.execSQL("UPDATE lists SET evernote_id = ? WHERE name = 'Office'", new Object[] {notebook.getGuid()});
                db.execSQL("UPDATE todos SET evernote_note_id = ?, evernote_notebook_id = ? WHERE name = 'Report'",
                        new Object[] {note.getGuid(), notebook.getGuid()});
                db.close();
            } catch (Exception e) {
                // Wraps any checked failure so that setup errors fail the test.
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    /**
     * Two lists, three todos (Report with a schedule), a category, each table with a deleted row:
     * Work is category 2, Home list 1, Office list 3, Report todo 3 with schedule 2.
     */
    static void writeVersionOneDatabase(Context context) {
        File file = context.getDatabasePath("todos.db");
        // The databases directory may not exist yet, and openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // AUTOINCREMENT keeps deleted ids from being reused, which gives the gapped ids the
        // upgrade must keep.
        String id = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        for (String sql : new String[] {
                "CREATE TABLE lists " + id + "name TEXT, evernote_id TEXT, last_updated INTEGER)",
                "CREATE TABLE categories " + id + "name TEXT)",
                "CREATE TABLE todos " + id + "name TEXT, list_id INTEGER, category_id INTEGER, completed INTEGER, "
                        + "due_date TEXT, status INTEGER, notes TEXT, priority INTEGER, schedule_id INTEGER, "
                        + "evernote_note_id TEXT, evernote_notebook_id TEXT, last_updated INTEGER)",
                "CREATE TABLE schedule " + id + "todo_id INTEGER, start_date TEXT, currentDate TEXT, "
                        + "start_time TEXT, end_date TEXT, repeat_type INTEGER, repeat_daytype INTEGER, "
                        + "repeat_every INTEGER, endless INTEGER, reminder INTEGER)",
                "INSERT INTO categories (name) VALUES ('Gone'), ('Work')",
                "INSERT INTO lists (name, last_updated) VALUES ('Home', 5), ('Gone', 5), ('Office', 6)",
                "INSERT INTO todos (name, list_id, category_id, completed, status, notes, priority, schedule_id, "
                        + "last_updated) VALUES ('Gone', 1, -1, 0, 0, NULL, 0, -1, 7), "
                        + "('Milk', 1, -1, 0, 0, NULL, 0, -1, 7), ('Report', 3, 2, 0, 0, 'quarterly', 0, 2, 7), "
                        + "('Call', 3, 2, 0, 0, NULL, 0, -1, 7)",
                "INSERT INTO schedule (todo_id, start_date, start_time, repeat_type, repeat_daytype, repeat_every, "
                        + "endless, reminder) VALUES (99, NULL, NULL, 0, 0, 0, 1, 0), "
                        + "(3, '03/04/14', '09:15', " + REPEAT.MONTHLY.ordinal() + ", 0, 1, 1, "
                        + REMINDER.ONE_HOUR.ordinal() + ")",
                "DELETE FROM categories WHERE name = 'Gone'", "DELETE FROM lists WHERE name = 'Gone'",
                "DELETE FROM todos WHERE name = 'Gone'", "DELETE FROM schedule WHERE todo_id = 99"}) {
            // Statements run in the order listed, so the tables exist before the inserts and the
            // inserts happen before the deletes.
            db.execSQL(sql);
        }
        // Marking the file as version 1 is what makes the helper upgrade it on first open.
        db.setVersion(1);
        db.close();
    }

    @Test
    @Config(application = VersionOneApp.class)
    public void aVersionOneDatabaseOpensAsVersionTwoWithEverythingKept() throws Exception {
        // The first helper opened here finds the version-1 file and upgrades it.
        TodoDatabaseHelper helper = helper();
        Map<String, TodoList> lists = new HashMap<String, TodoList>();
        for (TodoList list : helper.getLists()) {
            lists.put(list.getName(), list);
        }
        // The map's contents are the failure message, so an unexpected extra or missing list is
        // shown.
        assertEquals(lists.toString(), 2, lists.size());
        List<Category> categories = helper.getCategories();
        assertEquals(1, categories.size());
        assertEquals("Work", categories.get(0).getName());

        List<Todo> home = todos(helper, lists.get("Home").getId());
        assertEquals(1, home.size());
        assertEquals("Milk", home.get(0).getName());
        assertEquals(-1, home.get(0).getCategoryId());
        List<Todo> office = todos(helper, lists.get("Office").getId());
        assertEquals(2, office.size());
        Todo report = office.get(0);
        assertEquals("Report", report.getName());
        assertEquals("quarterly", report.getNotes());
        assertEquals("Call", office.get(1).getName());
        for (Todo todo : office) {
            assertEquals(categories.get(0).getId(), todo.getCategoryId());
        }

        List<Schedule> schedules = helper.getSchedules();
        assertEquals(1, schedules.size());
        Schedule s = report.getSchedule();
        assertEquals(schedules.get(0).getId(), report.getScheduleId());
        // Every kept schedule value is checked: owner, start date and time, monthly type, every 1,
        // endless, and a one-hour reminder.
        assertEquals(List.of(report.getId(), "03/04/14", "09:15", REPEAT.MONTHLY, 1, true, REMINDER.ONE_HOUR),
                List.of(s.getTodoId(), s.getStartDate(), s.getStartTime(), s.getRepeatInterval().getRepeatType(),
                        s.getRepeatInterval().getEvery(), s.isEndless(), s.getReminder()));
        // Call had no schedule and still has none.
        assertEquals(-1, office.get(1).getScheduleId());
        // Its Evernote links are kept: no notebook or note is made again.
        Screens.drainDatabaseTasks();
        EvernoteManager manager = ((MyMemoryApp) RuntimeEnvironment.getApplication()).getEvernoteManager();
        List<Notebook> notebooks = manager.getNoteBooks();
        // A single notebook means the upgrade reused the existing link instead of creating another
        // notebook.
        assertEquals(1, notebooks.size());
        assertEquals(notebooks.get(0).getGuid(), lists.get("Office").getEverNoteId());
        List<Note> notes = manager.getNotes(notebooks.get(0));
        assertEquals(1, notes.size());
        // The same holds for the note: a single note, whose guid Report still carries.
        assertEquals(notes.get(0).getGuid(), report.getEverNoteNoteId());
        SQLiteDatabase file = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("todos.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The file on disk now reports version 2, read through a separate read-only handle.
        assertEquals(2, file.getVersion());
        file.close();
    }
}
