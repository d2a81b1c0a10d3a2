package com.torveno.mymemory.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.EditText;
import android.widget.GridView;

import com.evernote.client.conn.ApplicationInfo;
import com.evernote.client.oauth.android.AuthenticationResult;
import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.notestore.*;
import com.evernote.edam.type.*;
import com.torveno.evernote.EvernoteManager;
import com.torveno.mymemory.*;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.service.EvernoteSyncService;
import com.torveno.mymemory.todos.*;
import com.torveno.views.CheckboxText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class EvernoteJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TodoDatabaseHelper db = new TodoDatabaseHelper(app);
    /**
     * Taken from the application rather than constructed, so the test signs in and checks the same
     * manager the activities use.
     */
    private final EvernoteManager manager = ((MyMemoryApp) app).getEvernoteManager();
    /**
     * A second client on the same account; the app's changes are checked only through it.
     */
    private final NoteStore.Client service = service(app);

    /** The stand-in service, as another client of the same account sees it. */
    public static NoteStore.Client service(Application app) {
        // A failure to build the store becomes an AssertionError, which fails the test while its
        // fields are being set up.
        try {
            return new EvernoteSession(new ApplicationInfo("k", "s", "h", "a", "1"),
                    new AuthenticationResult("t", "u", "w", 1), new File(app.getFilesDir(), "temp")).createNoteStore();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Notebook notebook(NoteStore.Client service, String name) throws Exception {
        Notebook notebook = new Notebook();
        notebook.setName(name);
        // Returns the notebook as the service answers it, including the guid the test later
        // compares.
        return service.createNotebook("t", notebook);
    }

    public static Note note(NoteStore.Client service, Notebook notebook, String title, String text) throws Exception {
        Note note = new Note();
        note.setNotebookGuid(notebook.getGuid());
        note.setTitle(title);
        // The text is wrapped in the manager's own prefix and suffix, so it is note markup such as
        // divs.
        note.setContent(EvernoteManager.NOTE_PREFIX + text + EvernoteManager.NOTE_SUFFIX);
        return service.createNote("t", note);
    }

    /** A menu click as the window makes it: the item's listener, then the activity and its fragments. */
    private static void click(Activity activity, int id) {
        Menu menu = Screens.optionsMenu(activity);
        // The menu has no callback, so performIdentifierAction reports handled only when the item
        // itself acts; otherwise the activity gets the item as the panel would give it.
        if (!menu.performIdentifierAction(id, 0)) {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        }
    }

    /** Types the text (if any) into the latest dialog's name field and presses its positive button. */
    private void confirm(String text) throws Exception {
        // Idled first so the dialog that the click posted exists before the latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // null keeps the dialog's default, which the move and delete confirmations use.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.listname)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's listener is posted to the UI thread: it runs (and queues its Evernote task) first
        shadowOf(Looper.getMainLooper()).idle();
        // Afterwards the service reflects the change, and the UI has run what the tasks posted.
        Screens.drainDatabaseTasks();
    }

    private static void tick(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText finds the text view inside a row, so this walks up its parents to the
        // CheckboxText and ticks its box; it fails if no such row is found.
        for (Object row = found.get(0); row != null; row = ((View) row).getParent()) {
            if (row instanceof CheckboxText) {
                ((CheckboxText) row).getCheckBox().performClick();
                return;
            }
        }
        fail("no row " + text);
    }

    private static boolean menuHas(Activity activity, String title) {
        return Screens.menuTitles(Screens.optionsMenu(activity)).contains(title);
    }

    private List<String> noteTitles(String notebookGuid) throws Exception {
        NoteFilter filter = new NoteFilter();
        filter.setNotebookGuid(notebookGuid);
        List<String> titles = new ArrayList<String>();
        // Asks for up to 99 notes of that notebook from offset 0, keeping the order the service
        // returns.
        for (Note note : service.findNotes("t", filter, 0, 99).getNotes()) {
            titles.add(note.getTitle());
        }
        return titles;
    }

    @Test
    public void signInLinksListsAndNotebooksThenSignOutSignsOut() throws Exception {
        // Two lists exist only locally and the Books notebook, with two notes, exists only in the
        // service.
        for (String name : new String[] {"Groceries", "Work"}) {
            TodoList list = new TodoList();
            list.setName(name);
            db.addList(list, false, null);
        }
        Notebook books = notebook(service, "Books");
        note(service, books, "Dune", "<div>read</div><div>again</div>");
        note(service, books, "Emma", "");
        ActivityController<MyMemoryMain> controller = Robolectric.buildActivity(MyMemoryMain.class).setup();
        MyMemoryMain main = controller.get();
        Screens.settle();

        assertTrue(menuHas(main, "Sign in to Evernote"));
        // While signed out, this same item starts sign-in; the pause and resume are the trip to
        // the sign-in screen and back.
        click(main, R.id.everNoteSignoutMenu);
        controller.pause().resume(); // the stand-in sign-in screen opens and closes at once
        Screens.settle();

        List<TodoList> lists = db.getLists();
        List<Notebook> notebooks = service.listNotebooks("t");
        Map<String, String> notebookOfList = new HashMap<String, String>();
        for (TodoList list : lists) {
            notebookOfList.put(list.getName(), list.getEverNoteId());
        }
        // Afterwards each side has three: both lists gained notebooks and Books became a third
        // list, and each notebook's guid equals the everNoteId of the list with its name.
        assertEquals(3, lists.size());
        assertEquals(3, notebooks.size());
        for (Notebook notebook : notebooks) {
            assertEquals(notebook.getGuid(), notebookOfList.get(notebook.getName()));
        }
        List<Todo> todos = db.getTodos(lists.get(2).getId());
        assertEquals(2, todos.size());
        assertEquals("Dune", todos.get(0).getName());
        assertEquals("read\nagain", todos.get(0).getNotes());
        assertNotNull(todos.get(1).getEverNoteNoteId());
        assertEquals(3, ((GridView) main.findViewById(R.id.memory_list)).getAdapter().getCount());
        TodoList shown = (TodoList) ((GridView) main.findViewById(R.id.memory_list)).getAdapter().getItem(2);
        assertEquals("Books has Dune and Emma", 2, shown.getTodos().size());

        assertTrue(menuHas(main, "Sign out of Evernote"));
        click(main, R.id.everNoteSignoutMenu);
        // While signed in, the item signs out at once, with no confirmation.
        assertFalse(manager.isAuthorized());
        assertTrue(menuHas(main, "Sign in to Evernote"));
    }

    @Test
    public void menuSyncNeedsSignInThenStartsTheSyncService() {
        MyMemoryMain main = Robolectric.buildActivity(MyMemoryMain.class).setup().get();
        Screens.settle();
        // While signed out, sync only shows a toast and starts no service.
        click(main, R.id.syncMenu);
        assertEquals("Sign in to Evernote first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Signs the manager in directly; finishAuth follows startAuth.
        manager.startAuth();
        manager.finishAuth();
        click(main, R.id.syncMenu);
        assertEquals(EvernoteSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tickedEvernoteBoxesMirrorListsAndTodos() throws Exception {
        manager.startAuth();
        manager.finishAuth();
        // Turns on all four mirroring preferences; commit writes them before the activity starts
        // and reads them.
        app.getSharedPreferences("MyMemoryPrefs", 0).edit().putBoolean("Add_EverNote_Notebook_Checkbox", true)
                .putBoolean("Add_EverNote_Checkbox", true).putBoolean("Delete_EverNote_Note_Checkbox", true)
                .putBoolean("Delete_EverNote_NoteBook_Checkbox", true).commit();
        MyMemoryMain main = Robolectric.buildActivity(MyMemoryMain.class).setup().get();
        Screens.settle();
        click(main, R.id.addMenu);
        confirm("Home");
        click(main, R.id.addMenu);
        confirm("Garden");
        // Lists are stored in the order added, Home first and Garden second, and each now has a
        // notebook of its name.
        TodoList home = db.getLists().get(0);
        String gardenNotebook = db.getLists().get(1).getEverNoteId();
        assertEquals("Home", service.getNotebook("t", home.getEverNoteId()).getName());
        assertEquals("Garden", service.getNotebook("t", gardenNotebook).getName());

        // Opens the Home list's screen with its id and the list itself as extras.
        Intent open = new Intent(app, TodoListFragmentActivity.class)
                .putExtra("com.torveno.mymemory.Id", home.getId()).putExtra("com.torveno.mymemory.todoList", home);
        TodoListFragmentActivity screen = Robolectric.buildActivity(TodoListFragmentActivity.class, open).setup().get();
        click(screen, R.id.addMenu);
        confirm("Seeds");
        click(screen, R.id.addMenu);
        confirm("Rake");
        assertEquals(List.of("Seeds", "Rake"), noteTitles(home.getEverNoteId()));
        Todo rake = db.getTodos(home.getId()).get(1);

        tick(screen, "Rake");
        click(screen, R.id.moveMenu);
        confirm(null); // Garden comes first in the dialog's list
        assertEquals(List.of("Seeds"), noteTitles(home.getEverNoteId()));
        assertEquals(List.of("Rake"), noteTitles(gardenNotebook));
        // Moving removes the note from Home and creates one in Garden, so the stored note guid
        // changes.
        assertNotEquals(rake.getEverNoteNoteId(), db.getTodo(rake.getId()).getEverNoteNoteId());

        tick(screen, "Seeds");
        click(screen, R.id.renameMenu);
        confirm("Sunflowers");
        assertEquals(List.of("Sunflowers"), noteTitles(home.getEverNoteId()));

        tick(screen, "Sunflowers");
        click(screen, R.id.deleteMenu);
        confirm(null);
        assertEquals(List.of(), noteTitles(home.getEverNoteId()));

        tick(main, "Garden");
        click(main, R.id.deleteMenu);
        confirm(null);
        // Deleting the Garden list deletes its notebook, leaving only Home's.
        assertEquals(List.of(home.getEverNoteId()), List.of(service.listNotebooks("t").get(0).getGuid()));
        assertEquals(1, service.listNotebooks("t").size());
    }
}
