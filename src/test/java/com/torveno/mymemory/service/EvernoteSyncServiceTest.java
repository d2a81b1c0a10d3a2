package com.torveno.mymemory.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.torveno.evernote.EvernoteManager;
import com.torveno.mymemory.MyMemoryApp;
import com.torveno.mymemory.Screens;
import com.torveno.mymemory.activity.EvernoteJobsTest;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class EvernoteSyncServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TodoDatabaseHelper db = new TodoDatabaseHelper(app);
    /**
     * The note store client for this application, through which the tests seed and read back
     * notebooks and notes; "t" is passed as the token on each call.
     */
    private final NoteStore.Client service = EvernoteJobsTest.service(app);
    private Note milk;
    private Note call;
    private Todo milkTodo;
    private Todo callTodo;
    private Notebook garden;

    /**
     * A null notebook leaves the list unlinked, as Shop is, so sync has to create its notebook.
     */
    private TodoList list(String name, Notebook notebook) {
        TodoList list = new TodoList();
        list.setName(name);
        list.setNotebook(notebook);
        return db.addList(list, false, null);
    }

    private Todo todo(TodoList list, Note note, String notes) {
        Todo todo = new Todo();
        todo.setName(note.getTitle());
        todo.setNotes(notes);
        todo.setListId(list.getId());
        todo.setNote(note);
        return db.addTodo(todo, false, null);
    }

    /**
     * Signed out: list Home is linked to notebook Home, notes Milk and Call to their todos (Milk's
     * without notes, as the Add dialog makes it). Later Milk is edited at the service and Call's
     * todo here; notebook Garden is new there and list Shop here. Then the user signs in.
     */
    @Before
    public void seed() throws Exception {
        Notebook home = EvernoteJobsTest.notebook(service, "Home");
        milk = EvernoteJobsTest.note(service, home, "Milk", "old");
        call = EvernoteJobsTest.note(service, home, "Call", "old");
        TodoList list = list("Home", home);
        milkTodo = todo(list, milk, null);
        callTodo = todo(list, call, "old");
        list("Shop", null);
        // Waiting until the clock has moved past seeded makes every later edit strictly newer than
        // the linked items, so the sync can tell which side changed.
        long seeded = System.currentTimeMillis();
        while (System.currentTimeMillis() <= seeded) {
            Thread.yield();
        }
        // Note content is wrapped in NOTE_PREFIX and NOTE_SUFFIX, so the tests check it with
        // contains rather than equals.
        milk.setContent(EvernoteManager.NOTE_PREFIX + "2 litres" + EvernoteManager.NOTE_SUFFIX);
        service.updateNote("t", milk);
        callTodo.setNotes("tomorrow");
        db.updateTodo(callTodo);
        garden = EvernoteJobsTest.notebook(service, "Garden");
        EvernoteJobsTest.note(service, garden, "Seeds", "sow");
        ((MyMemoryApp) app).getEvernoteManager().startAuth();
        ((MyMemoryApp) app).getEvernoteManager().finishAuth();
    }

    private void sync(Intent intent) throws Exception {
        // onHandleIntent is called directly, so the sync runs on the test thread.
        Robolectric.buildService(EvernoteSyncService.class, intent).create().get().onHandleIntent(intent);
        // Database work the sync queued would otherwise still be pending when the asserts read the
        // database.
        Screens.drainDatabaseTasks();
    }

    private String content(Note note) throws Exception {
        // The first true asks for the note's content, which the other calls do not fetch.
        return service.getNote("t", note.getGuid(), true, false, false, false).getContent();
    }

    private List<String> notebooks() throws Exception {
        List<String> names = new ArrayList<String>();
        for (Notebook notebook : service.listNotebooks("t")) {
            names.add(notebook.getName());
        }
        return names;
    }

    private List<String> notifications() {
        List<String> titles = new ArrayList<String>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Notifications are compared by their title extra only.
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    @Test
    public void syncBringsTheNewerSideAcrossBothWays() throws Exception {
        sync(new Intent(app, EvernoteSyncService.class));

        assertEquals("2 litres", db.getTodo(milkTodo.getId()).getNotes());
        assertTrue(content(milk).contains("2 litres"));
        assertTrue(content(call).contains("tomorrow"));
        assertEquals("tomorrow", db.getTodo(callTodo.getId()).getNotes());
        // Index 2 follows Home and Shop, which were added in seed.
        TodoList gardenList = db.getLists().get(2);
        assertEquals("Garden", gardenList.getName());
        assertEquals(garden.getGuid(), gardenList.getEverNoteId());
        assertEquals("Seeds", db.getTodos(gardenList.getId()).get(0).getName());
        // Shop is pushed as a new notebook, after the two already in the store.
        assertEquals(List.of("Home", "Garden", "Shop"), notebooks());
        assertEquals(List.of("Sync finished"), notifications());
    }

    @Test
    public void oneWaySyncOnlyPushes() throws Exception {
        sync(new Intent(app, EvernoteSyncService.class).putExtra(EvernoteSyncService.SYNC_ONE_WAY, true));

        // One-way sync leaves Milk's notes null and adds no Garden list, yet Shop and Call's notes
        // are still pushed.
        assertNull(db.getTodo(milkTodo.getId()).getNotes());
        assertEquals(2, db.getLists().size());
        assertEquals(List.of("Home", "Garden", "Shop"), notebooks());
        assertTrue(content(call).contains("tomorrow"));
    }

    @Test
    public void signedOutSyncAsksToSignIn() throws Exception {
        ((MyMemoryApp) app).getEvernoteManager().logout();
        sync(new Intent(app, EvernoteSyncService.class));

        // The only notification is the one titled "Sync", with no "Sync finished".
        assertEquals(List.of("Sync"), notifications());
        // Shop was not pushed, and Milk's store content stays as it was.
        assertEquals(List.of("Home", "Garden"), notebooks());
        assertTrue(content(milk).contains("2 litres"));
    }
}
