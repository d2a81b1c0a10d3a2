package com.torveno.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.torveno.util.log.Logger;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * A table whose rows are objects of type T. Columns are added in order; each column's position is
 * its index in that order, and the projection of every query lists the columns in the same order.
 * Objects are written and read one column at a time through a DataMapper. The forms without a
 * mapper use the table's own getMapper(); a table without a mapper (CategoryTable) overrides them.
 * Rows are found by the id field, "_id" unless a subclass says otherwise.
 */
public abstract class AbstractTable<T> implements Table {

    protected String tableName;
    protected List<Column> columns = new ArrayList<Column>();
    /** The names of the columns, in column order */
    protected String[] projection = new String[0];

    public AbstractTable(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getName() {
        return tableName;
    }

    /**
     * Appends a column; its position is the number of columns before it.
     */
    public void addColumn(Column column) {
        column.setColumnPosition(columns.size());
        columns.add(column);
        buildProjection();
    }

    public void removeColumns() {
        columns.clear();
        buildProjection();
    }

    private void buildProjection() {
        projection = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            projection[i] = columns.get(i).getName();
        }
    }

    /**
     * Tables whose columns changed between versions override this to set up the columns of the
     * given version. By default the columns stay as they are.
     */
    @Override
    public void setupVersion(int version) {
    }

    public String getIdField() {
        return "_id";
    }

    /**
     * The mapper used by the forms without a mapper argument; null for tables that override them.
     */
    public DataMapper<T> getMapper() {
        return null;
    }

    @Override
    public void createTable(Database database) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columns.get(i).getDefinition());
        }
        sql.append(")");
        database.getDatabase().execSQL(sql.toString());
    }

    @Override
    public void dropTable(Database database) {
        database.getDatabase().execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    private ContentValues getValues(T data, DataMapper<T> mapper) {
        ContentValues values = new ContentValues();
        for (Column column : columns) {
            mapper.write(values, column, data);
        }
        return values;
    }

    private void readRow(Cursor cursor, T data, DataMapper<T> mapper) {
        for (Column column : columns) {
            mapper.read(cursor, column, data);
        }
    }

    private String[] idArgs(Object identifier) {
        return new String[] {String.valueOf(identifier)};
    }

    /**
     * @return the new row's id, or -1 when the insert failed
     */
    public long insertEntry(Database database, T data, DataMapper<T> mapper) {
        return database.getDatabase().insert(tableName, null, getValues(data, mapper));
    }

    /**
     * Inserts the object and reads the new row back into it, so it gets its id.
     */
    public T insertEntry(Database database, T data) {
        long id = insertEntry(database, data, getMapper());
        if (id != -1) {
            getEntry(database, Long.valueOf(id), data, getMapper());
        }
        return data;
    }

    /**
     * Fills data from the row whose id is identifier.
     * @return data, or null when there is no such row
     */
    public T getEntry(Database database, Object identifier, T data, DataMapper<T> mapper) {
        Cursor cursor;
        try {
            cursor = database.getDatabase().query(tableName, projection, getIdField() + "=?", idArgs(identifier),
                    null, null, null);
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
            return null;
        }
        T found = null;
        if (cursor.moveToFirst()) {
            readRow(cursor, data, mapper);
            found = data;
        }
        cursor.close();
        return found;
    }

    public T getEntry(Database database, Object identifier) {
        return getEntry(database, identifier, newEntry(), getMapper());
    }

    /**
     * @return an object of theClass (made by its no-argument constructor) for every row
     */
    public List<T> getAllEntries(Database database, Class<T> theClass, DataMapper<T> mapper) {
        List<T> all = new ArrayList<T>();
        Cursor cursor;
        try {
            cursor = database.getDatabase().query(tableName, projection, null, null, null, null, null);
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
            return all;
        }
        while (cursor.moveToNext()) {
            T data = newInstance(theClass);
            readRow(cursor, data, mapper);
            all.add(data);
        }
        cursor.close();
        return all;
    }

    public List<T> getAllEntries(Database database, Class<T> theClass) {
        return getAllEntries(database, theClass, getMapper());
    }

    /**
     * Writes the object into the row whose id is identifier.
     * @return the number of rows changed
     */
    public int updateEntry(Database database, T data, Object identifier, DataMapper<T> mapper) {
        try {
            return database.getDatabase().update(tableName, getValues(data, mapper), getIdField() + "=?",
                    idArgs(identifier));
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
            return 0;
        }
    }

    public T updateEntry(Database database, T data, Object identifier) {
        updateEntry(database, data, identifier, getMapper());
        return data;
    }

    /**
     * @return the number of rows changed
     */
    public int updateEntryWhere(Database database, ContentValues values, String where, String[] args) {
        try {
            return database.getDatabase().update(tableName, values, where, args);
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
            return 0;
        }
    }

    public void deleteEntry(Database database, Object identifier) {
        try {
            database.getDatabase().delete(tableName, getIdField() + "=?", idArgs(identifier));
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * A null where clause deletes every row.
     */
    public void deleteEntryWhere(Database database, String where, String[] args) {
        try {
            database.getDatabase().delete(tableName, where, args);
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
        }
    }

    public void deleteAllEntries(Database database) {
        deleteEntryWhere(database, null, null);
    }

    /**
     * A new T, its class taken from the type argument of the subclass (e.g. TodoList for
     * TodoListTable extends AbstractTable&lt;TodoList&gt;).
     */
    @SuppressWarnings("unchecked")
    private T newEntry() {
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        return newInstance((Class<T>) type.getActualTypeArguments()[0]);
    }

    private T newInstance(Class<T> theClass) {
        try {
            return theClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + theClass.getName(), e);
        }
    }
}
