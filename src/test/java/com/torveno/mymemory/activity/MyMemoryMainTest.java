/*
 * Stores two lists, starts MyMemoryMain and checks its title, the grid's count, the texts shown on
 * screen and that the options menu offers export.
 */
package com.torveno.mymemory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.torveno.mymemory.R;
import com.torveno.mymemory.Screens;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.TodoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyMemoryMainTest {

    @Test
    public void startShowsTheStoredListsUnderTheListsTitle() {
        for (String name : new String[] {"Groceries", "Work"}) {
            TodoList list = new TodoList();
            list.setName(name);
            new TodoDatabaseHelper(RuntimeEnvironment.getApplication()).addList(list, false, null);
        }
        // setup() runs create, start and resume; settle lets the list loading finish before the
        // grid is counted.
        Activity activity = Robolectric.buildActivity(MyMemoryMain.class).setup().get();
        Screens.settle();

        assertEquals("Lists", activity.getTitle().toString());
        GridView grid = (GridView) activity.findViewById(R.id.memory_list);
        assertEquals(2, grid.getAdapter().getCount());
        List<String> texts = Screens.texts(activity.getWindow().getDecorView());
        // The texts come from the whole window, which is why the title "Lists" appears alongside
        // the two list names.
        assertTrue(texts.toString(), texts.containsAll(List.of("Groceries", "Work", "Lists")));
        assertTrue(Screens.menuTitles(Screens.optionsMenu(activity)).contains("Export memories"));
    }
}
