package com.torveno.mymemory.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torveno.mymemory.MyMemoryApp;
import com.torveno.mymemory.R;
import com.torveno.mymemory.Screens;
import com.torveno.mymemory.activity.TodoEditActivity;
import com.torveno.mymemory.activity.TodoListFragmentActivity;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.database.TodoTable;
import com.torveno.mymemory.todos.Category;
import com.torveno.mymemory.todos.PRIORITY;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list screen (TodoListFragmentActivity: the todo list, the editor beside it) and TodoEditActivity. */
@RunWith(RobolectricTestRunner.class)
public class TodoFragmentsTest {
    /**
     * Each call makes a new helper on the application, so the helpers below need no shared state.
     */
    static TodoDatabaseHelper db() {
        return new TodoDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** A stored list with its todos, added in the order given. */
    static TodoList list(String name, String... todos) {
        TodoList list = new TodoList();
        list.setName(name);
        db().addList(list, false, null);
        for (String todoName : todos) {
            Todo todo = new Todo();
            todo.setName(todoName);
            todo.setListId(list.getId());
            db().addTodo(todo, false, null);
        }
        return list;
    }

    /** Opens the list as MyMemoryMain.onClick does. */
    static Activity open(TodoList list) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TodoListFragmentActivity.class)
                .putExtra("com.torveno.mymemory.Id", list.getId()).putExtra("com.torveno.mymemory.todoList", list);
        // start() runs the activity through setup and settles before returning.
        return start(TodoListFragmentActivity.class, intent);
    }

    static Activity start(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Screens.settle();
        return activity;
    }

    /** Taps the options menu item with the id (sub-menus too). */
    static void menu(Activity activity, int id) {
        // Screens.optionsMenu finds the item, sub-menus included, and it is dispatched as a tap on
        // the options panel.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, Screens.optionsMenu(activity).findItem(id));
        Screens.settle();
    }

    static void press(int button) {
        // Presses the given button of the most recently shown alert dialog, then settles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.settle();
    }

    static ListView listView(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The texts of the shown rows, top down. */
    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the rows the ListView has laid out, so this reads what is
        // shown on screen.
        for (int i = 0; i < listView(activity).getChildCount(); i++) {
            // The texts of a row are joined with spaces; a dated row reads, for example, "Oat milk
            // 05/17/25".
            rows.add(String.join(" ", Screens.texts(listView(activity).getChildAt(i))));
        }
        return rows;
    }

    /** The list's todos in the database. */
    static List<String> stored(TodoList list) {
        List<String> names = new ArrayList<>();
        for (Todo todo : db().getTodos(list.getId())) {
            names.add(todo.getName() + (todo.isCompleted() ? " (done)" : ""));
        }
        return names;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row's background colour as drawn: white, or yellow when checked. */
    static int colour(Activity activity, int row) {
        // getCurrent picks the drawable for the row's present state, whose colour is then read,
        // for example 0xFFFFE9A8 for a checked row.
        return ((ColorDrawable) listView(activity).getChildAt(row).getBackground().getCurrent()).getColor();
    }

    static void check(Activity activity, int row) {
        // Checks a row by clicking its checkbox, the way the menu actions find their targets.
        listView(activity).getChildAt(row).findViewById(R.id.checkbox).performClick();
    }

    @Test
    public void addsATodoFromTheAddDialogButNotAnEmptyOne() {
        TodoList list = list("Groceries", "Milk");
        Activity activity = open(list);
        for (String name : new String[] {"Eggs", "  "}) {
            menu(activity, R.id.addMenu);
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listname)).setText(name);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // Eggs is shown above Milk but stored after it, and it is what the editor now shows.
        assertEquals(List.of("Eggs", "Milk"), rows(activity));
        assertEquals(List.of("Milk", "Eggs"), stored(list));
        assertEquals("Eggs", text(activity, R.id.name));
    }

    static void speak(Activity activity, String words) {
        // The voice action must have started speech recognition; its intent is captured to answer
        // it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
        // Two candidates are returned; the assertions in the tests see only the first one.
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words, "other")));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        Screens.settle();
    }

    @Test
    public void voiceAddsATodoAndSpeaksIntoTheEditorsNameAndNotes() {
        ComponentName recognizer = new ComponentName("com.example.voice", "Recognizer"); // the editor's voice buttons need one
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers an activity that answers RECOGNIZE_SPEECH so that the voice actions can find a
        // recognizer.
        packageManager.addActivityIfNotPresent(recognizer);
        packageManager.addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        TodoList list = list("Groceries", "Milk");
        Activity activity = open(list);

        menu(activity, R.id.addVoiceMenu);
        speak(activity, "Cheese");
        assertEquals(List.of("Cheese", "Milk"), rows(activity));
        assertEquals("Cheese", text(activity, R.id.name));

        // Cheese is now on top, so the second row is Milk.
        listView(activity).getChildAt(1).performClick();
        activity.findViewById(R.id.speakNameButton).performClick();
        // The spoken " bread" is appended to the name already there: "Milk" plus " bread" gives
        // "Milk bread".
        speak(activity, " bread");
        activity.findViewById(R.id.speakButton).performClick();
        speak(activity, "two loaves");
        assertEquals("Milk bread", text(activity, R.id.name));
        assertEquals("two loaves", text(activity, R.id.notes));
        // The speech only changed the editor; nothing was saved, so the stored names are
        // unchanged.
        assertEquals(List.of("Milk", "Cheese"), stored(list));
    }

    @Test
    public void renamesTheCheckedTodo() {
        TodoList list = list("Groceries", "Milk", "Bread");
        Activity activity = open(list);
        check(activity, 1);
        menu(activity, R.id.renameMenu);
        EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listname);
        assertEquals("Milk", name.getText().toString());
        name.setText("Oat milk");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Oat milk", "Bread"), rows(activity));
        assertEquals(List.of("Oat milk", "Bread"), stored(list));
    }

    @Test
    public void movesTheCheckedTodosToAnotherList() throws Exception {
        TodoList list = list("Groceries", "Milk", "Bread", "Apples");
        TodoList work = list("Work");
        Activity activity = open(list);
        check(activity, 0);
        check(activity, 2);
        menu(activity, R.id.moveMenu);
        ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listSpinner)).setSelection(1);
        Screens.settle();
        press(DialogInterface.BUTTON_POSITIVE);
        // Stored rows are read only once Screens.drainDatabaseTasks() has returned.
        Screens.drainDatabaseTasks();
        assertEquals(List.of("Bread"), rows(activity));
        assertEquals(List.of("Bread"), stored(list));
        assertEquals(List.of("Milk", "Apples"), stored(work));
    }

    @Test
    public void marksTheCheckedTodosCompleted() {
        TodoList list = list("Groceries", "Milk", "Bread");
        Activity activity = open(list);
        check(activity, 0);
        menu(activity, R.id.completeMenu);
        assertEquals(List.of("Milk", "Bread (done)"), stored(list));
        // Once completed, the first row is drawn white (0xFFFFFFFF) rather than in the checked
        // yellow.
        assertEquals(0xFFFFFFFF, colour(activity, 0));
    }

    @Test
    public void deletesTheCheckedTodosAndToastsWhenNoneIsChecked() {
        TodoList list = list("Groceries", "Milk", "Bread");
        Activity activity = open(list);
        menu(activity, R.id.deleteMenu);
        // Delete with nothing checked only shows a toast and opens no dialog.
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());
        check(activity, 1);
        // A checked row is drawn yellow, 0xFFFFE9A8.
        assertEquals(0xFFFFE9A8, colour(activity, 1));
        menu(activity, R.id.deleteMenu);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Bread"), rows(activity));
        assertEquals(List.of("Bread"), stored(list));
    }

    @Test
    public void sortsByTheFourOrdersAndRemembersTheChoice() {
        TodoList list = list("Groceries", "Milk", "Bread", "Apples", "Cheese");
        String[] names = {"Milk", "Bread", "Apples", "Cheese"};
        // Pairs of last-updated and list-order values for Milk, Bread, Apples and Cheese in turn:
        // 3/2, 4/4, 1/3 and 2/1. Ordered by list order that gives Cheese, Milk, Apples, Bread; by
        // newest update it gives Bread, Milk, Cheese, Apples.
        int[] updatedAndOrder = {3, 2, 4, 4, 1, 3, 2, 1};
        for (int i = 0; i < names.length; i++) {
            ContentValues values = new ContentValues();
            values.put(TodoTable.LAST_UPDATED, updatedAndOrder[2 * i]);
            values.put(TodoTable.LIST_ORDER, updatedAndOrder[2 * i + 1]);
            db().updateTodoWhere(values, TodoTable.NAME + "=?", new String[] {names[i]});
        }
        Activity activity = open(list);
        menu(activity, R.id.sortOrderedMenu);
        assertEquals(List.of("Cheese", "Milk", "Apples", "Bread"), rows(activity));
        menu(activity, R.id.sortInsertedMenu);
        // Inserted order shows the newest first: Cheese, Apples, Bread, then Milk, which was
        // stored first.
        assertEquals(List.of("Cheese", "Apples", "Bread", "Milk"), rows(activity));
        menu(activity, R.id.sortNameMenu);
        assertEquals(List.of("Apples", "Bread", "Cheese", "Milk"), rows(activity));
        // The activity is finished and reopened so the name sort can be shown to be remembered.
        activity.finish();
        activity = open(list);
        assertEquals(List.of("Apples", "Bread", "Cheese", "Milk"), rows(activity));
        menu(activity, R.id.sortUpdatedMenu);
        assertEquals(List.of("Bread", "Milk", "Cheese", "Apples"), rows(activity));
    }

    /** Drags a row by its grabber (at the row's right edge) onto another row. */
    static void drag(Activity activity, int from, int to) {
        // Down on the source row, a move onto the target row, and up there.
        int[][] steps = {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}};
        for (int[] step : steps) {
            View row = listView(activity).getChildAt(step[1]);
            // Touches 5 px inside the row's right edge, where the grabber is, at the row's
            // vertical middle.
            listView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], row.getRight() - 5, row.getTop() + row.getHeight() / 2f, 0));
        }
        Screens.settle();
    }

    @Test
    public void dragReordersTheTodosAndTheOrderIsKept() {
        TodoList list = list("Groceries", "A", "B", "C", "D");
        Activity activity = open(list);
        menu(activity, R.id.sortOrderedMenu);
        // Dragging the last row, D, onto the first places it on top.
        drag(activity, 3, 0);
        assertEquals(List.of("D", "A", "B", "C"), rows(activity));
        activity.finish();
        activity = open(list);
        // The reopened screen keeps the dragged order, so the order was stored.
        assertEquals(List.of("D", "A", "B", "C"), rows(activity));
        // Dragging D from the top onto the third row places it third, giving A, B, D, C after
        // reopening.
        drag(activity, 0, 2);
        activity.finish();
        assertEquals(List.of("A", "B", "D", "C"), rows(open(list)));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void editsTheTappedTodoInTheEditorBesideTheList() throws Exception {
        Category shop = db().addCategory(new Category("Shop"));
        ((MyMemoryApp) RuntimeEnvironment.getApplication()).getCategories();
        TodoList list = list("Groceries", "Milk", "Bread");
        Activity activity = open(list);
        // Bread is shown first, so the second row is Milk.
        listView(activity).getChildAt(1).performClick();
        assertEquals("Milk", text(activity, R.id.name));

        type(activity, R.id.name, "Oat milk");
        ((Spinner) activity.findViewById(R.id.category)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.priority)).setSelection(3);
        type(activity, R.id.notes, "two cartons");
        activity.findViewById(R.id.completed).performClick();
        activity.findViewById(R.id.dueDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so 4 is May and the date shows as 05/17/25.
        picker.updateDate(2025, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals("05/17/25", text(activity, R.id.dueDate));
        menu(activity, R.id.saveMenu);
        Screens.drainDatabaseTasks();

        // The saved row shows the new name followed by its due date.
        assertEquals(List.of("Oat milk 05/17/25", "Bread"), rows(activity));
        Todo todo = db().getTodos(list.getId()).get(0);
        assertEquals(List.of("Oat milk", shop.getId(), PRIORITY.HIGH, "two cartons", true, "05/17/25"), Arrays.asList(
                todo.getName(), todo.getCategoryId(), todo.getPriority(), todo.getNotes(), todo.isCompleted(), todo.getDueDate()));
        // Saving from the editor beside the list also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortByNameKeepsTodosOfTheSameName() {
        Activity activity = open(list("Garden", "Weed beds", "Mow", "Weed beds"));
        menu(activity, R.id.sortNameMenu);
        assertEquals(List.of("Mow", "Weed beds", "Weed beds"), rows(activity));
    }

    @Test
    public void theEditorsDeleteBesideTheListDeletesTheTodoBeingEdited() {
        TodoList list = list("Groceries", "Milk", "Bread");
        Activity activity = open(list);
        // The second row is Milk, which the editor's delete must remove, leaving Bread.
        listView(activity).getChildAt(1).performClick();
        menu(activity, R.id.deleteTodoMenu);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Bread"), stored(list));
    }

    @Test
    public void theEditorShowsNotesAsThePlainTextTheyAre() {
        TodoList list = list("Workshop", "Buy wood");
        Todo todo = db().getTodos(list.getId()).get(0);
        todo.setNotes("Ask for offcuts\nMax 40 EUR <cash>");
        db().updateTodo(todo);
        Activity activity = open(list);
        listView(activity).getChildAt(0).performClick();
        // A newline and angle brackets in the notes are shown exactly as stored.
        assertEquals("Ask for offcuts\nMax 40 EUR <cash>", text(activity, R.id.notes));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEditorBesideTheListShowsTheDueDateAndRepeat() {
        TodoList list = list("Garden", "Water plants");
        Todo todo = db().getTodos(list.getId()).get(0);
        todo.setDueDate("05/17/25");
        db().updateTodo(todo);
        Activity activity = open(list);
        listView(activity).getChildAt(0).performClick();
        for (int id : new int[] {R.id.dueDate, R.id.repeat}) {
            TextView value = (TextView) activity.findViewById(id);
            // Each value's view must be at least as wide as its measured text, so neither is
            // clipped.
            assertTrue(value.getWidth() >= value.getPaint().measureText(value.getText().toString()));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDatedRowGivesItsNameAsMuchRoomAsAnUndatedOneAndShowsTheDate() {
        TodoList list = list("Home", "Pay water bill", "Fix the drip");
        Todo todo = db().getTodos(list.getId()).get(0);
        todo.setDueDate("12/31/26");
        db().updateTodo(todo);
        ListView rows = listView(open(list));
        TextView date = (TextView) rows.getChildAt(0).findViewById(R.id.extraView);
        assertEquals("12/31/26", date.getText().toString());
        // The date's view must be wide enough for its measured text.
        assertTrue(date.getWidth() >= date.getPaint().measureText("12/31/26"));
        // The name view has the same width in the dated row as in the undated one.
        assertEquals(rows.getChildAt(1).findViewById(R.id.textView).getWidth(), rows.getChildAt(0).findViewById(R.id.textView).getWidth());
    }

    static Activity edit(TodoList list, Todo todo) {
        return start(TodoEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), TodoEditActivity.class)
                .putExtra("com.torveno.mymemory.listId", list.getId()).putExtra("com.torveno.mymemory.todoId", todo.getId()));
    }

    @Test
    public void todoEditActivityCancelDropsEditsAndHomeSavesAfterSaveAndAddAnother() throws Exception {
        TodoList list = list("Groceries", "Milk");
        Todo milk = db().getTodos(list.getId()).get(0);
        Activity activity = edit(list, milk);
        assertEquals("Milk", text(activity, R.id.name));
        type(activity, R.id.name, "Soy milk");
        // cancelMenu finishes without saving, so the stored name is still Milk.
        menu(activity, R.id.cancelMenu);
        assertTrue(activity.isFinishing());
        assertEquals(List.of("Milk"), stored(list));

        activity = edit(list, milk);
        type(activity, R.id.name, "Oat milk");
        menu(activity, R.id.addTodoMenu);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        type(activity, R.id.name, "Eggs");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Screens.drainDatabaseTasks();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(List.of("Oat milk", "Eggs"), stored(list));
    }

    @Test
    public void todoEditActivityDeletesItsTodo() {
        TodoList list = list("Groceries", "Milk", "Bread");
        Activity activity = edit(list, db().getTodos(list.getId()).get(0));
        menu(activity, R.id.deleteTodoMenu);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Bread"), stored(list));
        assertTrue(activity.isFinishing());
    }
}
