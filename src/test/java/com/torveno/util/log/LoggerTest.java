/*
 * Checks that app crashes and a failed import end up in MyMemoryLog.txt on external storage, and
 * that the file stays size-bounded. The test installs a recording default handler before the main
 * activity starts, so the app's ExceptionHandler wraps it and passes each throwable on. It then
 * feeds twelve crashes through that handler and drives an import of a truncated memories.xml
 * through the menu, the confirm dialog and the folder picker result. Finally it reads the log text
 * and size, and restores the original handler.
 */
package com.torveno.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.torveno.mymemory.R;
import com.torveno.mymemory.Screens;
import com.torveno.mymemory.activity.MyMemoryMain;
import com.torveno.util.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * After the app has started, uncaught exceptions on the Lists screen and an import that
     * fails on a broken memories.xml are written to MyMemoryLog.txt, which keeps the newest entries
     * within the 20000 bytes that MyMemoryApp sets.
     */
    @Test
    public void crashesAndAFailedImportAreWrittenToTheLogFileWithinItsSize() throws Exception {
        // The handler in place before the test, restored in finally so that later tests are not
        // left with the app's handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // This must be installed before the activity starts, so that the app's ExceptionHandler
        // passes each throwable on to it, as the count of 12 shows.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handedOn.add(throwable);
            }
        });
        try {
            Activity activity = Robolectric.buildActivity(MyMemoryMain.class).setup().get();
            Screens.settle();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Starting the app replaced the default handler with its own.
            assertTrue(handler instanceof ExceptionHandler);
            for (int i = 0; i < 12; i++) {
                handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + i));
            }
            assertEquals(12, handedOn.size());

            File folder = new File(Environment.getExternalStorageDirectory(), "memories/broken");
            folder.mkdirs();
            FileWriter xml = new FileWriter(new File(folder, "memories.xml"));
            // The XML ends with its elements still open, so parsing must fail.
            xml.write("<memories><list name=\"Groceries\">");
            xml.close();
            // Choosing import opens a confirm dialog, and its positive button launches the folder
            // picker.
            Screens.optionsMenu(activity).performIdentifierAction(R.id.importMemoriesMenu, 0);
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            Screens.settle();
            Intent picker = shadowOf(activity).getNextStartedActivity();
            // Returning the broken folder as the picker result starts the import.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
            Screens.settle();

            File log = new File(Environment.getExternalStorageDirectory(), "MyMemoryLog.txt");
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("E/MyMemory: com.torveno.util.xml.XMLException: Could not parse"));
            // The newest crash is kept, along with this test's own stack frame.
            assertTrue(text, text.contains("java.lang.IllegalStateException: crash 11"));
            assertTrue(text, text.contains("\tat com.torveno.util.log.LoggerTest.crashes"));
            // The newline matches crash 0's message line exactly, so its absence shows that the
            // oldest entries were dropped to keep the size within the limit.
            assertFalse(text, text.contains("crash 0\n"));
            // The file never grows past the 20000 bytes set for it.
            assertTrue(String.valueOf(log.length()), log.length() <= 20000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
