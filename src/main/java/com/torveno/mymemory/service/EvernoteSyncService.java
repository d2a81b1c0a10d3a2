package com.torveno.mymemory.service;

import android.app.IntentService;
import android.content.Intent;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.torveno.evernote.EvernoteManager;
import com.torveno.mymemory.MyMemoryApp;
import com.torveno.mymemory.R;
import com.torveno.mymemory.activity.ITodoConstants;
import com.torveno.mymemory.activity.MyMemoryMain;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;
import com.torveno.util.LockManager;
import com.torveno.util.NotificationHandler;
import com.torveno.util.log.Logger;
import com.torveno.util.log.SDLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Purpose: Service
 * Platform: Android
 * <p/>
 * This class handles the synching
 */
public class EvernoteSyncService extends IntentService {
    /**
     * Intent extra. When true, the Evernote-to-local passes are skipped and only the final push
     * runs.
     */
    public static final String SYNC_ONE_WAY = "syncOneWay";

    private static final String TAG = "MyMemory";
    private boolean syncing = false;

    public EvernoteSyncService() {
        super("EvernoteSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A sync is in progress
        if (syncing) return;
        SDLogger.setLogFile("MyMemoryLog.txt");
        Logger.setApplicationTag(TAG);
        // Let the user know a sync has started
        Intent sync = new Intent(this, MyMemoryMain.class);
        sync.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationHandler.setContext(this);
        NotificationHandler.setNotificationIcon(R.drawable.brain_icon);
        NotificationHandler.setAppName(getString(R.string.app_name));
        // The start and finish notifications both pass NOTIFY_SYNC_ID.
        NotificationHandler.addNotification(getString(R.string.syncStarted), getString(R.string.syncing), sync, ITodoConstants.NOTIFY_SYNC_ID, 0, true);
        // Get sync direction
        boolean oneWay = intent.getBooleanExtra(SYNC_ONE_WAY, false);
        // Application reference
        MyMemoryApp app = (MyMemoryApp) getApplication();
        // Get Evernote Reference
        EvernoteManager manager = app.getEvernoteManager();
        // When not authorized, nothing is synced and the start notification is replaced by one
        // that asks the user to sign in.
        if (!manager.isAuthorized()) {
            Logger.error("EvernoteSyncService: Evernote not authorized");
            NotificationHandler.addNotification(getString(R.string.sync), getString(R.string.everNoteError1), sync, ITodoConstants.NOTIFY_SYNC_ID, 0, true);
        } else {
            // Keep the CPU awake while syncing
            LockManager.setContext(this);
            LockManager.createWakeLock();
            // Access the database
            TodoDatabaseHelper dbHelper = new TodoDatabaseHelper(getApplication());
            List<TodoList> lists;
            String finished = getString(R.string.syncComplete);
            try {
                // All database work runs inside one transaction, ended in finally. An exception
                // from the database or from Evernote is logged and skips the remaining steps. The
                // wake lock release and finish notification below still run; it then tells of the
                // failure.
                dbHelper.startTransaction();
                lists = dbHelper.getLists();
                // Load all the Db Elements
                List<Notebook> evernoteNotebooks = manager.getNoteBooks();
                for (TodoList list : lists) {
                    List<Todo> todos = dbHelper.getTodos(list.getId());
                    list.setTodos(todos);
                }
                if (!oneWay) {
                    // From EverNote to Local DB
                    // This checks for the existence of the evernote ids
                    for (Notebook notebook : evernoteNotebooks) {
                        TodoList foundList = null;
                        boolean foundOne = false;
                        // Always trust the evernote id
                        for (TodoList list : lists) {
                            String todoNotebookId = list.getEverNoteId();
                            // A list with no Evernote id gives null here, and
                            // equalsIgnoreCase(null) is false, so only linked lists match.
                            if (notebook.getGuid().equalsIgnoreCase(todoNotebookId)) {
                                // We found it by evernote id
                                foundList = list;
                                foundOne = true;
                                break;
                            }
                        }
                        // Notebook not found by evernote id, assume its a new sync need to do matching by name
                        if (!foundOne) {
                            for (TodoList list : lists) {
                                if (notebook.getName().equals(list.getName())) {
                                    // The name matches and we don't have an id - we will put the id in
                                    if (list.getEverNoteId() == null) {
                                        list.setEverNoteId(notebook.getGuid());
                                        dbHelper.updateList(list, false);
                                        Logger.error(this, "Updating Evernote id for list " + list.getName());
                                        break;
                                    }
                                }
                            }
                        }
                        if (foundOne) {
                            // Check the name - if they differ we need to sync the local with the database
                            if (!notebook.getName().equals(foundList.getName())) {
                                // The newer side wins. If the notebook's service time is later,
                                // the local list is renamed. Otherwise, ties included, the
                                // notebook is renamed.
                                if (notebook.getServiceUpdated() > foundList.getLastUpdated()) {
                                    Logger.error(this, "Updating List name for " + foundList.getName() + " to " + notebook.getName());
                                    foundList.setName(notebook.getName());
                                    dbHelper.updateList(foundList, false);
                                } else {
                                    Logger.error(this, "Updating Notebook name for " + notebook.getName() + " to " + foundList.getName());
                                    notebook.setName(foundList.getName());
                                    manager.updateNotebook(notebook);
                                }
                            }
                            // Now lets go from Notebook and notes and sync to database
                            List<Note> notes = manager.getNotes(notebook);
                            List<Todo> todos = foundList.getTodos();
                            for (Note note : notes) {
                                for (Todo todo : todos) {
                                    // If we find notes with same name or by keys
                                    if (note.getGuid().equalsIgnoreCase(todo.getEverNoteNoteId()) ||
                                            note.getTitle().equalsIgnoreCase(todo.getName())) {
                                        // check the last updated date
                                        if (todo.getLastUpdated() > note.getUpdated()) {
                                            // The local note was saved last, need to push to Evernote
                                            Logger.error(this, "Updating Note contents for Notebook " + foundList.getName() + " and note " + todo.getName());
                                            manager.setNoteContent(todo.getNotes(), note);
                                            manager.updateNote(note);
                                        } else {
                                            if ((todo.getNotes() != null) && !todo.getNotes().equalsIgnoreCase(note.getContent())) {
                                                // They are different so overlay the local with the Evernote
                                                Logger.error(this, "Updating Todo contents for Notebook " + foundList.getName() + " and note " + todo.getName());
                                                todo.setNotes(manager.cleanupNotes(note.getContent()));
                                                dbHelper.updateTodo(todo);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Add any notebook that does not exist locally as a list
                    for (Notebook notebook : evernoteNotebooks) {
                        TodoList foundList = null;
                        boolean foundOne = false;
                        for (TodoList list : lists) {
                            if (notebook.getName().equals(list.getName())) {
                                // The local already exists, so don't re-add
                                foundOne = true;
                                foundList = list;
                                break;
                            }
                        }
                        if (!foundOne) {
                            Logger.error(this, "Adding List " + notebook.getName());
                            foundList = new TodoList();
                            foundList.setNotebook(notebook);
                            foundList.setName(notebook.getName());
                            // Sure we could batch but that seems a bit overkill to try and tie them together with the Evernote Id
                            foundList = dbHelper.addList(foundList, false, null);
                            lists.add(foundList);
                        }
                        List<Note> notes = manager.getNotes(notebook);
                        List<Todo> todos;
                        if (!foundOne) {
                            todos = new ArrayList<Todo>();
                        } else {
                            todos = dbHelper.getTodos(foundList.getId());
                        }
                        // Add or update the todos from the notes of this notebook
                        for (Note note : notes) {
                            Todo foundTodo = null;
                            foundOne = false;
                            for (Todo todo : todos) {
                                // If we find notes with same name or by keys
                                if (note.getGuid().equalsIgnoreCase(todo.getEverNoteNoteId()) ||
                                        note.getTitle().equalsIgnoreCase(todo.getName())) {
                                    foundOne = true;
                                    foundTodo = todo;
                                    break;
                                }
                            }
                            // If any property changed on the Todo we need to rewrite it
                            boolean todoNeedsSaving = false;
                            if (foundOne) {
                                // Name Changed
                                Todo todo = foundTodo;
                                if (!todo.getName().equalsIgnoreCase(note.getTitle())) {
                                    Logger.error(this, "Changing Todo name " + todo.getName() + " for List " + foundList.getName() + " to " + note.getTitle());
                                    todo.setName(note.getTitle());
                                    todoNeedsSaving = true;
                                }
                                // note contents
                                String notesStr = manager.cleanupNotes(note.getContent());
                                // The comparison ignores case and uses the cleaned-up note content;
                                // local notes that are null differ from any note text.
                                if (todo.getNotes() == null ? notesStr != null : !todo.getNotes().equalsIgnoreCase(notesStr)) {
                                    // They are different, if my last mod date is newer - push to the note
                                    if (todo.getLastUpdated() > note.getUpdated()) {
                                        Logger.error(this, "Changing Note contents for Notebook " + foundList.getName() + " and note " + todo.getName() + " to " + notesStr);
                                        manager.setNoteContent(todo.getNotes(), note);
                                        manager.updateNote(note);
                                    } else {
                                        // Changed at the service, take the service contents
                                        Logger.error(this, "Changing Todo Notes " + todo.getName() + " for List " + foundList.getName() + " to " + notesStr);
                                        todo.setNotes(notesStr);
                                    }
                                    todoNeedsSaving = true;
                                }

                            } else {
                                // This is a new item, need to save to db
                                foundTodo = new Todo();
                                foundTodo.setName(note.getTitle());
                                foundTodo.setNotes(manager.cleanupNotes(note.getContent()));
                                todoNeedsSaving = true;
                            }
                            if (todoNeedsSaving) {
                                Todo todo = foundTodo;
                                todo.setNote(note);
                                todo.setListId(foundList.getId());
                                todo.setEverNoteNoteBookId(foundList.getEverNoteId());
                                if (foundOne) {
                                    Logger.error(this, "Updating Todo for List " + foundList.getName() + " and todo " + todo.getName());
                                    dbHelper.updateTodo(todo);
                                } else {
                                    Logger.error(this, "Adding Todo for List " + foundList.getName() + " and todo " + todo.getName());
                                    todo = dbHelper.addTodo(todo, false, null);
                                    foundList.addTodos(todo);
                                }
                            }
                        }
                        foundList.setTodos(todos);
                    }
                }
                // Finally go through db list and check against evernote list if missing add it
                Notebook useNotebook = null;
                for (TodoList list : lists) {
                    boolean foundOne = false;
                    for (Notebook notebook : evernoteNotebooks) {
                        if (notebook.getName().equals(list.getName())) {
                            foundOne = true;
                            useNotebook = notebook;
                            break;
                        }
                    }
                    // If we have a local db where evernote has nothing
                    List<Note> notes;
                    if (foundOne) {
                        notes = manager.getNotes(useNotebook);
                    } else {
                        useNotebook = manager.createNoteBook(list.getName());
                        notes = new ArrayList<Note>();
                    }
                    // createNoteBook can return null, and the list is then skipped. useNotebook is
                    // reassigned on both branches, so no value from an earlier list carries over.
                    if (useNotebook != null) {
                        List<Todo> todos = list.getTodos();
                        for (Todo todo : todos) {
                            boolean noteMatched = false;
                            Note noteFound = null;
                            for (Note note : notes) {
                                // If we find notes with same name or by keys
                                if (note.getGuid().equalsIgnoreCase(todo.getEverNoteNoteId()) ||
                                        note.getTitle().equalsIgnoreCase(todo.getName())) {
                                    noteMatched = true;
                                    noteFound = note;
                                    break;
                                }
                            }
                            // A matched note is always overwritten with the local notes here,
                            // whatever the timestamps say.
                            if (noteMatched) {
                                // Found it so we just update the note in case something else has changed
                                Logger.error(this, "Updating Note for Notebook " + useNotebook.getName() + " and Note " + noteFound.getTitle());
                                manager.setNoteContent(todo.getNotes(), noteFound);
                                manager.updateNote(noteFound);
                            } else {
                                Logger.error(this, "Creating Note for Notebook " + useNotebook.getName() + " and Note " + todo.getName());
                                manager.createNote(useNotebook.getGuid(), todo.getName(), todo.getNotes());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(this, "Problems Syncing", e);
                finished = getString(R.string.syncFailed);
            } finally {
                dbHelper.endTransaction();
            }
            LockManager.releaseWakeLock();
            // Create Intent for Notification
            Intent cont = new Intent(this, MyMemoryMain.class);
            cont.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NotificationHandler.setContext(this);
            NotificationHandler.setNotificationIcon(R.drawable.brain_icon);
            NotificationHandler.setAppName(getString(R.string.app_name));
            NotificationHandler.addNotification(getString(R.string.syncFinished), finished, cont, ITodoConstants.NOTIFY_SYNC_ID, 0, true);
            syncing = false;
        }
    }
}
