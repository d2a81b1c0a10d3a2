package com.torveno.mymemory;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import com.android.internal.view.menu.MenuBuilder;
import com.torveno.mymemory.database.TodoDatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Test support: waits for the app's background work and reads what a screen shows.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Waits until the AsyncTasks started so far have run, then runs what they posted to the UI thread.
     */
    public static void settle() {
        awaitAsyncTasks();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the AsyncTasks started so far have run; what they posted to the UI thread waits too.
     */
    public static void awaitAsyncTasks() {
        FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        try {
            marker.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits (bounded) for the work queued on the database helpers' background thread (Evernote
     * calls), twice since those tasks queue more, then runs what they posted to the UI thread.
     */
    public static void drainDatabaseTasks() throws Exception {
        for (int i = 0; i < 2; i++) {
            FutureTask<Void> marker = new FutureTask<Void>(() -> { }, null);
            new TodoDatabaseHelper(RuntimeEnvironment.getApplication()) { { executeTask(marker); } };
            marker.get(10, TimeUnit.SECONDS);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts of the visible TextViews (buttons and check boxes included) below the view.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Builds the activity's options menu the way the window's panel does.
     */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * The titles of the menu's visible items, sub-menus included.
     */
    public static List<String> menuTitles(Menu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                titles.add(item.getTitle().toString());
                if (item.hasSubMenu()) {
                    titles.addAll(menuTitles(item.getSubMenu()));
                }
            }
        }
        return titles;
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
