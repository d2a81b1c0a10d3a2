package com.torveno.sql;

/**
 * One column of a table: its name, its SQL type, whether it is the primary key, and its position in
 * the table's column list (set by AbstractTable.addColumn, read by the data mappers).
 */
public class Column {

    public enum COLUMN_TYPE {
        INTEGER, TEXT, LONG
    }

    private String name;
    private COLUMN_TYPE type;
    private boolean primaryKey;
    private int columnPosition;

    public Column(String name, COLUMN_TYPE type) {
        this(name, type, false);
    }

    public Column(String name, COLUMN_TYPE type, boolean primaryKey) {
        this.name = name;
        this.type = type;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return name;
    }

    public COLUMN_TYPE getType() {
        return type;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public int getColumnPosition() {
        return columnPosition;
    }

    public void setColumnPosition(int columnPosition) {
        this.columnPosition = columnPosition;
    }

    /**
     * The column's part of a CREATE TABLE statement. LONG is stored as an SQLite INTEGER (64 bit).
     */
    public String getDefinition() {
        if (primaryKey) {
            return name + " INTEGER PRIMARY KEY AUTOINCREMENT";
        }
        return name + (type == COLUMN_TYPE.TEXT ? " TEXT" : " INTEGER");
    }
}
