package com.torveno.mymemory;

import android.app.Activity;

import com.torveno.mymemory.activity.MyMemoryMain;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.TodoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as Android does (MyMemoryApp, then the launcher activity MyMemoryMain) and prints
 * what the Lists screen shows. Run with: mvn -q test -Dtest=StartApp [-Dlists="Groceries,Work"]
 * The lists named in -Dlists are stored before the start, since each run begins on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String lists = System.getProperty("lists", "");
        for (String name : lists.split(",")) {
            if (name.trim().length() > 0) {
                TodoList list = new TodoList();
                list.setName(name.trim());
                new TodoDatabaseHelper(RuntimeEnvironment.getApplication()).addList(list, false, null);
            }
        }
        Activity activity = Robolectric.buildActivity(MyMemoryMain.class).setup().get();
        Screens.settle();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen title: " + activity.getTitle());
        System.out.println("Visible texts: " + Screens.texts(activity.getWindow().getDecorView()));
        System.out.println("Menu: " + Screens.menuTitles(Screens.optionsMenu(activity)));
        File png = new File("target/start-screen.png");
        Screens.screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
