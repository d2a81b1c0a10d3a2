/*
 * Checks how EvernoteManager turns plain text into note markup and back, and that with no sign-in
 * every service call returns null or false instead of failing. content() runs setNoteContent on a
 * fresh Note and reads back the stored markup, so the assertions compare whole documents built
 * from NOTE_PREFIX and NOTE_SUFFIX.
 */
package com.torveno.evernote;

import static com.torveno.evernote.EvernoteManager.NOTE_PREFIX;
import static com.torveno.evernote.EvernoteManager.NOTE_SUFFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvernoteManagerTest {
    /**
     * Nothing here signs this manager in, and the third test relies on that.
     */
    private final EvernoteManager manager = new EvernoteManager(RuntimeEnvironment.getApplication());

    private String content(String text) {
        Note note = new Note();
        manager.setNoteContent(text, note);
        return note.getContent();
    }

    @Test
    public void noteContentIsADivPerLineAndCleanupGivesTheTextBack() {
        // Each line is trimmed and blank lines are dropped, so "  a\n\nb \n" gives just the divs a
        // and b, and null or whitespace-only text gives an empty body.
        assertEquals(NOTE_PREFIX + "<div>a</div><div>b</div>" + NOTE_SUFFIX, content("  a\n\nb \n"));
        assertEquals(NOTE_PREFIX + NOTE_SUFFIX, content(null));
        assertEquals(NOTE_PREFIX + NOTE_SUFFIX, content(" "));
        assertEquals("a\nb", manager.cleanupNotes(content("a\nb")));
        assertEquals("", manager.cleanupNotes(content(null)));
        // cleanupNotes also takes markup without divs: the XML header and en-note element go, the
        // newline stays, text with no markup comes back unchanged, and null stays null.
        assertEquals("x\ny", manager.cleanupNotes("<?xml?><en-note style=\"a\">x\ny</en-note>"));
        assertEquals("plain", manager.cleanupNotes("plain"));
        assertNull(manager.cleanupNotes(null));
    }

    @Test
    public void noteTextWithAmpersandsAndAngleBracketsIsCarriedAsText() {
        String text = "Window seat & aisle\nTAP <or> easyJet, not &lt;";
        // Each special character is escaped once, so the literal "&lt;" becomes "&amp;lt;" and
        // comes back as "&lt;", not as "<".
        assertEquals(NOTE_PREFIX + "<div>Window seat &amp; aisle</div><div>TAP &lt;or&gt; easyJet, not &amp;lt;</div>"
                + NOTE_SUFFIX, content(text));
        assertEquals(text, manager.cleanupNotes(content(text)));
        assertEquals("2 eggs\nFlour & milk", manager.cleanupNotes(NOTE_PREFIX + "<div>2 eggs</div><div>Flour &amp; milk</div>"
                + NOTE_SUFFIX));
    }

    @Test
    public void signedOutEveryCallAnswersNothing() {
        Notebook notebook = new Notebook();
        notebook.setGuid("g");
        Note note = new Note();
        note.setGuid("n");
        // Each call must answer null or false rather than throw while signed out.
        assertFalse(manager.isAuthorized());
        assertNull(manager.getNoteBooks());
        assertNull(manager.createNoteBook("Home"));
        assertNull(manager.getNoteBook("g"));
        assertNull(manager.getNotes(notebook));
        assertNull(manager.createNote("g", "t", "c"));
        assertNull(manager.getNote("n"));
        assertNull(manager.updateNote(note));
        assertFalse(manager.deleteNote("n"));
        assertFalse(manager.deleteNotebook(notebook));
        assertFalse(manager.updateNotebook(notebook));
    }
}
