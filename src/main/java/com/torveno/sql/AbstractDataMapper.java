package com.torveno.sql;

import android.database.Cursor;

/**
 * Base for data mappers, with the lookup of a column in a cursor.
 */
public abstract class AbstractDataMapper<T> implements DataMapper<T> {

    /**
     * @return the column's index in the cursor, or -1 when the cursor has no such column
     */
    protected int getColumnIndex(Cursor cursor, String column) {
        return cursor.getColumnIndex(column);
    }
}
