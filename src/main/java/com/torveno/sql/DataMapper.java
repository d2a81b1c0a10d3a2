package com.torveno.sql;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Moves one column's value between an object and the database: write puts it into the values of an
 * insert or update, read sets it on the object from the cursor's current row.
 */
public interface DataMapper<T> {

    public void write(ContentValues values, Column column, T data);

    public void read(Cursor cursor, Column column, T data);
}
