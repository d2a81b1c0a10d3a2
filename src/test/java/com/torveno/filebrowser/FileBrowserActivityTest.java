/*
 * Drives FileBrowserActivity in directory-pick mode over a real folder tree under external
 * storage. It checks that the rows are a ".." entry followed by the subfolders with a trailing
 * slash, that tapping steps into a folder and back up, and that saving finishes with the shown
 * folder as the result. rows() and tap() read and click the ListView's laid-out children directly.
 */
package com.torveno.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torveno.mymemory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    @Test
    public void stepsIntoAFolderAndBackUpAndReturnsTheShownFolder() throws Exception {
        File memories = new File(Environment.getExternalStorageDirectory(), "memories");
        // b-week is made before a-day, yet a-day is listed first, and notes.txt, being a file,
        // gets no row at all.
        assertTrue(new File(memories, "b-week/inner").mkdirs() && new File(memories, "a-day").mkdirs());
        assertTrue(new File(memories, "notes.txt").createNewFile());
        Intent intent = new Intent(FileBrowserIntents.ACTION_PICK_DIRECTORY)
                .putExtra(FileBrowserIntents.EXTRA_INITIAL_DIRECTORY, memories.getAbsolutePath() + "/");
        FileBrowserActivity picker = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        assertEquals(List.of("..", "a-day/", "b-week/"), rows(picker));

        // Row 0 is "..", so row 2 is b-week/.
        tap(picker, 2);
        assertEquals(List.of("..", "inner/"), rows(picker));
        assertEquals("Current folder: " + memories.getAbsolutePath() + "/b-week",
                ((TextView) picker.findViewById(R.id.textView)).getText().toString());
        // Tapping ".." returns to the memories folder and its original listing.
        tap(picker, 0);
        assertEquals(List.of("..", "a-day/", "b-week/"), rows(picker));

        picker.findViewById(R.id.saveButton).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is the shown folder as a file Uri, without the trailing slash that the
        // starting path had.
        assertEquals(Uri.fromFile(memories), shadowOf(picker).getResultIntent().getData());
    }

    /** The texts of the rows shown. */
    private static List<String> rows(Activity picker) {
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, so rows scrolled off screen would be missing; the
            // short listings here all fit.
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private static void tap(Activity picker, int position) {
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // The looper is idled so that whatever the click posted runs before the rows are read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
