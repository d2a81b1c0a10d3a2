package com.torveno.mymemory.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.torveno.mymemory.todos.Todo;
import com.torveno.sql.AbstractDataMapper;
import com.torveno.sql.AbstractTable;
import com.torveno.sql.Column;
import com.torveno.sql.Database;
import com.torveno.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class TodoTable extends AbstractTable<Todo>
{
	public static final String COMPLETED = "completed";
	public static final String DUE_DATE = "due_date";
	public static final String NAME = "name";
   public static final String STATUS = "status";
	public static final String NOTES = "notes";
   public static final String PRIORITY = "priority";
   public static final String SCHEDULE_ID = "schedule_id";
   public static final String EVERNOTE_NOTE_ID = "evernote_note_id";
   public static final String EVERNOTE_NOTEBOOK_ID = "evernote_notebook_id";
   public static final String LAST_UPDATED = "last_updated";
	public static final String LIST_ID = "list_id";
	public static final String CATEGORY_ID = "category_id";
    public static final String LIST_ORDER = "list_order";
	/** Columns for cursors */
	private static final int ID_COLUMN = 0;
	/**
	 * Each value is a column's index in the order addVersionOneColumns and then
	 * addVersionTwoColumns add them, so NAME is second (1) and LIST_ORDER, the version two column,
	 * is 13. Reordering the addColumn calls breaks both mapper switches.
	 */
	private static final int NAME_COLUMN = 1;
	private static final int LIST_COLUMN = 2;
	private static final int CATEGORY_COLUMN = 3;
	private static final int COMPLETED_COLUMN = 4;
	private static final int DUE_DATE_COLUMN = 5;
	private static final int STATUS_COLUMN = 6;
	private static final int NOTES_COLUMN = 7;
   private static final int PRIORITY_COLUMN = 8;
   private static final int SCHEDULE_ID_COLUMN = 9;
   private static final int EVERNOTE_NOTE_ID_COLUMN = 10;
   private static final int EVERNOTE_NOTEBOOK_ID_COLUMN = 11;
   private static final int LAST_UPDATED_COLUMN = 12;
   private static final int LIST_ORDER_COLUMN = 13;
   /** The table name */
	public static final String TABLE_NAME = "todos";
   /**
    * Created once in the constructor; both query methods and getMapper use this same instance.
    */
   private TodoMapper mapper;

   public TodoTable()
   {
      super(TABLE_NAME);
      // The constructor always builds the full current schema, version one columns followed by
      // version two.
      addVersionOneColumns();
      addVersionTwoColumns();
      mapper = new TodoMapper();
   }

   /***
    * Dynamically add the columns for the given version
    */
   @Override
   public void setupVersion(int version)
   {
      // The list is cleared first so repeated calls don't append duplicate columns. Any version
      // other than 1 or 2 leaves the table with no columns.
      removeColumns();
      if (version == 1)
      {
         addVersionOneColumns();
      }
      else if (version == 2)
      {
         addVersionOneColumns();
         addVersionTwoColumns();
      }
   }

   /***
    * Version 1 columns
    */
   private void addVersionOneColumns()
   {
      // _id is added first so its index is 0, which is both ID_COLUMN and the value the read loops
      // treat as an unassigned position.
      addColumn(new Column("_id", Column.COLUMN_TYPE.INTEGER, true));
      addColumn(new Column(TodoTable.NAME, Column.COLUMN_TYPE.TEXT));
      addColumn(new Column(TodoTable.LIST_ID, Column.COLUMN_TYPE.INTEGER));
      addColumn(new Column(TodoTable.CATEGORY_ID, Column.COLUMN_TYPE.INTEGER));
      addColumn(new Column(TodoTable.COMPLETED, Column.COLUMN_TYPE.INTEGER));
      addColumn(new Column(TodoTable.DUE_DATE, Column.COLUMN_TYPE.TEXT));
      addColumn(new Column(TodoTable.STATUS, Column.COLUMN_TYPE.INTEGER));
      addColumn(new Column(TodoTable.NOTES, Column.COLUMN_TYPE.TEXT));
      addColumn(new Column(TodoTable.PRIORITY, Column.COLUMN_TYPE.INTEGER));
      addColumn(new Column (TodoTable.SCHEDULE_ID, Column.COLUMN_TYPE.INTEGER));
      addColumn(new Column(TodoTable.EVERNOTE_NOTE_ID, Column.COLUMN_TYPE.TEXT));
      addColumn(new Column(TodoTable.EVERNOTE_NOTEBOOK_ID, Column.COLUMN_TYPE.TEXT));
      addColumn(new Column(TodoTable.LAST_UPDATED, Column.COLUMN_TYPE.LONG));
   }


   /***
    * Version 2 columns
    */
    private void addVersionTwoColumns() {
        // list_order is appended last, so it takes index 13 after the thirteen version one
        // columns.
        addColumn(new Column(TodoTable.LIST_ORDER, Column.COLUMN_TYPE.INTEGER));
    }

    public TodoMapper getMapper()
	{
		return mapper;
	}

   /***
    * The name of the ID field
    */
   @Override
   public String getIdField()
   {
      return "_id";
   }

   /**
    * Get all todos for a list
    */
	public List<Todo> getAllEntries(Database database, Object where)
	{
       // where must be a Long; another type throws ClassCastException and null throws
       // NullPointerException while unboxing.
       long listId = (Long) where;
		Cursor result;
      List<Todo> todos = new ArrayList<Todo>();
      /** Get all data */
      try
      {
         String [] whereArgs = new String[1];
         whereArgs[0] = String.valueOf(listId);
         // The list id goes in as a bound argument for the "?" placeholder rather than being
         // concatenated into the selection.
         result = database.getDatabase().query(TABLE_NAME, projection, LIST_ID + "=?", whereArgs, null, null, null);
      }
      catch (SQLiteException e)
      {
         // A failed query is logged and returns an empty list instead of propagating the
         // exception.
         Logger.error(e.getMessage());
         return todos;
      }
      // An empty cursor is closed right away and the empty list is returned.
      if (!result.moveToFirst())
      {
         result.close();
      }
      else
      {
         do
         {
            Todo newData = new Todo();
				int i = 0;
            for (Column column : columns)
            {
					// A position of 0 counts as unassigned, so it is replaced with the column's
					// index in columns, e.g. notes becomes 7. _id at index 0 keeps 0. Assigned
					// positions stay on the Column objects, so later calls skip this step.
					if( column.getColumnPosition() == 0 )
					{
						column.setColumnPosition(i);
					}
					mapper.read(result, column, newData);
					i++;
            }
            todos.add(newData);
         }
         while (result.moveToNext());
         result.close();
      }
      return todos;
   }

    /**
     * Get all todos that have a schedule
     */
    public List<Todo> getScheduledTodos(Database database) {
        Cursor result;
        List<Todo> todos = new ArrayList<Todo>();
        /** Get all data */
        try {
            // Selects rows whose schedule id is greater than zero; no bound arguments are needed.
            result = database.getDatabase().query(TABLE_NAME, projection, SCHEDULE_ID + "> 0", null, null, null, null);
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
            return todos;
        }
        if (!result.moveToFirst()) {
            result.close();
        } else {
            do {
                Todo newData = new Todo();
                int i = 0;
                for (Column column : columns) {
                    // This uses the same position assignment and per-column read as getAllEntries.
                    if (column.getColumnPosition() == 0) {
                        column.setColumnPosition(i);
                    }
                    mapper.read(result, column, newData);
                    i++;
                }
                todos.add(newData);
            }
            while (result.moveToNext());
            result.close();
        }
        return todos;
    }
   /**
    * Factory used to read/write data from table
    */
   public class TodoMapper extends AbstractDataMapper<Todo>
   {
      /**
       * Write values
       */
      @Override
      public void write(ContentValues cv, Column column, Todo data)
      {
         // The positions come from the read loops, so the ID_COLUMN case is absent and _id falls
         // to default and is never written.
         switch (column.getColumnPosition())
         {
            case NAME_COLUMN:
               // A null name is left out of the values, so an update keeps the stored name rather
               // than clearing it.
               if (data.getName() != null)
               {
                  cv.put(NAME, data.getName());
                }
               break;
            case LIST_COLUMN:
               cv.put(LIST_ID, data.getListId());
               break;
            case CATEGORY_COLUMN:
					cv.put(CATEGORY_ID, data.getCategoryId());
               break;
            case COMPLETED_COLUMN:
               // Stored as 1 or 0; read turns only exactly 1 back into true.
               cv.put(COMPLETED, data.isCompleted() ? 1 : 0);
               break;
            case DUE_DATE_COLUMN:
					String date = data.getDueDate();
					// A null or empty due date is put as null, so an update clears it and an empty
					// string can never be stored by this method.
					cv.put(DUE_DATE, date != null && date.length() > 0 ? date : null);
					break;
            case STATUS_COLUMN:
               // Status is stored as the enum ordinal, so reordering that enum changes the meaning
               // of rows already saved.
               cv.put(STATUS, data.getStatus().ordinal());
               break;
            case NOTES_COLUMN:
					String notes = data.getNotes();
					// A null or empty note is put as null in the same way as the due date.
					cv.put(NOTES, notes != null && notes.length() > 0 ? notes : null);
               break;
            case PRIORITY_COLUMN:
               // Priority is stored as its int value and read back through setPriority(int).
               cv.put(PRIORITY, data.getPriority().getPriority());
               break;
            case SCHEDULE_ID_COLUMN:
               cv.put(SCHEDULE_ID, data.getScheduleId());
               break;
            case EVERNOTE_NOTE_ID_COLUMN:
               // As with the name, a null Evernote id is left out, so an update doesn't erase an
               // existing value.
               if (data.getEverNoteNoteId() != null)
               {
                  cv.put(EVERNOTE_NOTE_ID, data.getEverNoteNoteId());
               }
               break;
            case EVERNOTE_NOTEBOOK_ID_COLUMN:
               if (data.getEverNoteNoteBookId() != null)
               {
                  cv.put(EVERNOTE_NOTEBOOK_ID, data.getEverNoteNoteBookId());
               }
               break;
            case LAST_UPDATED_COLUMN:
               // last_updated was declared as a LONG column and is put and read as a long.
               cv.put(LAST_UPDATED, data.getLastUpdated());
               break;
            case LIST_ORDER_COLUMN:
               cv.put(LIST_ORDER, data.getListOrder());
               break;
				default:
               break;
         }
      }

      /**
       * Read value from cursor
       */
      @Override
      public void read(Cursor cursor, Column column, Todo data)
      {
			/** Check that column exists */
			int index = getColumnIndex(cursor, column.getName());
			if( index == -1)
			{
				Logger.error( this, "TodoTable.TodoMapper.read: Column " + column.getName() + " does not exist in cursor");
				return;
			}
         switch (column.getColumnPosition())
         {
            case ID_COLUMN:
               data.setId(cursor.getLong(index));
               break;
            case NAME_COLUMN:
               data.setName(cursor.getString(index));
               break;
            case LIST_COLUMN:
               data.setListId(cursor.getLong(index));
               break;
            case CATEGORY_COLUMN:
               data.setCategoryId(cursor.getLong(index));
               break;
            case COMPLETED_COLUMN:
               // Any stored value other than 1, including 0 or a stray 2, reads as not completed.
               data.setCompleted(cursor.getInt(index) == 1);
               break;
            case DUE_DATE_COLUMN:
               data.setDueDate(cursor.getString(index));
               break;
            case STATUS_COLUMN:
               data.setStatus(cursor.getInt(index));
               break;
            case NOTES_COLUMN:
               data.setNotes(cursor.getString(index));
               break;
            case PRIORITY_COLUMN:
               data.setPriority(cursor.getInt(index));
               break;
            case SCHEDULE_ID_COLUMN:
               // The schedule id is read as an int, while write puts whatever getScheduleId
               // returns.
               data.setScheduleId(cursor.getInt(index));
               break;
            case EVERNOTE_NOTE_ID_COLUMN:
               data.setEverNoteNoteId(cursor.getString(index));
               break;
            case EVERNOTE_NOTEBOOK_ID_COLUMN:
               data.setEverNoteNoteBookId(cursor.getString(index));
               break;
            case LAST_UPDATED_COLUMN:
               data.setLastUpdated(cursor.getLong(index));
               break;
            case LIST_ORDER_COLUMN:
               // list_order is read as an int, matching its INTEGER declaration in the version two
               // columns.
               data.setListOrder(cursor.getInt(index));
               break;
            default:
               break;
         }
      }
   }
}
