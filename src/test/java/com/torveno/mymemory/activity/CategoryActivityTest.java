package com.torveno.mymemory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.torveno.mymemory.R;
import com.torveno.mymemory.Screens;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Categories;
import com.torveno.mymemory.todos.Category;
import com.torveno.views.CheckboxText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Categories, through CategoryActivity and CategoryEditActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    /** Picks the menu item as the options panel does: its click listener, then the activity. */
    private static void pick(final Activity activity, int id) {
        // The menu is built as the window builds it, then given a callback that forwards a picked
        // item to the activity, as the options panel does.
        MenuBuilder menu = (MenuBuilder) Screens.optionsMenu(activity);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        // Runs the item's own listener first; if that does not handle it, the callback passes the
        // item to the activity.
        menu.performIdentifierAction(id, 0);
        // Any AsyncTasks the pick started, and what they post, finish before the caller looks.
        Screens.settle();
    }

    private static ListView list(Activity activity) {
        // Settled first so the list shows the result of any reload.
        Screens.settle();
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static List<String> rows(Activity activity) {
        ListView list = list(activity);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is a CheckboxText, and the name is read from its text view, not from the
            // box.
            names.add(((CheckboxText) list.getChildAt(i)).getTextView().getText().toString());
        }
        return names;
    }

    private static List<String> stored() {
        List<String> names = new ArrayList<String>();
        for (Category category : new TodoDatabaseHelper(RuntimeEnvironment.getApplication()).getCategories()) {
            names.add(category.getName());
        }
        return names;
    }

    /** Runs the editor the categories screen started, types the name, saves and hands the result back. */
    private static void edit(Activity categories, String name, String title) {
        // This is the activity the categories screen started most recently, so edit() must follow
        // directly after the action that opened the editor.
        Intent started = shadowOf(categories).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(CategoryEditActivity.class, started).setup().get();
        // The title tells add mode from update mode.
        assertEquals(title, editor.getTitle().toString());
        ((EditText) editor.findViewById(R.id.category)).setText(name);
        pick(editor, R.id.saveMenu);
        assertTrue(editor.isFinishing());
        // Passes the editor's result code and intent to the categories screen as on a real return,
        // which is what updates its rows.
        shadowOf(categories).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void addEditAndDeleteCategoriesWhileNoneStays() {
        Activity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        assertEquals("Categories", activity.getTitle().toString());
        // A fresh install shows only "None" and stores nothing.
        assertEquals(List.of("None"), rows(activity));

        pick(activity, R.id.addMenu);
        // The name is typed with spaces around it and is stored trimmed as "Work".
        edit(activity, " Work ", "Add category");
        assertEquals(List.of("None", "Work"), rows(activity));
        assertEquals(List.of("Work"), stored());

        ((CheckboxText) list(activity).getChildAt(1)).performClick();
        // Clicking the row, not its box, opened the editor in update mode for Work.
        edit(activity, "Home", "Update category");
        assertEquals(List.of("None", "Home"), rows(activity));
        assertEquals(List.of("Home"), stored());

        pick(activity, R.id.deleteMenu);
        // Deleting with nothing ticked shows a toast and no dialog.
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());
        ((CheckboxText) list(activity).getChildAt(0)).getCheckBox().performClick();
        ((CheckboxText) list(activity).getChildAt(1)).getCheckBox().performClick();
        // Both "None" and "Home" are ticked, yet after confirming only Home goes: None stays on
        // screen and was never stored.
        pick(activity, R.id.deleteMenu);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("None"), rows(activity));
        assertEquals(List.of(), stored());
    }

    @Test
    public void anEmptyNameAddsNoCategory() {
        Activity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        pick(activity, R.id.addMenu);
        // Saving an empty name must not create a category.
        edit(activity, "", "Add category");
        assertEquals(List.of("None"), rows(activity));
        // Nothing reaches the database either.
        assertEquals(List.of(), stored());
        // Nor does the todo editor's category choice get a blank entry.
        assertEquals(1, Categories.getCategories().size());
    }
}
