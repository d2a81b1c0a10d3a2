package com.torveno.sql;

import android.content.ContentValues;

/**
 * A table of a Database: it knows its name and columns, creates and drops itself, and can switch
 * its columns to those of an older schema version.
 */
public interface Table {

    public String getName();

    public void setupVersion(int version);

    public void createTable(Database database);

    public void dropTable(Database database);

    /**
     * Builds ContentValues for updates by chained calls, e.g.
     * new ContentValueBuilder().addContentValue("schedule_id", "-1").build().
     */
    public static class ContentValueBuilder {
        private ContentValues contentValues = new ContentValues();

        public ContentValueBuilder addContentValue(String key, String value) {
            contentValues.put(key, value);
            return this;
        }

        public ContentValues build() {
            return contentValues;
        }
    }
}
