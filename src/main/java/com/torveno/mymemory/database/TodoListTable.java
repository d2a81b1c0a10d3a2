package com.torveno.mymemory.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.torveno.mymemory.todos.TodoList;
import com.torveno.sql.AbstractTable;
import com.torveno.sql.Column;
import com.torveno.sql.DataMapper;
import com.torveno.util.log.Logger;

public class TodoListTable extends AbstractTable<TodoList> {

    public static final String TABLE_NAME = "lists";

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String EVERNOTE_ID = "evernote_id";
    public static final String LAST_UPDATED = "last_updated";
    public static final String LIST_ORDER = "list_order";

    /**
     * Positions follow the add order: _id 0, name 1, evernote_id 2, last_updated 3, list_order 4.
     */
    private static final int ID_COLUMN = 0;
    private static final int NAME_COLUMN = 1;
    private static final int EVERNOTE_ID_COLUMN = 2;
    private static final int LAST_UPDATED_COLUMN = 3;
    private static final int LIST_ORDER_COLUMN = 4;

    private TodoListMapper mapper;

    public TodoListTable() {
        super(TABLE_NAME);
        addVersionOneColumns();
        addVersionTwoColumns();
        mapper = new TodoListMapper();
    }

    @Override
    public void setupVersion(int version) {
        // Columns are cleared first so repeated calls do not stack. A version other than 1 or 2
        // leaves no columns at all.
        removeColumns();
        if (version == 1) {
            addVersionOneColumns();
        }
        else if (version == 2) {
            addVersionOneColumns();
            addVersionTwoColumns();
        }
    }

    private void addVersionOneColumns(){
        addColumn(new Column(ID, Column.COLUMN_TYPE.INTEGER, true));
        addColumn(new Column(NAME, Column.COLUMN_TYPE.TEXT));
        addColumn(new Column(EVERNOTE_ID, Column.COLUMN_TYPE.TEXT));
        addColumn(new Column(LAST_UPDATED, Column.COLUMN_TYPE.LONG));
    }

    private void addVersionTwoColumns() {
        addColumn(new Column(LIST_ORDER, Column.COLUMN_TYPE.INTEGER));
    }

    public TodoListMapper getMapper() {return mapper;}

    public class TodoListMapper implements DataMapper<TodoList> {

        @Override
        public void write(ContentValues cv, Column column, TodoList todoList) {
            // The id is never written. A null name or Evernote id is left out of cv, while
            // lastUpdated and listOrder are always written.
            switch(column.getColumnPosition()) {
                case NAME_COLUMN:
                    if (todoList.getName() != null) {
                        cv.put(NAME, todoList.getName());
                    }
                    break;
                case EVERNOTE_ID_COLUMN:
                    if (todoList.getEverNoteId() != null) {
                        cv.put(EVERNOTE_ID, todoList.getEverNoteId());
                    }
                    break;
                case LAST_UPDATED_COLUMN:
                    cv.put(LAST_UPDATED, todoList.getLastUpdated());
                    break;
                case LIST_ORDER_COLUMN:
                    cv.put(LIST_ORDER, todoList.getListOrder());
                    break;
                case ID_COLUMN:
                default:
                    break;
            }
        }

        @Override
        public void read(Cursor cursor, Column column, TodoList todoList) {
            int columnIndex = getColumnIndex(cursor, column.getName());
            // A column the cursor lacks is logged and skipped, so that field keeps its current
            // value.
            if (columnIndex == -1) {
                Logger.error(this, "TodoListTable.TodoListMapper.read: Column " + column.getName() + " does not exist in cursor");
               return;
            }
            switch(column.getColumnPosition()) {
                case ID_COLUMN:
                    todoList.setId(cursor.getLong(columnIndex));
                    break;
                case NAME_COLUMN:
                    todoList.setName(cursor.getString(columnIndex));
                    break;
                case EVERNOTE_ID_COLUMN:
                    todoList .setEverNoteId(cursor.getString(columnIndex));
                    break;
                case LAST_UPDATED_COLUMN:
                    todoList.setLastUpdated(cursor.getLong(columnIndex));
                    break;
                case LIST_ORDER_COLUMN:
                    todoList.setListOrder(cursor.getInt(columnIndex));
                default:
                    break;
            }
        }

        private int getColumnIndex(Cursor cursor, String column) {
              return cursor.getColumnIndex(column);
        }
    }
}
