/*
 * Application startup hands this context to the lock, network and notification helpers, sets the
 * notification icon and app name, builds the EvernoteManager and then loads the categories.
 * getCategories reads them from the database, puts a "none" entry with id -1 at the front when the
 * list lacks an equal one, and publishes the list through Categories.setCategories. The note and
 * notebook methods pass straight through to the EvernoteManager, and setLogInfo separately
 * configures SDLogger and the logger tag.
 */
package com.torveno.mymemory;

import android.app.Application;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.torveno.evernote.EvernoteManager;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Categories;
import com.torveno.mymemory.todos.Category;
import com.torveno.network.NetworkManager;
import com.torveno.util.LockManager;
import com.torveno.util.NotificationHandler;
import com.torveno.util.log.Logger;
import com.torveno.util.log.SDLogger;

import java.util.List;

/**
 * Application subclass that holds the EvernoteManager and publishes the category list at startup.
 */
public class MyMemoryApp extends Application {
    /**
     * Handed to SDLogger.setSDFileSize in setLogInfo.
     */
    private static final int SD_FILE_SIZE = 20000;
    private EvernoteManager evernoteManager;
    protected Categories categories;

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup utilities
        LockManager.setContext(this);
        NetworkManager.setContext(this);
        NotificationHandler.setContext(this);
        NotificationHandler.setNotificationIcon(R.drawable.app_music_notification);
        NotificationHandler.setAppName(getString(R.string.app_name));

        evernoteManager = new EvernoteManager(this);
        // Called for its side effect of publishing the category list; the returned list is not
        // kept.
        getCategories();
    }

    public EvernoteManager getEvernoteManager() {
        return evernoteManager;
    }

    public List<Category> getCategories() {
        // Load the stored categories and make sure a "none" entry leads the list
        TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(this);
        List<Category> categoryList = todoDatabaseHelper.getCategories();
        // The contains check on the next line goes by Category.equals, so a stored entry equal to
        // this one stops a second "none" from being added.
        final Category none = new Category(-1L, getString(R.string.none));
        if (!categoryList.contains(none)) {
            categoryList.add(0, none);
        }
        Categories.setCategories(categoryList);
        return categoryList;
    }

    /**
     * Setup log file parameters.
     */
    public static void setLogInfo() {
        // Setup log file parameters.
        SDLogger.setLogFile("MyMemoryLog.txt");
        SDLogger.setSDFileSize(SD_FILE_SIZE);
        SDLogger.setApplicationLogLines(5);
        SDLogger.setMaxLogLines(10);
        Logger.setApplicationTag("MyMemory");
    }

    /**
     * These methods forward to evernoteManager, which is set only once onCreate has run.
     */
    public Note createNote(String notebookId, String title, String content) {
        return evernoteManager.createNote(notebookId, title, content);
    }

    public List<Notebook> getNoteBooks() {
        return evernoteManager.getNoteBooks();
    }

    public Notebook createNoteBook(String notebookName) {
        return evernoteManager.createNoteBook(notebookName);
    }

    public List<Note> getNotes(Notebook notebook) {
        return evernoteManager.getNotes(notebook);
    }

    public Note getNote(String guid) {
        return evernoteManager.getNote(guid);
    }

    public boolean deleteNote(Note note) {
        return evernoteManager.deleteNote(note);
    }

    public boolean deleteNotebook(Notebook notebook) {
        return evernoteManager.deleteNotebook(notebook);
    }
}
