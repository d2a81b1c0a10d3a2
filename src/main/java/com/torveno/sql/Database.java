package com.torveno.sql;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * An open SQLiteDatabase together with the tables it holds.
 */
public class Database {

    protected SQLiteDatabase database;
    protected List<Table> tables = new ArrayList<Table>();

    public Database(SQLiteDatabase database) {
        this.database = database;
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    /**
     * @return the table with this name, or null
     */
    public Table getTable(String name) {
        for (Table table : tables) {
            if (table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Sets every table's columns to those of the given schema version.
     */
    public void setupVersion(int version) {
        for (Table table : tables) {
            table.setupVersion(version);
        }
    }

    /**
     * Creates every table that does not exist yet, from its current columns.
     */
    public void createDatabase() {
        for (Table table : tables) {
            table.createTable(this);
        }
    }

    /**
     * Drops every table with its rows.
     */
    public void dropDatabase() {
        for (Table table : tables) {
            table.dropTable(this);
        }
    }
}
