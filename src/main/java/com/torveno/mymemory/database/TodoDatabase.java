package com.torveno.mymemory.database;

import android.database.sqlite.SQLiteDatabase;

import com.torveno.sql.Database;
import com.torveno.sql.Table;

/**
 * A database for the Todos
 */
public class TodoDatabase extends Database {

	private Table listTable = new TodoListTable();
	private Table categoryTable;
	private Table todoTable;
	private Table scheduleTable;

	public TodoDatabase(SQLiteDatabase database) {
		super(database);
		// Tables are registered in this order. The list table is created at field initialisation,
		// the others here.
		addTable(listTable);
		categoryTable = new CategoryTable();
		addTable(categoryTable);
		todoTable = new TodoTable();
		addTable(todoTable);
		scheduleTable = new ScheduleTable();
		addTable(scheduleTable);
	}
}
