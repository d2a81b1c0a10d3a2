package com.torveno.mymemory.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.torveno.activity.FlipperActivity;
import com.torveno.evernote.EvernoteManager;
import com.torveno.filebrowser.FileBrowserIntents;
import com.torveno.list.ViewWrapper;
import com.torveno.mymemory.MyMemoryApp;
import com.torveno.mymemory.R;
import com.torveno.mymemory.adapters.MemoryListAdapter;
import com.torveno.mymemory.adapters.SORT_ORDER;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.service.EvernoteSyncService;
import com.torveno.mymemory.todos.Categories;
import com.torveno.mymemory.todos.Category;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;
import com.torveno.util.AbstractAsync;
import com.torveno.util.ExceptionHandler;
import com.torveno.util.StringUtilities;
import com.torveno.util.Utils;
import com.torveno.util.log.Logger;
import com.torveno.util.xml.XMLException;
import com.torveno.util.xml.XMLNode;
import com.torveno.util.xml.XMLReader;
import com.torveno.util.xml.XMLWriter;
import com.torveno.views.DraggableGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own click listener and is handed to MemoryListAdapter in createView. onClick
 * expects the clicked view's tag to be that item's Integer position in the adapter.
 */
public class MyMemoryMain extends SherlockActivity implements ITodoConstants, View.OnClickListener
{
    /**
     * Computed once, when the class loads, from the external storage root. The trailing slash lets
     * exportMemories append a day-named folder directly, and the file picker in
     * startImportMemories also opens here.
     */
    public static String MEMORY_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/memories/";

    /**
     * Names export folders in MM-dd-yy form, so every export made on the same day goes into the
     * same folder.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy");
    private MemoryListAdapter listAdapter;
    /**
     * Gates the debug logging in deleteList and onClick.
     */
    private boolean debugging = false;
    /**
     * While false, onCreateOptionsMenu hides the delete-database, scheduled-items and
     * delete-schedules items. Their click listeners are still attached.
     */
    private boolean debugMenus = false;
    /**
     * Shared by import and export, which each show it while they work, then dismiss it and set it
     * back to null.
     */
    private ProgressDialog progressdialog;
    private boolean waitingForEverNoteResult = false;
    /**
     * Set by everNoteSignin just before authentication starts. onResume checks it when the user
     * comes back, finishes sign-in, and clears it so this happens only once.
     */
    private boolean waitingForEverNoteToStart = false;
    /**
     * Taken from the application in onCreate. onCreateOptionsMenu, sync and setupNotebooks call it
     * without a null check, so it has to be set before any of them run.
     */
    private EvernoteManager evernoteManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The log setup and the uncaught-exception handler are installed before super.onCreate, so
        // a crash during the rest of setup already goes through ExceptionHandler.
        MyMemoryApp.setLogInfo();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        super.onCreate(savedInstanceState);
        evernoteManager = ((MyMemoryApp) getApplication()).getEvernoteManager();
        setContentView(createView(this));
    }

    /**
     * Builds the adapter and binds it to the grid both as the data source and as the drag
     * listener. onStart's populateLists calls into listAdapter, so this must run first. Resources
     * come from this activity, not from the context argument.
     */
    public View createView(Activity context)
    {
        ViewGroup mainLayout = (ViewGroup) context.getLayoutInflater().inflate(R.layout.memory_gallery, null);
        listAdapter = new MemoryListAdapter(context, this);
        DraggableGridView listView = (DraggableGridView) mainLayout.findViewById(R.id.memory_list);
        listView.setAdapter(listAdapter);
        listView.setDragableListListener(listAdapter);
        Drawable drawable = getResources().getDrawable(R.drawable.resort_grabber);
        // The drag zone is the grabber drawable's intrinsic width plus 8 pixels. A 32-pixel
        // grabber gives a 40-pixel zone.
        listView.setDragableIconWidth(drawable.getIntrinsicWidth() + 8); // add some padding
        return mainLayout;
    }

    /**
     * Maps the menu position to an order: 0 updated, 1 inserted, 2 alphabetical, 3 manual. Any
     * other value leaves the adapter's order alone, but the current order is still saved.
     */
    private void sortList(int position)
    {
        switch (position)
        {
            case 0: listAdapter.setOrder(SORT_ORDER.DATE_UPDATED); break;
            case 1: listAdapter.setOrder(SORT_ORDER.DATE_INSERTED); break;
            case 2: listAdapter.setOrder(SORT_ORDER.ALPHA); break;
            case 3: listAdapter.setOrder(SORT_ORDER.SORT); break;
        }
        // The file name and key must match the ones read in populateLists.
        SharedPreferences preferences = getSharedPreferences(MYMEMORY_PREFS, MODE_PRIVATE);
        // Saves the enum constant's name, which populateLists turns back into an order with
        // valueOf. Renaming a SORT_ORDER constant would make a saved name fail to parse. commit
        // writes before it returns.
        preferences.edit().putString(MEMORY_LIST_SORT_ORDER_PREF, listAdapter.getOrder().name()).commit();
    }

    /**
     * With nothing checked, shows a centred toast and no dialog. Otherwise asks for confirmation,
     * with a checkbox whose state is remembered in preferences.
     */
    private void deleteList()
    {
        final List<Integer> checkedItems = listAdapter.getCheckedItems();
        if (checkedItems.size() == 0)
        {
            Toast toast = Toast.makeText(this, R.string.nothingSelected, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View deleteView = inflater.inflate(R.layout.delete_todo, null);
            final SharedPreferences sharedPreferences = getSharedPreferences(MYMEMORY_PREFS, MODE_PRIVATE);
            // The checkbox starts unchecked the first time, because the preference defaults to
            // false.
            final boolean delete_everNote_checkbox = sharedPreferences.getBoolean(DELETE_EVERNOTE_NOTEBOOK_CHECKBOX, false);
            final CheckBox deleteCheckbox = (CheckBox)deleteView.findViewById(R.id.delete);
            deleteCheckbox.setText(R.string.deleteEverNoteNoteBook);
            deleteCheckbox.setChecked(delete_everNote_checkbox);
            deleteCheckbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each click saves the checkbox state at once, so the choice is kept even if
                    // the user then cancels.
                    sharedPreferences.edit().putBoolean(DELETE_EVERNOTE_NOTEBOOK_CHECKBOX, deleteCheckbox.isChecked()).commit();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(deleteView)
                    .setTitle(R.string.deleteMemoryQuestion).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The selection is read again when the user confirms, rather than reusing the
                    // list captured before the dialog opened.
                    List<Integer> checkedItems = listAdapter.getCheckedItems();
                    if (debugging)
                        Logger.debug(this, "deleteList: " + checkedItems.size());
                    TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(MyMemoryMain.this);
                    // Each position is looked up in the adapter, and this loop does not change the
                    // adapter. It is reloaded only by populateLists after the loop.
                    for (Integer checkedItem : checkedItems)
                    {
                        if (debugging)
                            Logger.debug(this, "TodoListActivity: deleteTodos checkedItem " + checkedItem);
                        TodoList todoList = (TodoList)listAdapter.getItem(checkedItem);
                        if (debugging)
                            Logger.debug(this,
                                    "Todo " + todoList.getName() + " has id " + todoList.getId());
                        // Passes the checkbox state as read at confirm time, which is the state
                        // the user last saw.
                        todoDatabaseHelper.deleteList(todoList, deleteCheckbox.isChecked());
                    }
                    // Reloads from the database, so the deleted lists disappear from the grid.
                    populateLists();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            }).show();
        }
    }

    private void addCategories()
    {
        Intent intent = new Intent(this, CategoryActivity.class);
        // CATEGORY_ACTIVITY_INDEX has no case in onActivityResult, so returning from categories only resets
        // the title.
        startActivityForResult(intent, CATEGORY_ACTIVITY_INDEX);
    }

    /**
     * Runs each time the activity becomes visible, including on return from an opened list, so
     * changes made there show in the grid.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        setTitle();
        populateLists();
    }

    private void setTitle()
    {
        setTitle(R.string.lists);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // True only when the user is coming back from the authentication started by
        // everNoteSignin. An ordinary resume only resets the title.
        if (waitingForEverNoteToStart)
        {
            if (evernoteManager != null)
                evernoteManager.finishAuth();
           waitingForEverNoteResult = true;
            waitingForEverNoteToStart = false;
            // Notebooks and notes are fetched from Evernote off the UI thread.
            new AbstractAsync()
            {
                @Override
                protected void doBackground()
                {
                    setupNotebooks();
                }
            }.execute();
        }
        setTitle();
    }
    /**
     * Signed out, only shows an error toast. Signed in, shows a notice and leaves the sync itself
     * to EvernoteSyncService.
     */
    private void sync()
    {
        if (!evernoteManager.isAuthorized())
        {
            Toast.makeText(this, R.string.everNoteError1, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, R.string.syncing, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, EvernoteSyncService.class);
            startService(intent);
        }
    }
    /**
     * Two passes keep lists and notebooks paired. First, every list with no Evernote id gets a
     * notebook of the same name. Then every notebook whose name matches no list is imported as a
     * new list, together with its notes. Matching is by exact, case-sensitive name, not by id.
     * Lists from the first pass already share their notebook's name, so the second pass never
     * imports them again. Runs off the UI thread: it works on a copy of the shown lists and hands
     * the result to the adapter on the UI thread.
     */
    private void setupNotebooks()
    {
        // When not signed in this does nothing, and the adapter is left untouched.
        if (evernoteManager.isAuthorized())
        {
            // Copied so the background thread adds imported lists to its own list, not to the
            // adapter's. The adapter gets the result only through runOnUiThread below.
            final List<TodoList> todoLists = new ArrayList<TodoList>(listAdapter.getLists());
            TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(this);
            for (TodoList todoList : todoLists)
            {
                // A list with no Evernote id is one not yet paired. It gets a notebook created
                // under its name and is saved again with that notebook.
                if (todoList.getEverNoteId() == null)
                {
                    //add notebook
                    Notebook noteBook = evernoteManager.createNoteBook(todoList.getName());
                    todoList.setNotebook(noteBook);
                    todoDatabaseHelper.updateList(todoList, false);
                }
            }
            // reload
            List<Notebook> noteBooks = evernoteManager.getNoteBooks();
            // If no notebooks come back, the import pass is skipped, but the adapter still gets
            // the lists from the first pass.
            if (noteBooks != null) for (Notebook noteBook : noteBooks) // process notebooks, find new, add
            {
                boolean notebookFound = false;
                // A linear, case-sensitive scan. With lists Home and Work and notebooks Home, work
                // and Trips, the notebooks work and Trips each become a new list.
                for (TodoList todoList : todoLists)
                {
                    if (noteBook.getName().equals(todoList.getName()))
                    {
                        notebookFound = true;
                        break;
                    }
                }
                if (!notebookFound)
                {
                    // add to db
                    Logger.debug(this, noteBook.getGuid() + noteBook.getName());
                    TodoList todoList = new TodoList();
                    todoList.setNotebook(noteBook);
                    todoList.setName(noteBook.getName());
                    todoList = todoDatabaseHelper.addList(todoList, false, null);
                    // Adding it to the copy means a later notebook with the same name finds it and
                    // is skipped, so duplicate notebook names import only once.
                    todoLists.add(todoList);
                    // populate database with notes
                    List<Note> notes = evernoteManager.getNotes(noteBook);
                    List<Todo> todos = new ArrayList<Todo>();
                    for (Note note : notes)
                    {
                        Todo todo = new Todo();
                        todo.setNote(note);
                        todo.setListId(todoList.getId());
                        todo.setEverNoteNoteBookId(todoList.getEverNoteId());
                        todo.setName(note.getTitle());
                        // The note body is stored as it comes back from cleanupNotes, not as raw
                        // note content.
                        todo.setNotes(evernoteManager.cleanupNotes(note.getContent()));
                        todo = todoDatabaseHelper.addTodo(todo, false, null);
                        todos.add(todo);
                    }
                    todoList.setTodos(todos);
                }
            }
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listAdapter.setLists(todoLists);
                }
            });
        }
    }
    /**
     * Only defers to the superclass. The new intent is not passed to setIntent, so getIntent keeps
     * returning the one that started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**
     * Lists are loaded in doBackground and handed to the adapter on the UI thread. The saved sort
     * order is applied after the lists are set, so the first display already uses it.
     */
    private void populateLists()
    {
        new AbstractAsync()
        {
            @Override
            protected void doBackground()
            {
                TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(MyMemoryMain.this);
                // A new helper is made on each reload, on the background thread.
                final List<TodoList> lists = todoDatabaseHelper.getLists();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listAdapter.setLists(lists);
                        // get order
                        String sortOrder = getSharedPreferences(MYMEMORY_PREFS, MODE_PRIVATE).getString(MEMORY_LIST_SORT_ORDER_PREF, null);
                        if (sortOrder != null)
                        {
                            // valueOf throws on a name that matches no SORT_ORDER constant.
                            listAdapter.setOrder(SORT_ORDER.valueOf(sortOrder));
                        }
                    }
                });
            }
        }.execute();

    }
    /**
     * Asks for a list name, plus a remembered checkbox labelled as adding an Evernote notebook.
     * The list is stored and shown only when Save is pressed with a non-empty name.
     */
    private void addList()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View addView = inflater.inflate(R.layout.add_list, null);
        final CheckBox addCheckbox = (CheckBox)addView.findViewById(R.id.add);
        addCheckbox.setText(R.string.addEverNoteNotebook);
        final SharedPreferences sharedPreferences = getSharedPreferences(MYMEMORY_PREFS, MODE_PRIVATE);
        final boolean add_everNote_checkbox = sharedPreferences.getBoolean(ADD_EVERNOTE_NOTEBOOK_CHECKBOX, false);
        addCheckbox.setChecked(add_everNote_checkbox);
        addCheckbox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sharedPreferences.edit().putBoolean(ADD_EVERNOTE_NOTEBOOK_CHECKBOX, addCheckbox.isChecked()).commit();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.add_list).setView(addView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        EditText listname = (EditText)addView.findViewById(R.id.listname);
                        String name = listname.getText().toString();
                        // The length check runs before trimming, so a name of only spaces passes
                        // and is stored as an empty name.
                        if (name != null && name.length() > 0)
                        {
                            TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(MyMemoryMain.this);
                            TodoList todoList = new TodoList();
                            todoList.setName(name.trim());
                            // The finished callback hands over the stored list carrying its new
                            // id. Because it may arrive off the UI thread, the adapter update is
                            // posted with runOnUiThread.
                            todoDatabaseHelper.addList(todoList, addCheckbox.isChecked(), new TodoDatabaseHelper.TodoListFinished()
                            {
                                @Override
                                public void finished(final TodoList todoList)
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // update UI with new id
                                            listAdapter.updateTodoList(todoList);
                                        }
                                    });
                                }
                            });
                            // The list is shown as soon as addList returns, without waiting for
                            // the callback. The callback then updates this entry with its id.
                            listAdapter.addTodoList(todoList);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        // Focus and the keyboard go to the name field once the dialog is showing, when its views
        // are attached.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                EditText listname = (EditText)addView.findViewById(R.id.listname);
                FlipperActivity.showKeyboard(MyMemoryMain.this, listname);
            }
        });
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Every listener below returns false, so the menu item is not marked as consumed and the
        // activity's normal menu handling still runs after it.
        getSupportMenuInflater().inflate(R.menu.memory_list_menu, menu);
        MenuItem item = menu.findItem(R.id.addMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                addList();
                return false;
            }
        });
        item = menu.findItem(R.id.deleteMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                deleteList();
                return false;
            }
        });
        item = menu.findItem(R.id.sortUpdatedMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                sortList(0);
                return false;
            }
        });
        item = menu.findItem(R.id.sortInsertedMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                sortList(1);
                return false;
            }
        });
        item = menu.findItem(R.id.sortNameMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                sortList(2);
                return false;
            }
        });
        item = menu.findItem(R.id.sortOrderedMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                sortList(3);
                return false;
            }
        });
        item = menu.findItem(R.id.categoryMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                addCategories();
                return false;
            }
        });
        item = menu.findItem(R.id.syncMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                sync();
                return false;
            }
        });
        item = menu.findItem(R.id.deleteDatabaseMenu);
        if (!debugMenus)
            item.setVisible(false);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // After the database is dropped, the adapter is emptied directly rather than
                // reloaded.
                new AlertDialog.Builder(MyMemoryMain.this).setTitle(R.string.deleteDatabase)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(MyMemoryMain.this);
                                todoDatabaseHelper.dropDatabase();
                                listAdapter.removeAll();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).show();
                return false;
            }
        });
        item = menu.findItem(R.id.exportMemoriesMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                new AlertDialog.Builder(MyMemoryMain.this).setTitle(R.string.exportMemories)
                        .setPositiveButton(R.string.exportString, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // This click already runs on the UI thread, and runOnUiThread then
                                // runs the export at once, so the whole export runs on the UI
                                // thread.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        exportMemories();
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).show();
                return false;
            }
        });
        item = menu.findItem(R.id.importMemoriesMenu);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                new AlertDialog.Builder(MyMemoryMain.this).setTitle(R.string.importMemories)
                        .setPositiveButton(R.string.importString, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                startImportMemories();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).show();
                return false;
            }
        });
        item = menu.findItem(R.id.scheduledItemsMenu);
        if (!debugMenus)
            item.setVisible(false);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                Intent intent = new Intent(MyMemoryMain.this, ScheduledItems.class);
                startActivity(intent);
                return false;
            }
        });
        item = menu.findItem(R.id.deleteScheduleMenu);
        if (!debugMenus)
            item.setVisible(false);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                new AlertDialog.Builder(MyMemoryMain.this)
                        .setTitle(R.string.deleteSchedules)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(MyMemoryMain.this);
                                todoDatabaseHelper.deleteAllSchedules();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        }).show();
                return false;
            }
        });
        item = menu.findItem(R.id.everNoteSignoutMenu);
        // The item reads as sign-out while signed in and sign-in otherwise. onPrepareOptionsMenu
        // sets it again before each showing, so the label follows changes in sign-in state.
        if (evernoteManager.isAuthorized())
            item.setTitle(R.string.everNoteSignout);
        else
            item.setTitle(R.string.everNoteSignin);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                everNoteSignin();
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.everNoteSignoutMenu);
        if (evernoteManager.isAuthorized())
            item.setTitle(R.string.everNoteSignout);
        else
            item.setTitle(R.string.everNoteSignin);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts as a toggle. The flag is set before startAuth, so the onResume that follows
     * authentication knows to finish it.
     */
    private void everNoteSignin()
    {
        if (!evernoteManager.isAuthorized())
        {
            waitingForEverNoteToStart = true;
            evernoteManager.startAuth();
        }
        else
        {
            evernoteManager.logout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Only successful results are handled. FILE_BROWSER_RESULT is the directory picked
        // for import.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case FILE_BROWSER_RESULT:
                {
                    // Already on the UI thread here, so the import runs at once. The path of the
                    // returned data is taken as the chosen folder.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String FilePath = data.getData().getPath();
                            importMemories(new File(FilePath));
                        }
                    });
                }
                break;
            }
        }
        // Runs for every result, successful or not, and for every request code.
        setTitle();
    }

    /**
     * Opens a folder picker starting in MEMORY_PATH. The chosen folder comes back to
     * onActivityResult under FILE_BROWSER_RESULT.
     */
    private void startImportMemories()
    {
        // create the Intent
        Intent intent = new Intent(FileBrowserIntents.ACTION_PICK_DIRECTORY);

        // put extras into the intent
        intent.putExtra(FileBrowserIntents.EXTRA_INITIAL_DIRECTORY, MEMORY_PATH);

        // start the activity for result
        startActivityForResult(intent, FILE_BROWSER_RESULT);
    }

    private void importMemories(File dir)
    {
        if (!dir.exists())
        {
            Toast toast = Toast.makeText(this, R.string.memory_import_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else
        {
            progressdialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.processingMemory), true);
            XMLReader memoryFile = new XMLReader(new File(dir, "memories.xml"));
            try
            {
                XMLNode root = memoryFile.buildXMLNode();
                // An unreadable root ends the import early. The dialog is dismissed here because
                // the dismiss at the end of the method is not reached.
                if (root == null)
                {
                    progressdialog.dismiss();
                    progressdialog = null;
                    Toast toast = Toast.makeText(this, R.string.memory_import_error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // The imported lists are shown after the lists already there.
                List<TodoList> todoLists = new ArrayList<TodoList>(listAdapter.getLists());
                TodoDatabaseHelper helper = new TodoDatabaseHelper(this);
                for (XMLNode memoriesNode : root.getChildNodes("memories"))
                {
                    for (XMLNode memoryNode : memoriesNode.getChildNodes("list"))
                    {
                        // start creating list
                        TodoList todoList = new TodoList();
                        todoList.setName(StringUtilities.decode(memoryNode.getAttributeValue("name")).trim());
                        todoLists.add(todoList);
                        todoList = helper.addList(todoList, true, null);
                        // look for todos, add
                        for (XMLNode todoNode : memoryNode.getChildNodes("todo"))
                        {
                            Todo todo = new Todo();
                            String name = StringUtilities.decode(todoNode.getAttributeValue("name"));
                            // Name and notes are trimmed only when the decoded value is non-null.
                            if (name != null)
                                name = name.trim();
                            todo.setName(name);
                            todo.setListId(todoList.getId());
                            String notes = StringUtilities.decode(todoNode.getAttributeValue("notes"));
                            if (notes != null)
                                notes = notes.trim();
                            todo.setNotes(notes);
                            String categoryString = todoNode.getAttributeValue("category");
                            if (categoryString != null && categoryString.length() > 0)
                            {
                                categoryString = StringUtilities.decode(categoryString);
                                // getCategoryId answers 0 for a name that matches no category.
                                long categoryId = Categories.getCategoryId(categoryString);
                                if (categoryId == 0 &&
                                    !categoryString.equalsIgnoreCase("None"))
                                {
                                    Category category = new Category(categoryString);
                                    category = helper.addCategory(category);
                                    categoryId = category.getId();
                                    Categories.addCategory(category);
                                }
                                todo.setCategoryId(categoryId);
                            }
                            todo.setDueDate(StringUtilities.decode(todoNode.getAttributeValue("dueDate")));
                            todo.setStatus(StringUtilities.decode(todoNode.getAttributeValue("status")));
                            todo.setCompleted("true".equals(todoNode.getAttributeValue("completed")));
                            todo.setPriority(StringUtilities.decode(todoNode.getAttributeValue("priority")));
                            todo.setEverNoteNoteBookId(StringUtilities.decode(todoNode.getAttributeValue("evernote_notebook_id")));
                            todo.setEverNoteNoteId(StringUtilities.decode(todoNode.getAttributeValue("evernote_note_id")));

                            XMLNode scheduleNode = todoNode.getFirstChildNode("schedule");
                            if (scheduleNode != null)
                            {
                                Schedule schedule = new Schedule();
                                schedule.readXML(scheduleNode);
                                todo.setSchedule(schedule);
                            }
                            helper.addTodo(todo, true, null);
                        }
                    }
                }
                listAdapter.setLists(todoLists);
                // Reloaded after the import, as in deleteList: AbstractAsync runs its tasks in
                // order, so this hand-off comes after that of a reload started before the import.
                populateLists();
            }
            catch (XMLException e)
            {
                Logger.error(e);
                Toast toast = Toast.makeText(this, R.string.memory_import_error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            // On both success and XMLException the dialog is dismissed and the field cleared, so
            // the next import or export starts from null.
            progressdialog.dismiss();
            progressdialog = null;
        }
    }

    private void exportMemories()
    {
        String exportDirectory = MEMORY_PATH + dateFormat.format(new Date());

        // If the folder path cannot be ensured, a toast is shown and nothing is written.
        if (!Utils.ensurePathExists(exportDirectory))
        {
            Toast toast = Toast.makeText(this, R.string.memory_export_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else
        {
            File directory = new File(exportDirectory);
            // Checks the folder a second time and creates it if it is missing. If that fails, the
            // else branch shows the same export error.
            if (directory.exists() || directory.mkdir())
            {
                progressdialog = ProgressDialog.show(MyMemoryMain.this, getString(R.string.loading),
                        getString(R.string.processingMemory), true);
                TodoDatabaseHelper helper = new TodoDatabaseHelper(this);
                // generate xml file
                try
                {
                    XMLWriter memoryFile = new XMLWriter(new File(directory, "memories.xml"));
                    XMLNode memoriesNode = new XMLNode("memories");
                    memoryFile.addXMLNode(memoriesNode);
                    // The reads happen inside a transaction, and the finally block ends it whether
                    // writing succeeds or throws.
                    helper.startTransaction();
                    for (TodoList memory : helper.getLists())
                    {
                        XMLNode listNode = new XMLNode("list");
                        listNode.addAttribute("name", StringUtilities.encode(memory.getName()));
                        memoriesNode.addChildNode(listNode);

                        for (Todo todo : helper.getTodos(memory.getId()))
                        {
                            XMLNode todoNode = new XMLNode("todo");
                            todoNode.addAttribute("name", StringUtilities.encode(todo.getName()));
                            todoNode.addAttribute("notes", StringUtilities.encode(todo.getNotes()));
                            todoNode.addAttribute("completed", todo.isCompleted() ? "true" : "false");
                            // Get category name for ID
                            Category category = Categories.getCategory(todo.getCategoryId());
                            if (category != null)
                                todoNode.addAttribute("category", StringUtilities.encode(category.getName()));
                            todoNode.addAttribute("dueDate", StringUtilities.encode(todo.getDueDate()));
                            // Status and priority are written by enum name, and import passes the
                            // decoded strings back to setStatus and setPriority.
                            todoNode.addAttribute("status", StringUtilities.encode(todo.getStatus().name()));
                            todoNode.addAttribute("priority", StringUtilities.encode(todo.getPriority().name()));
                            todoNode.addAttribute("evernote_notebook_id", StringUtilities.encode(todo.getEverNoteNoteBookId()));
                            todoNode.addAttribute("evernote_note_id", StringUtilities.encode(todo.getEverNoteNoteId()));
                            Schedule schedule = todo.getSchedule();
                            if (schedule == null && todo.getScheduleId() >= 0)
                            {
                                schedule = helper.getSchedule(todo.getScheduleId());
                            }
                            if (schedule != null)
                                schedule.writeXML(todoNode);
                            listNode.addChildNode(todoNode);
                        }
                    }
                    // The file is written only after the whole tree is built, so an exception
                    // while reading means writeNodes is never called.
                    memoryFile.writeNodes();
                }
                catch (Exception e)
                {
                    Logger.error(this, "Problems exporting", e);
                    Toast toast = Toast.makeText(this, R.string.memory_export_error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                finally
                {
                    helper.endTransaction();
                }

                progressdialog.dismiss();
                progressdialog = null;
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.memory_export_error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (debugging)
            Logger.debug(this, "MemoryListActivity: onClick view " + view.getClass().toString());
        // A view without an Integer tag is logged and ignored.
        Object tag = view.getTag();
        if (tag != null && tag instanceof Integer)
        {
            int position = (Integer) tag;
            // The wrapper check only guards against a stale position. The list opened below is the
            // one getItem returns for that position.
            ViewWrapper wrapper = listAdapter.getViewWrapper(position);
            if (wrapper == null)
            {
                Logger.error("Wrapper is null for view " + view.getClass().toString());
                return;
            }

            Bundle params = new Bundle();
            TodoList todoList = (TodoList) listAdapter.getItem(position);
            params.putLong(ID_EXTRA, todoList.getId());
            params.putParcelable(TODO_LIST_EXTRA, todoList);
            Intent intent = new Intent(this, TodoListFragmentActivity.class);
            intent.putExtras(params);
            startActivity(intent);
        }
        else
        {
            Logger.error("Tag is null for view " + view.getClass().toString());
        }
    }
}
