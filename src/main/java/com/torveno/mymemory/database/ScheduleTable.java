package com.torveno.mymemory.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.torveno.mymemory.todos.REMINDER;
import com.torveno.mymemory.todos.RepeatInterval;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.sql.AbstractDataMapper;
import com.torveno.sql.AbstractTable;
import com.torveno.sql.Column;
import com.torveno.util.log.Logger;

/**
 * Schedule Table
 */
public class ScheduleTable extends AbstractTable<Schedule> {
	public static final String TABLE_NAME = "schedule";

	public static final String TODO_ID = "todo_id";
	public static final String START_DATE = "start_date";
	public static final String CURRENT_DATE = "currentDate";
	public static final String START_TIME = "start_time";
	public static final String END_DATE = "end_date";
	public static final String REPEAT_TYPE = "repeat_type";
	public static final String REPEAT_DAY_TYPE = "repeat_daytype";
	public static final String REPEAT_EVERY = "repeat_every";
	public static final String ENDLESS = "endless";
	public static final String REMINDER_FIELD = "reminder";

	// Columns
	private static final int ID_COLUMN = 0;
	private static final int TODO_ID_COLUMN = 1;
	private static final int START_DATE_COLUMN = 2;
	private static final int CURRENT_DATE_COLUMN = 3;
	private static final int START_TIME_COLUMN = 4;
	private static final int END_DATE_COLUMN = 5;
	private static final int REPEAT_TYPE_COLUMN = 6;
	private static final int REPEAT_DAY_TYPE_COLUMN = 7;
	private static final int REPEAT_EVERY_COLUMN = 8;
	private static final int ENDLESS_COLUMN = 9;
	private static final int REMINDER_COLUMN = 10;

	private ScheduleMapper mapper;

	/**
	 * Converts one column at a time; each write or read call handles only the column passed in.
	 */
	public class ScheduleMapper extends AbstractDataMapper<Schedule> {


		@Override
		public void write(ContentValues initialValues, Column column, Schedule schedule) {
			// There is no case for the id column, so _id is never written and is left for the
			// database to assign.
			switch (column.getColumnPosition()) {
				case TODO_ID_COLUMN:
					initialValues.put(TODO_ID, schedule.getTodoId());
					break;
				case START_DATE_COLUMN:
					// Null text fields are left out of the values entirely rather than stored as
					// null.
					if (schedule.getStartDate() != null) {
						initialValues.put(START_DATE, schedule.getStartDate());
					}
					break;
				case CURRENT_DATE_COLUMN:
					if (schedule.getCurrentDate() != null) {
						initialValues.put(CURRENT_DATE, schedule.getCurrentDate());
					}
					break;
				case START_TIME_COLUMN:
					if (schedule.getStartTime() != null) {
						initialValues.put(START_TIME, schedule.getStartTime());
					}
					break;
				case END_DATE_COLUMN:
					if (schedule.getEndDate() != null) {
						initialValues.put(END_DATE, schedule.getEndDate());
					}

					break;
				case REPEAT_TYPE_COLUMN:
					// Storing ordinals means reordering the constants of these enums changes what
					// existing rows decode to on read.
					initialValues.put(REPEAT_TYPE, schedule.getRepeatInterval().getRepeatType().ordinal());
					break;
				case REPEAT_DAY_TYPE_COLUMN:
					initialValues.put(REPEAT_DAY_TYPE, schedule.getRepeatInterval().getDayType().ordinal());
					break;

				case REPEAT_EVERY_COLUMN:
					initialValues.put(REPEAT_EVERY, schedule.getRepeatInterval().getEvery());
					break;

				case ENDLESS_COLUMN:
					// The endless flag is stored as 1 for true and 0 for false.
					initialValues.put(ENDLESS, (schedule.isEndless()) ? 1 : 0);
					break;

				case REMINDER_COLUMN:
					initialValues.put(REMINDER_FIELD, schedule.getReminder().ordinal());
					break;
			}
		}

		@Override
		public void read(Cursor cursor, Column column, Schedule schedule) {
			String field = column.getName();
			// Columns are found in the cursor by name, so a query that projects fewer columns
			// still reads the ones it has.
			int index = getColumnIndex(cursor, field);
			// A column missing from the cursor is logged and its field on the schedule is left as
			// it was.
			if (index == -1) {
				Logger.error(this, "ScheduleTable.ScheduleMapper.read: Column " + column.getName() + " does not exist in cursor");
			} else {
				switch (column.getColumnPosition()) {
					case ID_COLUMN:
						schedule.setId(cursor.getLong(index));
						break;
					case TODO_ID_COLUMN:
						schedule.setTodoId(cursor.getLong(index));
						break;
					case START_DATE_COLUMN:
						schedule.setStartDate
								(cursor.getString(index));
						break;
					case CURRENT_DATE_COLUMN:
						schedule.setCurrentDate
								(cursor.getString(index));
						break;
					case START_TIME_COLUMN:
						schedule.setStartTime
								(cursor.getString(index));
						break;
					case END_DATE_COLUMN:
						schedule.setEndDate
								(cursor.getString(index));
						break;
					case REPEAT_TYPE_COLUMN:
						schedule.setRepeatType(cursor.getInt(index));
						break;
					case REPEAT_DAY_TYPE_COLUMN:
						schedule.setDayType(RepeatInterval.DAY_TYPE.getDayType(cursor.getInt(index)));
						break;
					case REPEAT_EVERY_COLUMN:
						schedule.setRepeatEvery(cursor.getInt(index));
						break;
					case ENDLESS_COLUMN:
						// Only a stored 1 reads as endless; 0 or any other value reads as not
						// endless.
						schedule.setEndless((cursor.getInt(index) == 1));
						break;
					case REMINDER_COLUMN:
						// Ordinals are turned back into enum values through lookup methods on the
						// enum types.
						schedule.setReminder(REMINDER.getReminder(cursor.getInt(index)));
						break;
				}

			}
		}
	}


	public ScheduleTable() {
		super(TABLE_NAME);
		addColumn(new Column("_id", Column.COLUMN_TYPE.INTEGER, true));
		addColumn(new Column(TODO_ID, Column.COLUMN_TYPE.INTEGER));
		addColumn(new Column(START_DATE, Column.COLUMN_TYPE.TEXT));
		addColumn(new Column(CURRENT_DATE, Column.COLUMN_TYPE.TEXT));
		addColumn(new Column(START_TIME, Column.COLUMN_TYPE.TEXT));
		addColumn(new Column(END_DATE, Column.COLUMN_TYPE.TEXT));
		addColumn(new Column(REPEAT_TYPE, Column.COLUMN_TYPE.INTEGER));
		addColumn(new Column(REPEAT_DAY_TYPE, Column.COLUMN_TYPE.INTEGER));
		addColumn(new Column(REPEAT_EVERY, Column.COLUMN_TYPE.INTEGER));
		addColumn(new Column(ENDLESS, Column.COLUMN_TYPE.INTEGER));
		addColumn(new Column(REMINDER_FIELD, Column.COLUMN_TYPE.INTEGER));
		// A single mapper is built per table and handed out by getMapper.
		mapper = new ScheduleMapper();
	}

	public ScheduleMapper getMapper() {
		return mapper;
	}
}
