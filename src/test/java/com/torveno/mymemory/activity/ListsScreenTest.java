/*
 * Tests drive MyMemoryMain under Robolectric the way a user would. Each test writes lists straight
 * into the database, starts the activity, acts through menu items, dialog buttons, taps or
 * synthetic touch events, and then compares the grid's row texts with the names read back from the
 * database. Each helper that acts calls Screens.settle() before it returns, so the grid and the
 * database are read only after pending work has run. Starting a second activity on the same
 * database stands in for a restart when a test checks that a choice was kept.
 */
package com.torveno.mymemory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.torveno.mymemory.R;
import com.torveno.mymemory.Screens;
import com.torveno.mymemory.adapters.MemoryListAdapter;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.REPEAT;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;
import com.torveno.views.CheckboxText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Lists screen (MyMemoryMain) as a user works it: adding, deleting, sorting, reordering and
 * opening lists, and the hidden debug items.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsScreenTest {

    /**
     * A new helper is made on each call, so every call reads whatever earlier calls or the
     * activity have written.
     */
    private static TodoDatabaseHelper db() {
        return new TodoDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private static void store(String... names) {
        for (String name : names) {
            TodoList list = new TodoList();
            list.setName(name);
            // Lists are added in argument order, and later tests rely on this: they address them
            // by ids 1, 2, 3 in that order.
            db().addList(list, false, null);
        }
    }

    private static List<String> stored() {
        List<String> names = new ArrayList<String>();
        for (TodoList list : db().getLists()) {
            names.add(list.getName());
        }
        return names;
    }

    private static Activity start() {
        // setup() runs create, start and resume; settle then lets the list loading finish before
        // anything reads the grid.
        Activity activity = Robolectric.buildActivity(MyMemoryMain.class).setup().get();
        Screens.settle();
        return activity;
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.memory_list);
    }

    private static CheckboxText row(Activity activity, int position) {
        // getChildAt takes the index among laid-out children, which equals the adapter position
        // only while the grid is scrolled to its top.
        return (CheckboxText) grid(activity).getChildAt(position);
    }

    /** The names the grid shows, top to bottom. */
    private static List<String> rows(Activity activity) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            names.add(row(activity, i).getTextView().getText().toString());
        }
        return names;
    }

    /** Picks the menu item as the options panel does (hidden ones too) and waits for its work. */
    private static void menu(Activity activity, int id) {
        Screens.optionsMenu(activity).performIdentifierAction(id, 0);
        Screens.settle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }

    private static void touch(GridView grid, int action, int x, View over) {
        long now = SystemClock.uptimeMillis();
        // The event lands at x and at the vertical middle of the given row, so a caller picks a
        // row rather than a pixel height.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, (over.getTop() + over.getBottom()) / 2f, 0);
        grid.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch, so the grid must not hold on to it.
        event.recycle();
    }

    /** Drags the row at from by its grabber (flush right) and lets go over the row at to. */
    private static void drag(Activity activity, int from, int to) {
        GridView grid = grid(activity);
        // Five pixels in from the row's right edge falls on the grabber, which the delete test
        // shows is flush right; all three events keep this x, so only the row under the finger
        // changes.
        int x = grid.getChildAt(from).getRight() - 5;
        touch(grid, MotionEvent.ACTION_DOWN, x, grid.getChildAt(from));
        touch(grid, MotionEvent.ACTION_MOVE, x, grid.getChildAt(to));
        touch(grid, MotionEvent.ACTION_UP, x, grid.getChildAt(to));
        Screens.settle();
    }

    @Test
    public void addSavesANamedListAndNothingForAnEmptyName() {
        Activity activity = start();
        menu(activity, R.id.addMenu);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.listname)).setText(" Groceries ");
        confirm();
        assertEquals(List.of("Groceries"), rows(activity));
        assertEquals(List.of("Groceries"), stored());

        menu(activity, R.id.addMenu);
        // The second dialog is confirmed with its field left empty, and the lists must stay as
        // they were.
        confirm();
        assertEquals(List.of("Groceries"), rows(activity));
        assertEquals(List.of("Groceries"), stored());
    }

    /** Also draws the screen with a row checked into target/lists-checked.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deleteRemovesTheCheckedListsAndWarnsWhenNoneIsChecked() throws Exception {
        store("Alpha", "Bravo", "Charlie");
        Activity activity = start();
        menu(activity, R.id.deleteMenu);
        // With no row checked, delete gives a toast and opens no confirmation dialog.
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());

        // Checks the middle row, "Bravo", which must be the one deleted later.
        row(activity, 1).getCheckBox().performClick();
        Screens.settle();
        Screens.screenshot(activity, new File("target/lists-checked.png"));
        CheckboxText checked = row(activity, 1);
        View grabber = checked.findViewById(R.id.dragger);
        Bitmap drawn = Bitmap.createBitmap(checked.getWidth(), checked.getHeight(), Bitmap.Config.ARGB_8888);
        // The row is drawn into an offscreen bitmap so that single pixels can be read.
        checked.draw(new Canvas(drawn));
        // The grabber is drawn flush right: its middle is not the plain background.
        assertEquals(checked.getWidth() - checked.getPaddingRight(), grabber.getRight());
        // In an ARGB_8888 bitmap a pixel nothing was drawn on reads 0, so a nonzero value means
        // the grabber drew something at its centre.
        assertTrue(drawn.getPixel((grabber.getLeft() + grabber.getRight()) / 2, checked.getHeight() / 2) != 0);
        assertTrue(checked.getCheckBox().isChecked());

        menu(activity, R.id.deleteMenu);
        confirm();
        assertEquals(List.of("Alpha", "Charlie"), rows(activity));
        assertEquals(List.of("Alpha", "Charlie"), stored());
    }

    @Test
    public void eachSortOrderShowsAndIsRememberedAfterARestart() {
        store("Bravo", "Alpha", "Charlie");
        // The timestamps go by id, and ids follow store order: Bravo 3000, Alpha 1000, Charlie
        // 2000. Newest update first gives Bravo, Charlie, Alpha; newest insert first (id 3, 2, 1)
        // gives Charlie, Alpha, Bravo.
        long[] updated = {3000, 1000, 2000};
        for (int id = 1; id <= 3; id++) {
            ContentValues values = new ContentValues();
            values.put("last_updated", updated[id - 1]);
            db().updateListWhere(values, "_id=?", new String[] {String.valueOf(id)});
        }
        Activity activity = start();
        int[] items = {R.id.sortUpdatedMenu, R.id.sortInsertedMenu, R.id.sortNameMenu, R.id.sortOrderedMenu};
        String[][] orders = {
                {"Bravo", "Charlie", "Alpha"}, // updated, newest first
                {"Charlie", "Alpha", "Bravo"}, // inserted, newest first
                {"Alpha", "Bravo", "Charlie"}, // name
                {"Bravo", "Alpha", "Charlie"}, // manual order (as stored)
        };
        for (int i = 0; i < items.length; i++) {
            menu(activity, items[i]);
            assertEquals(List.of(orders[i]), rows(activity));
            // A freshly started activity must show the same order, which proves that each choice
            // is kept across a restart.
            assertEquals(List.of(orders[i]), rows(start()));
        }
    }

    @Test
    public void sortByNameKeepsListsOfTheSameName() {
        store("Kiwi", "Apple", "Kiwi");
        Activity activity = start();
        menu(activity, R.id.sortNameMenu);
        // Both "Kiwi" lists must survive the name sort and a restart; neither may be dropped as a
        // duplicate.
        assertEquals(List.of("Apple", "Kiwi", "Kiwi"), rows(activity));
        assertEquals(List.of("Apple", "Kiwi", "Kiwi"), rows(start()));
    }

    @Test
    public void aRowsGrabberKeepsItsSizeAfterADrag() {
        store("A", "B", "C");
        Activity activity = start();
        drag(activity, 0, 2);
        // The drawable's own width is the reference each row's grabber image is held to after the
        // drag.
        int width = activity.getResources().getDrawable(R.drawable.resort_grabber).getIntrinsicWidth();
        for (int i = 0; i < 3; i++) {
            assertEquals(width, ((ImageView) row(activity, i).findViewById(R.id.dragger)).getDrawable().getIntrinsicWidth());
        }
    }

    @Test
    public void aListDraggedByItsGrabberLandsWhereDroppedAndStaysThere() {
        store("A", "B", "C", "D");
        Activity activity = start();
        menu(activity, R.id.sortOrderedMenu);
        // Dragging A from 0 onto 2 removes it and inserts it there: B, C, A, D. Then D from 3 onto
        // 0 gives D, B, C, A.
        drag(activity, 0, 2);
        assertEquals(List.of("B", "C", "A", "D"), rows(activity));
        drag(activity, 3, 0);
        assertEquals(List.of("D", "B", "C", "A"), rows(activity));
        // A touch left of the grabber starts no drag.
        GridView grid = grid(activity);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The press is at x = 100 on row 0, and the move and release are over row 3; the order
            // must not change.
            touch(grid, action, 100, grid.getChildAt(action == MotionEvent.ACTION_DOWN ? 0 : 3));
        }
        Screens.settle();
        assertEquals(List.of("D", "B", "C", "A"), rows(activity));
        // The manual order must still hold in a newly started activity.
        assertEquals(List.of("D", "B", "C", "A"), rows(start()));
    }

    @Test
    public void whileAListIsDraggedTheRowsBetweenShiftTowardsItsPlace() {
        store("A", "B", "C");
        GridView grid = grid(start());
        int x = grid.getChildAt(0).getRight() - 5;
        touch(grid, MotionEvent.ACTION_DOWN, x, grid.getChildAt(0));
        touch(grid, MotionEvent.ACTION_MOVE, x, grid.getChildAt(2));
        // No ACTION_UP is sent, so the adapter is read while the drag is still in progress;
        // position 1 must map to 2 at that moment.
        assertEquals(2, ((MemoryListAdapter) grid.getAdapter()).getDragPosition(1));
    }

    @Test
    public void tappingARowOpensThatList() {
        store("Alpha", "Bravo");
        Activity activity = start();
        // Row 1 is Bravo, the second list stored, so the intent must carry id 2 and a list named
        // Bravo.
        row(activity, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TodoListFragmentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2L, started.getLongExtra(ITodoConstants.ID_EXTRA, -1));
        assertEquals("Bravo", ((TodoList) started.getParcelableExtra(ITodoConstants.TODO_LIST_EXTRA)).getName());
    }

    @Test
    public void hiddenDebugItemsShowSchedulesAndDeleteThemAndTheDatabase() {
        store("Alpha");
        Schedule schedule = new Schedule();
        schedule.setRepeatType(REPEAT.DAILY.ordinal());
        schedule.setStartDate("05/06/2025");
        Todo todo = new Todo();
        todo.setName("Water plants");
        // List id 1 is Alpha, the only list stored.
        todo.setListId(1);
        todo.setSchedule(schedule);
        db().addTodo(todo, false, null);
        Activity activity = start();
        List<String> visible = Screens.menuTitles(Screens.optionsMenu(activity));
        // None of the three debug titles appears among the menu titles a user sees.
        assertFalse(visible.contains("Scheduled items") || visible.contains("Delete all schedules")
                || visible.contains("Delete database"));

        // A hidden item still runs its action when it is invoked by id.
        menu(activity, R.id.scheduledItemsMenu);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity items = Robolectric.buildActivity(ScheduledItems.class, started).setup().get();
        Screens.settle();
        assertEquals("Scheduled items", items.getTitle().toString());
        List<String> texts = Screens.texts(items.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Water plants", "05/06/2025", "DAILY")));

        menu(activity, R.id.deleteScheduleMenu);
        confirm();
        assertEquals(0, db().getSchedules().size());
        assertEquals(-1, db().getTodo(todo.getId()).getScheduleId());

        menu(activity, R.id.deleteDatabaseMenu);
        confirm();
        assertEquals(List.of(), rows(activity));
        assertEquals(List.of(), stored());
        assertEquals(0, db().getTodos(1).size());
    }
}
