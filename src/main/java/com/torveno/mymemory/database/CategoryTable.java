/*
 * Stores Category objects in the "categories" table, which has an integer _id key and a text name.
 * Each operation runs a single SQLite call on the Database's underlying SQLiteDatabase, catches
 * SQLiteException, logs its message, and falls back to a default result: the category unchanged,
 * null, an empty list or a count of 0. Reads fill a new Category from the _id and name columns by
 * fixed cursor index.
 */
package com.torveno.mymemory.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.torveno.mymemory.todos.Category;
import com.torveno.sql.AbstractTable;
import com.torveno.sql.Column;
import com.torveno.sql.Database;
import com.torveno.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Category Table
 */
public class CategoryTable extends AbstractTable<Category> {

	public static final String TABLE_NAME = "categories";
	public static final String NAME = "name";

	// Columns
	private static final int ID_COLUMN = 0;
	/**
	 * Cursor indexes follow the order in which the constructor adds the columns.
	 */
	private static final int NAME_COLUMN = 1;

	/**
	 * ctor
	 */
	public CategoryTable() {
		super(TABLE_NAME);
		addColumn(new Column("_id", Column.COLUMN_TYPE.INTEGER, true));
		addColumn(new Column(NAME, Column.COLUMN_TYPE.TEXT));
	}

	@Override
	public Category insertEntry(Database database, Category category) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(NAME, category.getName());
		long id = -1;
		try {
			// The name column is the null-column hack; if the insert fails without throwing,
			// SQLiteDatabase returns -1 and that becomes the category's id.
			id = database.getDatabase().insert(TABLE_NAME, NAME, initialValues);
		} catch (SQLiteException e) {
			Logger.error(e.getMessage());
			// On an exception the category is returned with its id untouched.
			return category;
		}
		category.setId(id);
		return category;
	}

	/**
	 * @param category Category to delete
	 */
	public void deleteCategory(Database database, Category category) {
		// Deletes by the category's own id; the delete count is not reported.
		String[] args = {String.valueOf(category.getId())};
		try {
			database.getDatabase().delete(TABLE_NAME, "_id=?", args);
		} catch (SQLiteException e) {
			Logger.error(e.getMessage());
		}
	}

	@Override
	public void deleteEntryWhere(Database database, String where, String[] args) {
		try {
			database.getDatabase().delete(TABLE_NAME, where, args);
		} catch (SQLiteException e) {
			Logger.error(e.getMessage());
		}
	}

	@Override
	public void deleteAllEntries(Database database) {
		try {
			database.getDatabase().delete(TABLE_NAME, null, null);
		} catch (SQLiteException e) {
			Logger.error(e.getMessage());
		}
	}

	@Override
	public Category getEntry(Database database, Object identifier) {
		Category category = null;
		// The identifier must be a Long; any other type fails the cast before the query runs.
		long categoryId = ((Long) identifier).longValue();
		String[] id = {String.valueOf(categoryId)};
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().query(TABLE_NAME, projection, "_id=?", id, null, null, null);
		} catch (SQLiteException e) {
			Logger.error(e.getMessage());
			return null;
		}
		// Returns null both when no row has the id and when the query throws.
		if (cursor.moveToFirst()) {
			category = new Category();
			category.setId
					(cursor.getLong(ID_COLUMN));
			category.setName
					(cursor.getString(NAME_COLUMN));
		} else {
			Logger.debug(this, "No key found for id " + categoryId);
		}
		cursor.close();
		return category;
	}

	@Override
	public Category updateEntry(Database database, Category category, Object identifier) {

		ContentValues values = new ContentValues();
		values.put(NAME, category.getName());
		// Update
		String[] id = {String.valueOf(category.getId())};
		try {
			database.getDatabase().update(TABLE_NAME, values, "_id=?", id);
		} catch (SQLiteException e) {
			Logger.error(e.getMessage());
		}
		return category;
	}

	@Override
	public int updateEntryWhere(Database database, ContentValues values, String where, String[] args) {
		int updateCount = 0;
		try {
			// Returns the number of rows changed, or 0 when the update throws.
			updateCount = database.getDatabase().update(TABLE_NAME, values, where, args);
		} catch (SQLiteException e) {
			Logger.error(e.getMessage());
		}
		return updateCount;
	}

	@Override
	public String getIdField() {
		return "_id";
	}

	@Override
	public List<Category> getAllEntries(Database database, Class<Category> theClass) {
		List<Category> all = new ArrayList<Category>();
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().query(TABLE_NAME, projection, null, null, null, null, null);
		} catch (SQLiteException e) {
			Logger.error(e.getMessage());
			return all;
		}
		// An empty table or a failed query both give an empty list.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return all;
		}

		while (!cursor.isAfterLast()) {
			Category category = new Category();
			category.setId(cursor.getLong(ID_COLUMN));
			category.setName(cursor.getString(NAME_COLUMN));

			all.add(category);
			cursor.moveToNext();
		}

		cursor.close();
		return all;
	}
}
