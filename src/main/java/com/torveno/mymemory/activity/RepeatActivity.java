package com.torveno.mymemory.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.torveno.mymemory.R;
import com.torveno.mymemory.todos.REMINDER;
import com.torveno.mymemory.todos.REPEAT;
import com.torveno.mymemory.todos.RepeatInterval;
import com.torveno.mymemory.todos.Schedule;
import android.widget.DatePicker;
import android.app.DatePickerDialog;
import android.widget.TimePicker;
import android.app.TimePickerDialog;
import com.torveno.util.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Display a repeat activity, dialog for now
 */
public class RepeatActivity extends Activity {
  /**
   * Extra key used both for the Schedule received on start and for the one returned in the result
   * intent.
   */
  public static final String SCHEDULE = "Schedule";

  /**
   * Starts as a fresh Schedule and is replaced by the incoming one when editing; every dialog and
   * saveRepeatInfo write into whichever object is current.
   */
  protected Schedule schedule = new Schedule();

  /**
   * True only when a Schedule arrived in the intent; it suppresses the new-schedule defaults and
   * turns on the start and current date reset for daily and hourly saves.
   */
  private boolean editing = false;

  private Spinner repeatType;
  private EditText every;
  private View repeatView;
  private Button saveButton;
  private Button cancelButton;

  /**
   * Rows and groups whose visibility the repeat-type listener switches on and off.
   */
  private ViewGroup dateRow;
  private ViewGroup dayRadioGroup;
  private ViewGroup endDateRow;
  private ViewGroup endlessRow;
  private ViewGroup nextDateRow;
  private ViewGroup startTimeRow;
  private ViewGroup startDateRow;
  private ViewGroup everyLayout;

  private TextView endDateText;
  private TextView everyTypeText;
  private TextView nextDateText;
  private TextView startDateText;
  private TextView startTimeText;
  private CheckBox endless;

  /**
   * Dates are stored and shown as two-digit-year strings, start times are stored as 24-hour
   * "HH:mm", and displayTimeFormat is used only for the start time text view, so 15:00 is stored
   * as "15:00" and shown as "03:00 PM".
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
  private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
  private static SimpleDateFormat displayTimeFormat = new SimpleDateFormat("hh:mm a");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    repeatView = getLayoutInflater().inflate(R.layout.repeat_interval, null);
    setContentView(repeatView);
    saveButton = (Button) repeatView.findViewById(R.id.save);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveRepeatInfo();
      }
    });
    cancelButton = (Button) repeatView.findViewById(R.id.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
      }
    });
    Button setStartDateButton = (Button) repeatView.findViewById(R.id.startDateButton);
    setStartDateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showStartDateDialog();
      }
    });
    Button setEndDateButton = (Button) repeatView.findViewById(R.id.endDateButton);
    setEndDateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showEndDateDialog();
      }
    });
    Button setStartTimeButton = (Button) repeatView.findViewById(R.id.startTimeButton);
    setStartTimeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showStartTimeDialog();
      }
    });
    every = (EditText) repeatView.findViewById(R.id.every);
    everyTypeText = (TextView) findViewById(R.id.everyTypeText);
    startDateText = (TextView) findViewById(R.id.startDate);
    startTimeText = (TextView) findViewById(R.id.startTime);
    endDateText = (TextView) findViewById(R.id.endDate);
    nextDateText = (TextView) findViewById(R.id.nextDate);
    everyLayout = (ViewGroup) findViewById(R.id.everyLayout);
    startDateRow = (ViewGroup) findViewById(R.id.startDateRow);
    endDateRow = (ViewGroup) findViewById(R.id.endDateRow);
    nextDateRow = (ViewGroup) findViewById(R.id.nextDateRow);
    startTimeRow = (ViewGroup) findViewById(R.id.startTimeRow);
    dateRow = (ViewGroup) findViewById(R.id.dateRow);
    dayRadioGroup = (ViewGroup) findViewById(R.id.dayRadioGroup);
    endlessRow = (ViewGroup) findViewById(R.id.endlessRow);
    endless = (CheckBox) findViewById(R.id.endless);

    // Set up the times
    Calendar today = Calendar.getInstance();
    // Rounds to the nearest whole hour: at 14:40 the hour moves on and minute 0 gives 15:00, while
    // at 14:10 it becomes 14:00.
    if (today.get(Calendar.MINUTE) >= 30) {
      // Set the hour ahead by 1
      today.set(Calendar.HOUR, today.get(Calendar.HOUR) + 1);
    }
    today.set(Calendar.MINUTE, 0);
    // All three date views and the start time view start with the same rounded value; the schedule
    // defaults at the end of onCreate use the same Calendar, so a new schedule and its display
    // agree.
    startDateText.setText(dateFormat.format(today.getTime()));
    endDateText.setText(dateFormat.format(today.getTime()));
    nextDateText.setText(dateFormat.format(today.getTime()));
    startTimeText.setText(displayTimeFormat.format(today.getTime()));

    // Item order must match REPEAT's ordinals, because setFields selects by ordinal and
    // saveRepeatInfo maps the selected position back to its REPEAT constant.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
    adapter.add(getString(R.string.never));
    adapter.add(getString(R.string.hourly));
    adapter.add(getString(R.string.daily));
    adapter.add(getString(R.string.weekly));
    adapter.add(getString(R.string.monthly));
    adapter.add(getString(R.string.yearly));
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    repeatType = (Spinner) repeatView.findViewById(R.id.repeatType);
    repeatType.setAdapter(adapter);
    repeatType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // Resets every row to a baseline and then adjusts it for the chosen position, so a row shown
      // for one type never stays visible after switching to another.
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                           long id) {
        // Clear all the visual items based on that choice
        dateRow.setVisibility(View.VISIBLE);
        endDateRow.setVisibility(View.VISIBLE);
        nextDateRow.setVisibility(View.VISIBLE);
        endlessRow.setVisibility(View.VISIBLE);
        startTimeRow.setVisibility(View.GONE);
        startDateRow.setVisibility(View.GONE);
        dayRadioGroup.setVisibility(View.GONE);
        everyLayout.setVisibility(View.VISIBLE);
        switch (position) {
          // Never shows no rows except the spinner; the start time and start date rows are already
          // hidden by the baseline.
          case 0: // Never
            dateRow.setVisibility(View.GONE);
            everyLayout.setVisibility(View.GONE);
            endDateRow.setVisibility(View.GONE);
            nextDateRow.setVisibility(View.GONE);
            endlessRow.setVisibility(View.GONE);
            break;
          case 1: // Hourly
            // Each time Hourly is reported, the stored and shown start time is replaced with the
            // next whole hour, even if one was set earlier.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.HOUR, today.get(Calendar.HOUR) + 1);
            startTimeText.setText(displayTimeFormat.format(today.getTime()));
            schedule.setStartTime(timeFormat.format(today.getTime()));
            dateRow.setVisibility(View.GONE);
            everyLayout.setVisibility(View.GONE);
            endDateRow.setVisibility(View.GONE);
            nextDateRow.setVisibility(View.GONE);
            endlessRow.setVisibility(View.GONE);
            break;
          case 2: // Daily
            // Daily adds the start time row and the day choice radios but keeps the start date row
            // hidden.
            startTimeRow.setVisibility(View.VISIBLE);
            everyTypeText.setText(R.string.days);
            dayRadioGroup.setVisibility(View.VISIBLE);
            break;
          // Weekly, monthly and yearly all add the start date and start time rows and differ only
          // in the unit label beside the every field.
          case 3: // Weekly
            endDateRow.setVisibility(View.VISIBLE);
            nextDateRow.setVisibility(View.VISIBLE);
            endlessRow.setVisibility(View.VISIBLE);
            startTimeRow.setVisibility(View.VISIBLE);
            startDateRow.setVisibility(View.VISIBLE);
            everyTypeText.setText(R.string.weeks);
            break;
          case 4: // Monthly
            endDateRow.setVisibility(View.VISIBLE);
            nextDateRow.setVisibility(View.VISIBLE);
            endlessRow.setVisibility(View.VISIBLE);
            startTimeRow.setVisibility(View.VISIBLE);
            startDateRow.setVisibility(View.VISIBLE);
            everyTypeText.setText(R.string.months);
            break;
          case 5: // Yearly
            endDateRow.setVisibility(View.VISIBLE);
            nextDateRow.setVisibility(View.VISIBLE);
            endlessRow.setVisibility(View.VISIBLE);
            startTimeRow.setVisibility(View.VISIBLE);
            startDateRow.setVisibility(View.VISIBLE);
            everyTypeText.setText(R.string.years);
            break;
        }
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
    // Selects Never before the intent is read, so a new schedule begins as Never; setFields below
    // replaces this selection when editing.
    repeatType.setSelection(0);

    Intent intent = getIntent();
    if (intent != null) {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        Parcelable parcelable = bundle.getParcelable(SCHEDULE);
        if (parcelable != null) {
          schedule = (Schedule) parcelable;
          editing = true;
          Logger.debug("Schedule Found: " + schedule);
          // Runs only after every view has been looked up, because it writes into the text views,
          // radios and checkbox.
          setFields();
        }
      }
    }
    if (!editing) {
      // A new schedule defaults to a ten-minute reminder and no end date, and the checkbox is
      // ticked to match.
      schedule.setReminder(REMINDER.TEN_MINUTES);
      schedule.setEndless(true);
      endless.setChecked(true);
    }
    // Any date or time still empty is filled with the rounded value shown on screen, so the stored
    // strings are never empty when a dialog or save reads them.
    if (schedule.getStartDate() == null || schedule.getStartDate().length() == 0) {
      schedule.setStartDate(dateFormat.format(today.getTime()));
    }
    if (schedule.getEndDate() == null || schedule.getEndDate().length() == 0) {
      schedule.setEndDate(dateFormat.format(today.getTime()));
    }
    if (schedule.getStartTime() == null || schedule.getStartTime().length() == 0) {
      schedule.setStartTime(timeFormat.format(today.getTime()));
    }
  }

  /**
   * Copies an incoming schedule into the widgets. The spinner position comes from the repeat
   * type's ordinal, which relies on the adapter items being in REPEAT's order. Empty strings keep
   * the rounded defaults. A stored start time that fails to parse is logged and the default
   * display text is kept.
   */
  private void setFields() {
    repeatType.setSelection(schedule.getRepeatInterval().getRepeatType().ordinal());
    String dateString = schedule.getStartDate();
    if (dateString != null && dateString.length() > 0) {
      startDateText.setText(dateString);
    }
    dateString = schedule.getEndDate();
    if (dateString != null && dateString.length() > 0) {
      endDateText.setText(dateString);
    }
    dateString = schedule.getStartTime();
    if (dateString != null && dateString.length() > 0) {
      try {
        // Only the hour and minute of the parsed time are formatted back, so the date part the
        // parse yields has no effect.
        Date date = timeFormat.parse(dateString);
        startTimeText.setText(displayTimeFormat.format(date));
      } catch (ParseException e) {
        Logger.error(e);
      }
    }
    // The next date row shows the schedule's current date, which saveRepeatInfo resets for daily
    // and hourly edits.
    dateString = schedule.getCurrentDate();
    if (dateString != null && dateString.length() > 0) {
      nextDateText.setText(dateString);
    }
    int everyValue = schedule.getRepeatInterval().getEvery();
    every.setText(String.valueOf(everyValue));
    // Check for DAY_TYPE
    switch (schedule.getRepeatInterval().getDayType()) {
      case EVERY_DAY:
        RadioButton everyDay = (RadioButton) repeatView.findViewById(R.id.everyDay);
        everyDay.setChecked(true);
        break;
      case MON_FRI:
        RadioButton monthrufri = (RadioButton) repeatView.findViewById(R.id.monthrufri);
        monthrufri.setChecked(true);
        break;
      case WEEKENDS:
        RadioButton weekends = (RadioButton) repeatView.findViewById(R.id.weekends);
        weekends.setChecked(true);
        break;
    }
    // Overrides the endless default that onCreate sets for new schedules only.
    endless.setChecked(schedule.isEndless());
  }

  /**
   * Seeds the time picker from the stored start time, or from the current time rounded the same
   * way onCreate rounds it. The picker gets a 24-hour hour of day with the 12-hour display flag,
   * and a chosen time is written both as display text and as the stored "HH:mm" string.
   */
  private void showStartTimeDialog() {
    String startTime = schedule.getStartTime();
    final Calendar today = Calendar.getInstance();
    if (startTime != null && startTime.length() > 0) {
      try {
        Date date = timeFormat.parse(startTime);
        today.setTime(date);
      } catch (ParseException e) {
        Logger.error(e);
      }
    } else {
      // With no stored time, 9:45 becomes 10:00 and 9:15 becomes 9:00.
      if (today.get(Calendar.MINUTE) >= 30) {
        // Set the hour ahead by 1
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.HOUR, today.get(Calendar.HOUR) + 1);
      } else {
        today.set(Calendar.MINUTE, 0);
      }
    }
    TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        today.set(Calendar.HOUR_OF_DAY, hourOfDay);
        today.set(Calendar.MINUTE, minute);
        startTimeText.setText(displayTimeFormat.format(today.getTime()));
        schedule.setStartTime(timeFormat.format(today.getTime()));
      }
    }, today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), false);
    timePickerDialog.show();
  }

  /**
   * Opens a date picker on the stored end date, or on today when none parses, and stores and shows
   * the picked date. The picker's zero-based month goes straight back into Calendar.set without
   * any adjustment.
   */
  private void showEndDateDialog() {
    String endDate = schedule.getEndDate();
    final Calendar today = Calendar.getInstance();
    if (endDate != null && endDate.length() > 0) {
      try {
        Date date = dateFormat.parse(endDate);
        today.setTime(date);
      } catch (ParseException e) {
        Logger.error(e);
      }
    }
    DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        today.set(year, month, day);
        schedule.setEndDate(dateFormat.format(today.getTime()));
        endDateText.setText(dateFormat.format(today.getTime()));
      }
    }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    datePickerDialog.show();
  }

  /**
   * Works like the end date dialog, then keeps the end date from falling before the new start
   * date.
   */
  private void showStartDateDialog() {
    String startDate = schedule.getStartDate();
    final Calendar today = Calendar.getInstance();
    if (startDate != null && startDate.length() > 0) {
      try {
        Date date = dateFormat.parse(startDate);
        today.setTime(date);
      } catch (ParseException e) {
        Logger.error(e);
      }
    }
    DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        today.set(year, month, day);
        schedule.setStartDate(dateFormat.format(today.getTime()));
        startDateText.setText(dateFormat.format(today.getTime()));
        // Make sure the end date is greater than the start date
        String endDate = schedule.getEndDate();
        Calendar endDateDate = Calendar.getInstance();
        if (endDate != null && endDate.length() > 0) {
          try {
            Date date = dateFormat.parse(endDate);
            endDateDate.setTime(date);
            // If the start is set to the 10th while the end is the 5th, the end is moved to the
            // 10th in both the schedule and its text view; a later end date is left alone.
            if (endDateDate.before(today)) {
              schedule.setEndDate(dateFormat.format(today.getTime()));
              endDateText.setText(dateFormat.format(today.getTime()));
            }
          } catch (ParseException e) {
            Logger.error(e);
          }
        }
      }
    }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    datePickerDialog.show();
  }

  /**
   * Builds the returned schedule from the widgets and finishes the activity with RESULT_OK. The
   * start and end dates and the start time are already in the schedule, because the dialogs and
   * onCreate stored them. The type, every count, endless flag and day choice are read here.
   */
  private void saveRepeatInfo() {
    Intent returnIntent = new Intent();
    // The spinner position is turned back into a REPEAT constant, so the adapter order must follow
    // REPEAT's order.
    schedule.getRepeatInterval().setRepeatType(REPEAT.getRepeatType(repeatType.getSelectedItemPosition()));
    String value = every.getText().toString();
    // An empty or non-numeric every field is logged and leaves the schedule's previous every value
    // in place.
    if (value != null && value.length() > 0) {
      try {
        schedule.getRepeatInterval().setEvery(Integer.valueOf(value));
      } catch (NumberFormatException e) {
        Logger.error(e);
      }
    }
    // Future (current) date needs to be the same as the start date
    Calendar today = Calendar.getInstance();
    switch (schedule.getRepeatInterval().getRepeatType()) {
      case NEVER:
        // A non-repeating schedule always stores every as 0, whatever the field holds.
        schedule.getRepeatInterval().setEvery(0);
        break;
      case DAILY:
        // When an existing daily or hourly schedule is saved, its start and current dates both
        // become today; weekly, monthly and yearly keep the dates the user picked.
        if (editing) {
          schedule.setStartDate(dateFormat.format(today.getTime()));
          schedule.setCurrentDate(dateFormat.format(today.getTime()));
        }
        break;
      case HOURLY:
        if (editing) {
          schedule.setStartDate(dateFormat.format(today.getTime()));
          schedule.setCurrentDate(dateFormat.format(today.getTime()));
        }
        break;
    }

    // The end date is read from its text view, which holds the same string the dialogs store.
    String endDate = (String) endDateText.getText();
    Calendar endDateDate = Calendar.getInstance();
    if (endDate != null && endDate.length() > 0) {
      try {
        Date date = dateFormat.parse(endDate);
        endDateDate.setTime(date);
        // The parsed end date is midnight, so an end date of today also counts as before now and
        // is rewritten to the same string; only an earlier day actually changes, and only in the
        // schedule, not in the text view.
        if (endDateDate.before(today)) {
          schedule.setEndDate(dateFormat.format(today.getTime()));
        }
      } catch (ParseException e) {
        Logger.error(e);
      }
    }

    schedule.setEndless(endless.isChecked());
    RadioGroup dayRadioGroup = (RadioGroup) repeatView.findViewById(R.id.dayRadioGroup);
    // With no radio checked the id matches none of the branches, and the previous day type is
    // kept.
    int id = dayRadioGroup.getCheckedRadioButtonId();
    if (id == R.id.everyDay) {
      schedule.getRepeatInterval().setDayType(RepeatInterval.DAY_TYPE.EVERY_DAY);
    } else if (id == R.id.monthrufri) {
      schedule.getRepeatInterval().setDayType(RepeatInterval.DAY_TYPE.MON_FRI);
    } else if (id == R.id.weekends) {
      schedule.getRepeatInterval().setDayType(RepeatInterval.DAY_TYPE.WEEKENDS);
    }
    // The whole schedule object is returned as a Parcelable under the same key it was received
    // with.
    returnIntent.putExtra(SCHEDULE, schedule);
    setResult(RESULT_OK, returnIntent);
    finish();
  }
}
