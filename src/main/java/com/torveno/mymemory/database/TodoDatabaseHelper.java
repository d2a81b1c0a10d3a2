package com.torveno.mymemory.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.torveno.evernote.EvernoteManager;
import com.torveno.mymemory.MyMemoryApp;
import com.torveno.mymemory.todos.Category;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Scheduler;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;
import com.torveno.sql.BaseDatabaseHelper;
import com.torveno.sql.Table;
import com.torveno.util.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodoDatabaseHelper extends BaseDatabaseHelper {
    private static final String DATABASE = "todos.db";
    protected static final int version = 2;

    private TodoListTable listTable;
    private CategoryTable categoryTable;
    private TodoTable todoTable;
    private ScheduleTable scheduleTable;
    /**
     * Taken from the application object, so the context's application must be a MyMemoryApp or the
     * cast in the constructor fails.
     */
    private EvernoteManager evernoteManager;

    /**
     * Used only by addList, and only when addEverNote is true: it is called from the task after
     * the notebook has been created and stored on the list.
     */
    public interface TodoListFinished {
        public void finished(TodoList todoList);
    }

    public interface TodoFinished {
        public void finished(Todo todo);
    }

    public TodoDatabaseHelper(Context context) {
        super(context, DATABASE, TodoListTable.TABLE_NAME, version);
        evernoteManager = ((MyMemoryApp)context.getApplicationContext()).getEvernoteManager();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        sqLiteDatabase = db;
        createLocalDB();
        if (oldVersion != newVersion) {
            // The tables are switched to the old version's columns, so the reads below ask only
            // for columns the old schema has.
            localDatabase.setupVersion(oldVersion);
            // Read old data
            List<TodoList> lists = getLists();
            for (TodoList list : lists) {
                List<Todo> todos = getTodos(list.getId());
                list.setTodos(todos);
                for (Todo todo : todos) {
                    if (todo.getScheduleId() > 0) {
                        Schedule schedule = getSchedule(todo.getScheduleId());
                        if (schedule != null) {
                            todo.setSchedule(schedule);
                        }
                    }
                }
            }

            // Categories are read before dropDatabase, which would otherwise erase them.
            List<Category> categories = getCategories();
            dropDatabase();
            // Re-setup database and create with latest information
            localDatabase.setupVersion(newVersion);
            localDatabase.createDatabase();

            // Re-add old data. The rows get new ids, so each todo is pointed at the new ids of its
            // list and category.
            Map<Long, Long> categoryIds = new HashMap<Long, Long>();
            for (Category category : categories) {
                long oldId = category.getId();
                // Maps each old id to the id the re-insert returns. For example, category 5
                // re-added as row 1 gives {5 -> 1}.
                categoryIds.put(oldId, addCategory(category).getId());
            }
            for (TodoList list : lists) {
                // A list keeps its stored Evernote id, so no notebook is created for it.
                addList(list, false, null);
                List<Todo> todos = list.getTodos();
                for (Todo todo : todos) {
                    todo.setListId(list.getId());
                    if (categoryIds.containsKey(todo.getCategoryId())) {
                        todo.setCategoryId(categoryIds.get(todo.getCategoryId()));
                    }
                    // addTodo stores the todo's schedule too; the todo keeps its stored note id
                    addTodo(todo, false, null);
                }
            }
        }
    }

    @Override
    protected void createLocalDB() {
        // Must run before any table method is used, since the four table fields are only assigned
        // here.
        localDatabase = new TodoDatabase(sqLiteDatabase);
        listTable = (TodoListTable)localDatabase.getTable(TodoListTable.TABLE_NAME);
        categoryTable = (CategoryTable)localDatabase.getTable(CategoryTable.TABLE_NAME);
        todoTable = (TodoTable)localDatabase.getTable(TodoTable.TABLE_NAME);
        scheduleTable = (ScheduleTable)localDatabase.getTable(ScheduleTable.TABLE_NAME);
    }

    public TodoList addList(final TodoList todoList, boolean addEverNote, final TodoListFinished todoListFinished) {
        mLock.lock();
        try {
            startTransaction();
            todoList.setLastUpdated(System.currentTimeMillis());
            if (addEverNote) {
                executeTask(new Runnable() {
                    @Override
                    public void run() {
                        Notebook noteBook = evernoteManager.createNoteBook(todoList.getName());
                        todoList.setNotebook(noteBook);
                        updateList(todoList, false);
                        if (todoListFinished != null) {
                            todoListFinished.finished(todoList);
                        }
                    }
                });
            }
            // The returned row id is stored on the same object that is returned; onUpgrade reads
            // it from there.
            long id = listTable.insertEntry(localDatabase, todoList, listTable.getMapper());
            todoList.setId(id);
        } finally {
            endTransaction();
            mLock.unlock();
        }
        return todoList;
    }

    public void deleteList(final TodoList todoList, boolean deleteEvernote) {
        mLock.lock();
        try {
            startTransaction();
            listTable.deleteEntry(localDatabase, new Long(todoList.getId()));
            // The list's todos go with it, each with its schedule and alarm
            List<Todo> todos = getTodos(todoList.getId());
            fillTodoSchedules(todos);
            for (Todo todo : todos) {
                deleteTodo(todo, false);
            }
            if (deleteEvernote) {
                executeTask(new Runnable() {
                    @Override
                    public void run() {
                        if (!evernoteManager.deleteNotebook(todoList.getNotebook())) {
                            Logger.error(this, "Problems deleting note for notebook " + todoList.getName());
                        }
                    }
                });
            }
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public void deleteListWhere(String whereClause, String [] whereArgs) {
        mLock.lock();
        try {
            startTransaction();
            listTable.deleteEntryWhere(localDatabase, whereClause, whereArgs);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    /**
     * Stamps lastUpdated and rewrites the row by its id. With updateEvernote, a task also pushes
     * the list's notebook to Evernote.
     */
    public TodoList updateList(final TodoList todoList, boolean updateEvernote) {
        mLock.lock();
        try {
            startTransaction();
            todoList.setLastUpdated(System.currentTimeMillis());
            if (updateEvernote) {
                executeTask(new Runnable() {
                    @Override
                    public void run() {
                        evernoteManager.updateNotebook(todoList.getNotebook());
                    }
                });
            }
            listTable.updateEntry(localDatabase, todoList, todoList.getId(), listTable.getMapper());
        } finally {
            endTransaction();
            mLock.unlock();
        }
        return todoList;
    }

    /**
     * Returns the row count from the table; finally still ends the transaction and unlocks after
     * the return value is computed.
     */
    public int updateListWhere(ContentValues cv, String whereClause, String [] whereArgs) {
        mLock.lock();
        try {
            startTransaction();
            return listTable.updateEntryWhere(localDatabase, cv, whereClause, whereArgs);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public TodoList getList(long listId) {
        mLock.lock();
        try {
            startTransaction();
            return listTable.getEntry(localDatabase, Long.valueOf(listId), new TodoList(), listTable.getMapper());
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public List<TodoList> getLists() {
        mLock.lock();
        try {
            startTransaction();
            return listTable.getAllEntries(localDatabase, TodoList.class, listTable.getMapper());
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public List<Todo> getTodos(long listId) {
        mLock.lock();
        try {
            startTransaction();
            return todoTable.getAllEntries(localDatabase, listId);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public void fillTodoSchedules(List<Todo> todos) {
        mLock.lock();
        try {
            startTransaction();
            for (Todo todo : todos) {
                if (todo.getScheduleId() >= 0) {
                    Schedule schedule = getSchedule(todo.getScheduleId());
                    if (schedule != null) {
                        todo.setSchedule(schedule);
                    }
                }
            }
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public List<Todo> getScheduledTodos() {
        mLock.lock();
        try {
            startTransaction();
            return todoTable.getScheduledTodos(localDatabase);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public Todo getTodo(long todoId) {
        mLock.lock();
        try {
            startTransaction();
            return todoTable.getEntry(localDatabase, new Long(todoId), new Todo(), todoTable.getMapper());
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public Todo updateTodo(final Todo todo) {
        mLock.lock();
        try {
            startTransaction();
            todo.setLastUpdated(System.currentTimeMillis());
            todoTable.updateEntry(localDatabase, todo, todo.getId(), todoTable.getMapper());
            executeTask(new Runnable() {
                @Override
                public void run() {
                    // The note is fetched by its id and given the todo's name and notes.
                    Note note = todo.getEverNoteNoteId() == null ? null : evernoteManager.getNote(todo.getEverNoteNoteId());
                    if (note != null) {
                        note.setTitle(todo.getName());
                        evernoteManager.setNoteContent(todo.getNotes(), note);
                        evernoteManager.updateNote(note);
                    }
                }
            });
            updateTodoList(todo.getListId());

        } finally {
            endTransaction();
            mLock.unlock();
        }
        return todo;
    }

    public Todo moveTodo(final Todo todo) {
        mLock.lock();
        try {
            startTransaction();
            final String deleteEverNoteNoteId = todo.getEverNoteNoteId();
            TodoList list = getList(todo.getListId());
            final String newNotebookId = list.getEverNoteId();
            todo.setLastUpdated(System.currentTimeMillis());
            todoTable.updateEntry(localDatabase, todo, todo.getId(), todoTable.getMapper());

            executeTask(new Runnable() {
                @Override
                public void run() {
                    evernoteManager.deleteNote(deleteEverNoteNoteId);
                    Note note = evernoteManager.createNote(newNotebookId, todo.getName(),
                            todo.getNotes());
                    todo.setNote(note);
                    updateTodo(todo);

                }
            });
        } finally {
            endTransaction();
            mLock.unlock();
        }
        return todo;
    }

    public int updateTodoWhere(ContentValues cv, String whereClause, String [] whereArgs) {
        mLock.lock();
        try {
            startTransaction();
            return todoTable.updateEntryWhere(localDatabase, cv, whereClause, whereArgs);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public Todo addTodo(final Todo todo, boolean addEverNote, final TodoFinished todoFinished) {
        mLock.lock();
        try {
            startTransaction();
            todo.setLastUpdated(System.currentTimeMillis());
            long id = todoTable.insertEntry(localDatabase, todo, todoTable.getMapper());
            todo.setId(id);
            if (todo.getSchedule() != null) {
                Schedule schedule = todo.getSchedule();
                schedule.setTodoId(todo.getId());
                todo.setScheduleId(addSchedule(schedule).getId());
                // A second write is needed because the row was inserted before the schedule id
                // existed. updateTodo also queues its Evernote note update and refreshes the list.
                updateTodo(todo);
            }
            updateTodoList(todo.getListId());
            if (addEverNote) {
                executeTask(new Runnable() {
                    @Override
                    public void run() {
                        Note note = evernoteManager.createNote(todo.getEverNoteNoteBookId(), todo.getName(),
                                    todo.getNotes());
                        todo.setNote(note);
                        updateTodo(todo);
                        if (todoFinished != null) {
                            todoFinished.finished(todo);
                        }
                    }
                });
            }
            else {
                if (todoFinished != null) {
                    todoFinished.finished(todo);
                }
            }
        } finally {
            endTransaction();
            mLock.unlock();
        }
        return todo;
    }

    /**
     * Has no lock of its own and is called from inside locked methods; getList and updateList take
     * the lock again. A missing list is only logged.
     */
    private void updateTodoList(long listId) {
        TodoList todoList = getList(listId);
        if (todoList != null) {
            todoList.setLastUpdated(System.currentTimeMillis());
            updateList(todoList, false);
        }
        else {
            Logger.error("updateTodoList: todoList is null");
        }
    }

    public void deleteTodo(final Todo todo, boolean deleteEvernote) {
        if (todo == null) {
            Logger.error("deleteTodo: Todo is null");
            return;
        }
        mLock.lock();
        try {
            startTransaction();
            todoTable.deleteEntry(localDatabase, todo.getId());
            if (todo.getScheduleId() != -1) {
                if (todo.getSchedule() != null) {
                    // An attached schedule with id -1 is replaced by the stored one, so
                    // cancelSchedule gets the stored values.
                    if (todo.getSchedule().getId() == -1) {
                        todo.setSchedule(getSchedule(todo.getScheduleId()));
                    }
                    Scheduler.cancelSchedule(context, todo.getSchedule());
                    scheduleTable.deleteEntry(localDatabase, todo.getScheduleId());
                }
            }
            if (deleteEvernote) {
                executeTask(new Runnable() {
                    @Override
                    public void run() {
                        if (!evernoteManager.deleteNote(todo.getEverNoteNoteId())) {
                            Logger.error(this, "Problems deleting note for note " + todo.getName());
                        }
                    }
                });
            }
            // Runs even when deleteList calls this after removing the list row.
            updateTodoList(todo.getListId());
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public void deleteTodoWhere(String whereClause, String [] whereArgs) {
        mLock.lock();
        try {
            startTransaction();
            todoTable.deleteEntryWhere(localDatabase, whereClause, whereArgs);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public List<Category> getCategories() {
        mLock.lock();
        try {
            startTransaction();
            return categoryTable.getAllEntries(localDatabase, Category.class);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    /**
     * Returns whatever the table's insert returns; onUpgrade reads the new category id from it.
     */
    public Category addCategory(Category category) {
        mLock.lock();
        try {
            startTransaction();
            return categoryTable.insertEntry(localDatabase, category);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public void deleteCategory(Category category) {
        mLock.lock();
        try {
            startTransaction();
            categoryTable.deleteCategory(localDatabase, category);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public void deleteCategoryWhere(String whereClause, String [] whereArgs) {
        mLock.lock();
        try {
            startTransaction();
            categoryTable.deleteEntryWhere(localDatabase, whereClause, whereArgs);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public Category updateCategory(Category category) {
        mLock.lock();
        try {
            startTransaction();
            return categoryTable.updateEntry(localDatabase, category, Long.valueOf(category.getId()));
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public int updateCategoryWhere(ContentValues cv, String whereClause, String [] whereArgs) {
        mLock.lock();
        try {
            startTransaction();
            return categoryTable.updateEntryWhere(localDatabase, cv, whereClause, whereArgs);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public List<Schedule> getSchedules() {
        mLock.lock();
        try {
            startTransaction();
            return scheduleTable.getAllEntries(localDatabase, Schedule.class, scheduleTable.getMapper());
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    /**
     * Writes the new row id into the given schedule and returns that same object.
     */
    public Schedule addSchedule(Schedule schedule) {
        mLock.lock();
        try {
            startTransaction();
            long id = scheduleTable.insertEntry(localDatabase, schedule, scheduleTable.getMapper());
            schedule.setId(id);
        } finally {
            endTransaction();
            mLock.unlock();
        }
        return schedule;
    }

    public Schedule getSchedule(long scheduleId) {
        mLock.lock();
        try {
            startTransaction();
            return scheduleTable.getEntry(localDatabase, Long.valueOf(scheduleId), new Schedule(), scheduleTable.getMapper());
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public void deleteSchedule(long scheduleId) {
        mLock.lock();
        try {
            startTransaction();
            scheduleTable.deleteEntry(localDatabase, scheduleId);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public void deleteScheduleWhere(String whereClause, String [] whereArgs) {
        mLock.lock();
        try {
            startTransaction();
            scheduleTable.deleteEntryWhere(localDatabase, whereClause, whereArgs);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public Schedule updateSchedule(Schedule schedule) {
        mLock.lock();
        try {
            startTransaction();
            int rows = scheduleTable.updateEntry(localDatabase, schedule, Long.valueOf(schedule.getId()), scheduleTable.getMapper());
            // Fewer than one updated row means no row has this schedule's id. This is only logged,
            // and the schedule is returned anyway.
            if (rows < 1) {
                Logger.error("UpdateSchedule Could not update schedule: " + schedule);
            }
        } finally {
            endTransaction();
            mLock.unlock();
        }
        return schedule;
    }

    public int updateScheduleWhere(ContentValues cv, String whereClause, String [] whereArgs) {
        mLock.lock();
        try {
            startTransaction();
            return scheduleTable.updateEntryWhere(localDatabase, cv, whereClause, whereArgs);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public void deleteAllSchedules() {
        mLock.lock();
        try {
            startTransaction();
            scheduleTable.deleteAllEntries(localDatabase);
            Table.ContentValueBuilder contentValueBuilder = new Table.ContentValueBuilder();
            ContentValues contentValues = contentValueBuilder.addContentValue(TodoTable.SCHEDULE_ID, String.valueOf(-1)).
                    build();
            updateTodoWhere(contentValues, "schedule_id != 0" , null);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }

    public void deleteCategories() {
        mLock.lock();
        try {
            startTransaction();
            categoryTable.deleteAllEntries(localDatabase);
        } finally {
            endTransaction();
            mLock.unlock();
        }
    }
}
