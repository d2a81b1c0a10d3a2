package com.torveno.mymemory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torveno.filebrowser.FileBrowserActivity;
import com.torveno.filebrowser.FileBrowserIntents;
import com.torveno.mymemory.MyMemoryApp;
import com.torveno.mymemory.R;
import com.torveno.mymemory.Screens;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Category;
import com.torveno.mymemory.todos.PRIORITY;
import com.torveno.mymemory.todos.REMINDER;
import com.torveno.mymemory.todos.REPEAT;
import com.torveno.mymemory.todos.RepeatInterval;
import com.torveno.mymemory.todos.STATUS;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class MyMemoryMainExportImportTest {
    /**
     * The quotes, ampersands, angle brackets, apostrophe and newlines must be escaped in the XML
     * and come back unchanged through both the parser and the import.
     */
    private static final String NOTES = "Say \"hi\" & bring <cake> & 'tea'\nthen leave\nat 5 > 4";
    private final MyMemoryApp app = (MyMemoryApp) RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test its own external storage directory, so the export path is built
     * from it.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void pointMemoryPathAtThisTestsStorage() {
        // MEMORY_PATH is resolved once, when MyMemoryMain's class loads; Robolectric gives each test new
        // external storage, so it is resolved again here, as a new process would.
        MyMemoryMain.MEMORY_PATH = storage.getAbsolutePath() + "/memories/";
    }

    @Test
    public void exportWritesListsTodosCategoriesAndScheduleToTheDatedFolder() throws Exception {
        seed();
        MyMemoryMain main = Robolectric.buildActivity(MyMemoryMain.class).setup().get();
        Screens.settle();
        // The folder name is today's date in this pattern, so this test depends on the export
        // using the same format.
        String today = new SimpleDateFormat("MM-dd-yy").format(new Date());
        clickMenuAndConfirm(main, R.id.exportMemoriesMenu);

        File file = new File(storage, "memories/" + today + "/memories.xml");
        String written = readExport(file);
        // The whole file must match the database, line for line once sorted.
        assertEquals(snapshot(), written);
        // These checks pin single fields: the escaped notes, "null" for a missing due date, and
        // the schedule's nine values. The repeat type, day type and interval are written as
        // numbers, the same ordinals snapshot() renders.
        assertTrue(written, written.contains("|Buy \"milk\"|" + NOTES + "|Home|12/24/26|NOT_STARTED|HIGH|false|null\n")
                && written.contains("|Home|null|WAITING|LOW|false|05/04/26,05/04/26,09:30,12/28/26,false,FIFTEEN_MINUTES,3,1,1"));
    }

    @Test
    public void importOfThePickedExportFolderBringsEverythingBackOnAFreshInstall() throws Exception {
        seed();
        // The export is run first, so that today's folder exists for the import to pick.
        clickMenuAndConfirm(Robolectric.buildActivity(MyMemoryMain.class).setup().get(), R.id.exportMemoriesMenu);
        String exported = snapshot();
        // A fresh install: no database, and the categories the app loads when it starts
        new TodoDatabaseHelper(app).dropDatabase();
        app.getCategories();
        ActivityController<MyMemoryMain> controller = Robolectric.buildActivity(MyMemoryMain.class).setup();
        MyMemoryMain main = controller.get();
        Screens.settle();
        // An empty grid confirms that the drop took effect before importing.
        assertEquals(0, ((GridView) main.findViewById(R.id.memory_list)).getAdapter().getCount());

        Intent sent = startImport(main);
        assertEquals(FileBrowserActivity.class.getName(),
                main.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
        // Pausing and stopping the main activity mirrors the picker covering it.
        controller.pause().stop();
        FileBrowserActivity picker = Robolectric.buildActivity(FileBrowserActivity.class, new Intent(sent)).setup().get();
        // The picker lists folders with a trailing slash; tapping today's folder opens it, and
        // save then returns that folder.
        tap(picker, new SimpleDateFormat("MM-dd-yy").format(new Date()) + "/");
        picker.findViewById(R.id.saveButton).performClick();
        // Back from the picker as Android does: restart (onStart reloads the lists, still none), result, resume
        controller.restart();
        // Its reload has read the database before the result comes; its hand-off is still to run
        Screens.awaitAsyncTasks();
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        controller.resume();
        // Import asks for notebooks and notes (signed out: none) on the database helper's thread
        Screens.drainDatabaseTasks();
        Screens.settle();

        // The imported database must match what was exported, categories included.
        assertEquals(exported, snapshot());
        GridView shown = (GridView) main.findViewById(R.id.memory_list);
        assertEquals(2, shown.getAdapter().getCount());
        assertEquals("Home & Garden", ((TodoList) shown.getAdapter().getItem(0)).getName());
        // The grid's order after import is Home & Garden first, then Work.
        assertEquals("Work", ((TodoList) shown.getAdapter().getItem(1)).getName());
    }

    @Test
    public void pickingAFolderWithoutMemoriesShowsTheImportError() {
        MyMemoryMain main = Robolectric.buildActivity(MyMemoryMain.class).setup().get();
        Screens.settle();
        // Nothing was exported yet: the picker opens at the nearest folder that exists
        Intent sent = startImport(main);
        FileBrowserActivity picker = Robolectric.buildActivity(FileBrowserActivity.class, new Intent(sent)).setup().get();
        // The picker's label must show the storage root itself.
        assertEquals("Current folder: " + storage.getAbsolutePath(),
                ((TextView) picker.findViewById(R.id.textView)).getText().toString());
        picker.findViewById(R.id.saveButton).performClick();
        // The picked folder holds no memories file, so the import must fail.
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(main.getString(R.string.memory_import_error), ShadowToast.getTextOfLatestToast());
        // The failed import must have added no lists.
        assertEquals(0, new TodoDatabaseHelper(app).getLists().size());
    }

    /** Menu Import, then the dialog's Import button: the intent the app sent for the picker. */
    private static Intent startImport(MyMemoryMain main) {
        clickMenuAndConfirm(main, R.id.importMemoriesMenu);
        // getNextStartedActivityForResult returns the request that was made; its intent must ask
        // for a folder and must open at MEMORY_PATH.
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowserIntents.ACTION_PICK_DIRECTORY, sent.getAction());
        assertEquals(MyMemoryMain.MEMORY_PATH, sent.getStringExtra(FileBrowserIntents.EXTRA_INITIAL_DIRECTORY));
        return sent;
    }

    private static void clickMenuAndConfirm(Activity activity, int itemId) {
        // As a tap on the item: its listener (set through ABS) runs
        Screens.optionsMenu(activity).performIdentifierAction(itemId, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the dialog's button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the picker's row that shows the text. */
    private static void tap(Activity picker, String text) {
        ListView rows = (ListView) picker.findViewById(android.R.id.list);
        // Only the rows that are laid out are searched, and each row is taken to be a TextView; if
        // none matches, the test fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row).getText().toString().equals(text)) {
                rows.performItemClick(row, rows.getPositionForView(row), rows.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Two lists; categories (two todos share one, one todo has none), due dates, priorities, notes, a weekly schedule. */
    private void seed() {
        TodoDatabaseHelper helper = new TodoDatabaseHelper(app);
        long home = helper.addCategory(new Category("Home")).getId();
        long work = helper.addCategory(new Category("Work")).getId();
        // This is called after the categories are stored, in the same way the import test calls it
        // on a fresh install.
        app.getCategories();
        long garden = list(helper, "Home & Garden");
        todo(helper, garden, "Buy \"milk\"", home, "12/24/26", STATUS.NOT_STARTED, PRIORITY.HIGH, NOTES, null);
        Schedule weekly = new Schedule();
        weekly.setRepeatType(REPEAT.WEEKLY.ordinal());
        weekly.setRepeatEvery(1);
        weekly.setDayType(RepeatInterval.DAY_TYPE.MON_FRI);
        weekly.setStartDate("05/04/26");
        weekly.setCurrentDate("05/04/26");
        weekly.setStartTime("09:30");
        weekly.setEndDate("12/28/26");
        weekly.setEndless(false);
        weekly.setReminder(REMINDER.FIFTEEN_MINUTES);
        todo(helper, garden, "Mow <front> lawn", home, null, STATUS.WAITING, PRIORITY.LOW, "weekly", weekly);
        long job = list(helper, "Work");
        todo(helper, job, "Report", work, "01/15/27", STATUS.STARTED, PRIORITY.URGENT, "Q1 & Q2\n\"final\"", null);
        // Category id -1 means no category; snapshot() renders it as "None".
        todo(helper, job, "Someday", -1, null, STATUS.FINISHED, PRIORITY.NONE, null, null);
    }

    private static long list(TodoDatabaseHelper helper, String name) {
        TodoList list = new TodoList();
        list.setName(name);
        return helper.addList(list, false, null).getId();
    }

    private static void todo(TodoDatabaseHelper helper, long listId, String name, long categoryId, String due,
            STATUS status, PRIORITY priority, String notes, Schedule schedule) {
        Todo todo = new Todo();
        todo.setListId(listId);
        todo.setName(name);
        todo.setCategoryId(categoryId);
        todo.setDueDate(due);
        todo.setPriority(priority);
        todo.setNotes(notes);
        todo.setSchedule(schedule);
        todo.setStatus(status);
        todo.setCompleted(status == STATUS.FINISHED);
        helper.addTodo(todo, false, null);
    }

    /** The stored categories, then one line a todo: list, todo, notes, category, due date, status, priority, completed, schedule. */
    private String snapshot() {
        TodoDatabaseHelper helper = new TodoDatabaseHelper(app);
        Map<Long, String> categories = new HashMap<Long, String>();
        categories.put(-1L, "None");
        List<String> lines = new ArrayList<String>();
        for (Category category : helper.getCategories()) {
            categories.put(category.getId(), category.getName());
            lines.add("category " + category.getName());
        }
        for (TodoList list : helper.getLists()) {
            for (Todo todo : helper.getTodos(list.getId())) {
                // A negative schedule id means no schedule; String.join then writes the null as
                // "null", as readExport does for a missing element.
                Schedule s = todo.getScheduleId() < 0 ? null : helper.getSchedule(todo.getScheduleId());
                lines.add(String.join("|", list.getName(), todo.getName(), todo.getNotes(), categories.get(todo.getCategoryId()),
                        todo.getDueDate(), todo.getStatus().name(), todo.getPriority().name(), String.valueOf(todo.isCompleted()), s == null ? null
                        : s.getStartDate() + "," + s.getCurrentDate() + "," + s.getStartTime() + "," + s.getEndDate()
                        + "," + s.isEndless() + "," + s.getReminder().name() + ","
                        + s.getRepeatInterval().getRepeatType().ordinal() + ","
                        + s.getRepeatInterval().getDayType().ordinal() + "," + s.getRepeatInterval().getEvery()));
            }
        }
        // Sorting makes the result independent of the order the database returns rows in.
        Collections.sort(lines);
        return String.join("\n", lines);
    }

    /** The export file read with the platform's XML parser, in the form of snapshot(). */
    private static String readExport(File file) throws Exception {
        Element memories = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        assertEquals("memories", memories.getTagName());
        List<String> lines = new ArrayList<String>();
        NodeList todos = memories.getElementsByTagName("todo");
        for (int i = 0; i < todos.getLength(); i++) {
            Element todo = (Element) todos.item(i);
            String category = attr(todo, "category");
            if (category != null && !lines.contains("category " + category) && !category.equals("None")) {
                lines.add("category " + category);
            }
            // Only the first schedule element, and the first repeat element inside it, are read.
            Element s = (Element) todo.getElementsByTagName("schedule").item(0);
            Element r = s == null ? null : (Element) s.getElementsByTagName("repeat").item(0);
            lines.add(String.join("|", attr((Element) todo.getParentNode(), "name"), attr(todo, "name"), attr(todo, "notes"),
                    category, attr(todo, "dueDate"), attr(todo, "status"), attr(todo, "priority"), attr(todo, "completed"), s == null ? null
                    : attr(s, "startDate") + "," + attr(s, "currentDate") + "," + attr(s, "startTime") + ","
                    + attr(s, "endDate") + "," + attr(s, "endless") + "," + attr(s, "reminder") + ","
                    + attr(r, "repeatType") + "," + attr(r, "dayType") + "," + attr(r, "every")));
        }
        Collections.sort(lines);
        return String.join("\n", lines);
    }

    private static String attr(Element element, String name) {
        // A missing attribute gives null, which String.join renders as "null", the same way
        // snapshot() renders an absent value.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
