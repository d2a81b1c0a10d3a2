package com.torveno.mymemory.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torveno.mymemory.R;
import com.torveno.mymemory.activity.ITodoConstants;
import com.torveno.mymemory.activity.RepeatActivity;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Categories;
import com.torveno.mymemory.todos.Category;
import com.torveno.mymemory.todos.PRIORITY;
import com.torveno.mymemory.todos.REMINDER;
import com.torveno.mymemory.todos.REPEAT;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Scheduler;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;
import android.widget.DatePicker;
import android.app.DatePickerDialog;
import com.torveno.util.StringUtilities;
import com.torveno.util.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TodoEditFragment extends SherlockFragment {
   /**
    * Shared by every instance with a two-digit year; showDueDate parses and formats with it, so
    * due dates travel as text, e.g. 7 March 2024 becomes "03/07/24".
    */
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
   /**
    * These two codes go to the activity's startActivityForResult, not the fragment's, so they come
    * back through the activity; onActivityResult here sends the top match to the notes or the name
    * field by code.
    */
   private static final int NOTES_VOICE_RECOGNITION_REQUEST_CODE = 10;
   private static final int MEMORY_VOICE_RECOGNITION_REQUEST_CODE = 11;
   private Todo currentTodo = new Todo();
   /**
    * True only after setTodo. saveTodo uses it to choose between updateTodo and addTodo and to
    * pick the result extra; confirmSaveAdd clears it so the next save adds a new item.
    */
   private boolean editing = false;
   private boolean changesMade = false;
   /**
    * Passed to Logger.setDebug in the constructor, and also gates the debug lines inside saveTodo.
    */
   private boolean debugging = true;
   /**
    * Set by onActivityResult from the returned schedule's id, where -1 means added and any other
    * id means updated. setTodo resets both flags to false.
    */
   private boolean scheduleAdded = false;
   private boolean scheduleUpdated = false;
   /**
    * Passed to the fragment's own startActivityForResult, so the RepeatActivity result comes back
    * to this fragment's onActivityResult.
    */
   private static final int REPEAT_ACTIVITY = 1;
   /**
    * Root of the inflated form; every field lookup goes through it, so it is null until
    * onCreateView runs.
    */
   private View mainLayout;
   private TodoList currentTodoList;
   private String evernoteId;
   /**
    * Written into currentTodo on every save, whatever list id setIds set earlier.
    */
   private long listId;
   /**
    * Copy of the schedule taken before RepeatActivity opens; saveTodo cancels the alarm of this
    * copy.
    */
   private Schedule preRepeatSchedule;
   /**
    * Positions are treated as REMINDER ordinals: setTodo selects schedule.getReminder().ordinal()
    * and saveTodo calls REMINDER.getReminder(position). The entries added in onCreateView must
    * therefore stay in enum order.
    */
   private Spinner reminder;
   private TodoEditSavedListener todoEditSavedListener;

   /**
    * Define hosting activity listener for this fragment
    */
   public static interface TodoEditSavedListener {
      /**
       * saveTodo calls this after the database write, with isUpdate equal to editing.
       */
      public void todoSaved(Todo todo, boolean isUpdate);
   }

   public TodoEditFragment() {
      Logger.setDebug(getClass().getSimpleName(), debugging);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
      // called.
      setHasOptionsMenu(true);
   }

   /**
    * Called by hosting activity to set the save listener
    *
    * @param todoEditSavedListener
    */
   public void setTodoEditSavedListener(TodoEditSavedListener todoEditSavedListener) {
      this.todoEditSavedListener = todoEditSavedListener;
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container, Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      mainLayout = inflater.inflate(R.layout.todo_edit, container, false);

      CheckBox completed = (CheckBox) mainLayout.findViewById(R.id.completed);
      // Unlike the other fields, completion is written to currentTodo the moment it changes
      // instead of being read back in saveTodo. setChecked calls in setTodo and clearFields also
      // fire this listener.
      completed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            currentTodo.setCompleted(isChecked);
         }
      });

      Button dueDateButton = (Button) mainLayout.findViewById(R.id.dueDateButton);
      dueDateButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {
            showDueDate();
         }
      });
      Button repeatButton = (Button) mainLayout.findViewById(R.id.setRepeat);
      repeatButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {
            showRepeat();
         }
      });
      // Asked once: an empty list means no activity can handle speech recognition, and both speak
      // buttons are then hidden.
      PackageManager pm = getActivity().getPackageManager();
      List<ResolveInfo> activities = pm.queryIntentActivities(
            new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
      Button speakButton = (Button) mainLayout.findViewById(R.id.speakButton);
      speakButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {
            startNotesRecognitionActivity();
         }
      });
      // Hides the notes speak button when no recognizer was found.
      if (activities.size() == 0) {
         speakButton.setVisibility(View.GONE);
      }

      Button speakNameButton = (Button) mainLayout.findViewById(R.id.speakNameButton);
      speakNameButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {
            startMemoryRecognitionActivity();
         }
      });
      // Hide button if no recognition service is present
      if (activities.size() == 0) {
         speakNameButton.setVisibility(View.GONE);
      }

      // Seventeen reminder choices from none up to one week, added in the order the REMINDER
      // ordinals expect.
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
      adapter.add(getActivity().getString(R.string.none));
      adapter.add(getActivity().getString(R.string.oneMinute));
      adapter.add(getActivity().getString(R.string.twoMinutes));
      adapter.add(getActivity().getString(R.string.fiveMinutes));
      adapter.add(getActivity().getString(R.string.tenMinutes));
      adapter.add(getActivity().getString(R.string.fifteenMinutes));
      adapter.add(getActivity().getString(R.string.twentyMinutes));
      adapter.add(getActivity().getString(R.string.twentyFiveMinutes));
      adapter.add(getActivity().getString(R.string.thirtyMinutes));
      adapter.add(getActivity().getString(R.string.fourtyFiveMinutes));
      adapter.add(getActivity().getString(R.string.oneHour));
      adapter.add(getActivity().getString(R.string.twoHours));
      adapter.add(getActivity().getString(R.string.threeHours));
      adapter.add(getActivity().getString(R.string.twelveHours));
      adapter.add(getActivity().getString(R.string.twentyFourHours));
      adapter.add(getActivity().getString(R.string.twoDays));
      adapter.add(getActivity().getString(R.string.oneWeek));
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      reminder = (Spinner) mainLayout.findViewById(R.id.reminder);
      reminder.setAdapter(adapter);
      // The default reminder for a new item is chosen by ordinal, so it depends on the adapter
      // order above.
      reminder.setSelection(REMINDER.TEN_MINUTES.ordinal());
      initFields();
      return mainLayout;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.todo_edit_menu, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Returns true for every id handled here; other ids go to the superclass.
      boolean result = true;
      switch (item.getItemId()) {
         // Home and Save both save and then finish the activity, so leaving through the action-bar
         // home also keeps the edits.
         case android.R.id.home:
            saveTodo();
            goHome();
            break;
         case R.id.saveMenu:
            saveTodo();
            goHome();
            break;
         // Deletion waits for the dialog; the activity finishes only if the user confirms.
         case R.id.deleteTodoMenu:
            deleteTodo();
            break;
         // Finishes without saving and without setting a result here.
         case R.id.cancelMenu:
            goHome();
            break;
         // Saves the current item after confirmation, then resets the form for another new item.
         case R.id.addTodoMenu:
            confirmSaveAdd();
            break;
         default:
            result = super.onOptionsItemSelected(item);
            break;
      }
      return result;
   }

   /**
    * Populate fields that are fixed at load time - priority
    */
   private void initFields() {
      // The position of each entry must match its PRIORITY ordinal, because setTodo selects by
      // ordinal. saveTodo maps the label back by upper-casing it, so each label must also match an
      // enum name, e.g. "Medium" gives MEDIUM.
      Spinner spinner = (Spinner) mainLayout.findViewById(R.id.priority);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
      adapter.add(getActivity().getString(R.string.none));
      adapter.add(getActivity().getString(R.string.low));
      adapter.add(getActivity().getString(R.string.medium));
      adapter.add(getActivity().getString(R.string.high));
      adapter.add(getActivity().getString(R.string.urgent));
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      spinner.setAdapter(adapter);

      setCategories();
   }

   /**
    * Populate spinner fields from data
    */
   private void setCategories() {
      // Filled in the order Categories returns. setTodo selects through
      // Categories.getCategoryPosition and saveTodo turns the shown name back into an id with
      // Categories.getCategoryId.
      Spinner spinner = (Spinner) mainLayout.findViewById(R.id.category);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
      List<Category> categories = Categories.getCategories();
      for (Category category : categories) {
         adapter.add(category.getName());
      }
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      spinner.setAdapter(adapter);
   }

   /**
    * Fire off notes data entry intent
    */
   private void startNotesRecognitionActivity() {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      // Asks for free-form recognition and starts it on the activity with the notes code.
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getActivity().getString(R.string.speakNotes));
      getActivity().startActivityForResult(intent, NOTES_VOICE_RECOGNITION_REQUEST_CODE);
   }

   /**
    * Fire off name/title data entry intent
    */
   private void startMemoryRecognitionActivity() {
      // Same request as the notes one, except for the code, so the result goes to the name field.
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getActivity().getString(R.string.speakNotes));
      getActivity().startActivityForResult(intent, MEMORY_VOICE_RECOGNITION_REQUEST_CODE);
   }

   /**
    * Delete the current Todo
    */
   private void deleteTodo() {
      final View deleteView = LayoutInflater.from(getActivity()).inflate(R.layout.delete_todo, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setView(deleteView).setTitle(R.string.deleteMemoryQuestion)
            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  CheckBox deleteCheckbox = (CheckBox) deleteView.findViewById(R.id.delete);

                  TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());
                  todoDatabaseHelper.deleteTodo(currentTodo, deleteCheckbox.isChecked());
                  // RESULT_OK is set before finishing so the caller can see that something
                  // changed; Cancel leaves everything as it was.
                  getActivity().setResult(Activity.RESULT_OK);
                  goHome();
               }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
         }
      }).show();
   }

   /**
    * Confirm with user, then add a new Todo
    */
   private void confirmSaveAdd() {
      new AlertDialog.Builder(getActivity()).setTitle(R.string.confirmSaveQuestion)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  saveTodo();
                  currentTodo = new Todo();
                  // Gives the fresh item the same list and the stored evernoteId, so the next new
                  // item lands in the same list.
                  setIds(currentTodoList);
                  editing = false;
                  clearFields();
               }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            // Edits are dropped here with no database write.
            currentTodo = new Todo();
            editing = false;
            clearFields();
         }
      }).show();
   }

   private void goHome() {
      endFragment();
   }

   private void showDueDate() {
      // The picker opens on today unless the stored due date contains a '/'. Then it is parsed
      // with dateFormat; text without a slash is not parsed.
      String dueDate = currentTodo.getDueDate();
      final Calendar today = Calendar.getInstance();
      if (dueDate != null && dueDate.contains("/")) {
         try {
            Date date = dateFormat.parse(dueDate);
            today.setTime(date);
         }
         catch (ParseException e) {
            // A due date that fails to parse is only logged, and the picker falls back to today.
            Logger.error(e);
         }
      }
      DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

         public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, the same as Calendar's, so year 2024, month 2, day 7 is
            // formatted as "03/07/24". It goes to both the item and the label, and saveTodo reads
            // it back from the label.
            today.set(year, monthOfYear, dayOfMonth);
            currentTodo.setDueDate(dateFormat.format(today.getTime()));
            TextView textView = (TextView) mainLayout.findViewById(R.id.dueDate);
            textView.setText(dateFormat.format(today.getTime()));
         }
      }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

      datePickerDialog.show();
   }

   private void showRepeat() {
      Intent intent = new Intent(getActivity(), RepeatActivity.class);
      Schedule schedule = currentTodo.getSchedule();
      // A schedule that is known only by id (0 or more) is loaded from the database, so
      // RepeatActivity starts from the stored timing.
      if (schedule == null && currentTodo.getScheduleId() >= 0) {
         TodoDatabaseHelper helper = new TodoDatabaseHelper(getActivity());
         schedule = helper.getSchedule(currentTodo.getScheduleId());
      }
      // A repeat chosen but not saved yet keeps the copy of the stored schedule, whose alarm
      // saveTodo cancels.
      if (!scheduleUpdated) {
         preRepeatSchedule = null;
      }
      // With no schedule, no extra is sent and RepeatActivity opens without one.
      if (schedule != null) {
         intent.putExtra(RepeatActivity.SCHEDULE, schedule);
         // Get copy in case changes made but not saved
         if (preRepeatSchedule == null) {
            // The copy is taken only once, so opening the repeat screen several times before
            // saving still keeps the first stored timing.
            preRepeatSchedule = schedule.copy();
         }
      }
      startActivityForResult(intent, REPEAT_ACTIVITY);
   }

   public void onActivityResult(int requestCode, int resultCode,
                                Intent data) {
      Logger.debug(this, "onActivityResult: request " + requestCode + " result: " + resultCode);
      // Any result other than RESULT_OK is ignored for all three request codes.
      if (resultCode == Activity.RESULT_OK && requestCode == REPEAT_ACTIVITY) {
         if (data != null) {
            Schedule schedule = data.getParcelableExtra(RepeatActivity.SCHEDULE);
            if (schedule != null) {
               schedule.setTodoId(currentTodo.getId());
               // if id == -1 then this is a new schedule
               currentTodo.setSchedule(schedule);
               if (schedule.getId() != -1) {
                  scheduleUpdated = true;
               } else {
                  scheduleAdded = true;
               }
               TextView textView = (TextView) mainLayout.findViewById(R.id.repeat);
               // The repeat label shows the chosen repeat type's enum name in name case.
               textView.setText(StringUtilities.toNameCase(schedule.getRepeatInterval().getRepeatType().name()));
            }
         }
      } else if (requestCode == NOTES_VOICE_RECOGNITION_REQUEST_CODE &&
            resultCode == Activity.RESULT_OK) {
         //Handle the voice recognition notes result
         ArrayList<String> matches = data
               .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
         EditText editText = (EditText) mainLayout.findViewById(R.id.notes);
         // Appends the top recognition match to the text already in the notes field instead of
         // replacing it.
         editText.append(matches.get(0));
      } else if (requestCode == MEMORY_VOICE_RECOGNITION_REQUEST_CODE &&
            resultCode == Activity.RESULT_OK) {
         //Handle the voice recognition memory result
         ArrayList<String> matches = data
               .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
         EditText editText = (EditText) mainLayout.findViewById(R.id.name);
         // Same for the name field: the first match is appended.
         editText.append(matches.get(0));
      }
   }

   /**
    * Save current Todo
    */
   private void saveTodo() {
      if (debugging) {
         Logger.debug(this, "Saving");
      }
      // Every field is read back from its view here, so what is on screen is what gets stored.
      EditText editText = (EditText) mainLayout.findViewById(R.id.name);
      String editTextValue = editText.getText().toString();
      currentTodo.setListId(listId);
      currentTodo.setName(editTextValue);

      Spinner categorySpinner = (Spinner) mainLayout.findViewById(R.id.category);
      String categoryName = (String) categorySpinner.getSelectedItem();
      currentTodo.setCategoryId(Categories.getCategoryId(categoryName));
      TextView textView = (TextView) mainLayout.findViewById(R.id.dueDate);
      String text = textView.getText().toString();
      // The due date is overwritten only when the label has text; an empty label keeps the item's
      // current due date.
      if (text != null && text.length() > 0) {
         currentTodo.setDueDate(text);
      }
      Spinner prioritySpinner = (Spinner) mainLayout.findViewById(R.id.priority);
      String priorityName = (String) prioritySpinner.getSelectedItem();
      // The priority label is upper-cased to find the enum value; see initFields.
      currentTodo.setPriority(PRIORITY.getPriorityValue(priorityName.toUpperCase()));
      EditText notesText = (EditText) mainLayout.findViewById(R.id.notes);
      editTextValue = notesText.getText().toString();
      currentTodo.setNotes(editTextValue);
      // Set either by setTodo or by the RepeatActivity result.
      Schedule schedule = currentTodo.getSchedule();
      // The pre-launch copy holds the old timing, so its alarm is cancelled before the new
      // schedule replaces it; only here, so a repeat change that is not saved keeps the alarm.
      if (scheduleAdded || scheduleUpdated) {
         Scheduler.cancelSchedule(getActivity(), preRepeatSchedule);
         preRepeatSchedule = null;
      }
      if (scheduleAdded && schedule != null) {
         // The reminder spinner position is turned into a REMINDER value and attached to the
         // schedule before Scheduler.addSchedule stores it.
         schedule.setReminder(REMINDER.getReminder(reminder.getSelectedItemPosition()));
         Scheduler.addSchedule(getActivity(), schedule);
         currentTodo.setSchedule(schedule);
      } else if (scheduleUpdated && schedule != null) {
         Scheduler.updateSchedule(getActivity(), schedule);
      }
      TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());

      // An existing item is updated in place, and its schedule stays attached to it.
      if (editing) {
         if (debugging) {
            Logger.debug(this, "Updating todo");
         }
         todoDatabaseHelper.updateTodo(currentTodo);
      } else {
         if (debugging) {
            Logger.debug(this, "Adding todo");
         }
         // Scheduler.addSchedule has stored the schedule already: addTodo gets only its id, so it
         // does not store it a second time.
         currentTodo.setSchedule(null);
         currentTodo.setScheduleId(schedule == null ? -1 : schedule.getId());
         todoDatabaseHelper.addTodo(currentTodo, true, null);
         currentTodo.setSchedule(schedule);
      }

      // A stored schedule (id 0 or more) is linked to the item's id and written again, because for
      // a new item that id was not known when the repeat result arrived.
      if (schedule != null) {
         if (schedule.getId() >= 0) {
            schedule.setTodoId(currentTodo.getId());
            todoDatabaseHelper.updateSchedule(schedule);
         }
      }

      Intent intent = new Intent();
      if (editing) {
         intent.putExtra(ITodoConstants.TODO_EXTRA, currentTodo);
      } else {
         intent.putExtra(ITodoConstants.TODOID_EXTRA, currentTodo.getId());
      }

      // Notified before Save or Home finishes the activity. editing distinguishes update from add.
      if (todoEditSavedListener != null) {
         todoEditSavedListener.todoSaved(currentTodo, editing);
      }
      // Only the result is set here. The callers decide whether to finish: Home and Save finish,
      // while confirmSaveAdd stays on the form.
      getActivity().setResult(Activity.RESULT_OK);
   }

   private void endFragment() {
      // The fragment ends by finishing its whole hosting activity.
      getActivity().finish();
   }

   public void setList(TodoList todoList) {
      currentTodoList = todoList;
      // Kept in a field because setIds always takes the notebook id from here, not from the list
      // it is given. setTodo calls this with the todo's stored list.
      evernoteId = todoList.getEverNoteId();
      listId = todoList.getId();
      setIds(todoList);
   }

   /**
    * If new Todo, during creation a selected list is passed and it's everNote/list id are set on current Todo
    *
    * @param todoList
    */
   private void setIds(TodoList todoList) {
      // Writes the evernoteId field, not a value taken from the list it is given, plus that list's
      // id.
      if (currentTodo != null) {
         currentTodo.setEverNoteNoteBookId(evernoteId);
         currentTodo.setListId(todoList.getId());
      }
   }

   /**
    * Set and display todo fields from provided todo
    *
    * @param listId
    * @param todo
    */
   public void setTodo(Long listId, Todo todo) {
      // A null item is only logged, and the form keeps its current state.
      if (todo == null) {
         // shouldn't get here, but return no doing anything - may still work
         Logger.error(this, "TodoEditFragment:setTodo todo is null");
      } else {
         // set title to name field
         getSherlockActivity().getSupportActionBar().setTitle(todo.getName());
         // From here on saveTodo updates instead of adding.
         editing = true;
         scheduleUpdated = false;
         scheduleAdded = false;
         currentTodo = todo;
         this.listId = listId;
         TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());
         // The list is looked up by id. If it is not found, setList is skipped and listId is still
         // the value passed in.
         TodoList list = todoDatabaseHelper.getList(listId);
         if (list != null) {
            setList(list);
         }
         // A schedule id of -1 means no repeat, and the label shows the NEVER name.
         if (currentTodo.getScheduleId() != -1) {
            TextView textView = (TextView) mainLayout.findViewById(R.id.repeat);
            Schedule schedule = currentTodo.getSchedule();
            if (schedule == null) {
               // Not loaded, go get
               schedule = todoDatabaseHelper.getSchedule(currentTodo.getScheduleId());
               currentTodo.setSchedule(schedule);
            }
            if (schedule != null) {
               textView.setText(StringUtilities.toNameCase(schedule.getRepeatInterval().getRepeatType().name()));
               // The reminder spinner follows the stored schedule; see the reminder field for the
               // ordinal rule.
               reminder.setSelection(schedule.getReminder().ordinal());
            } else {
               // Schedule must have been deleted
               textView.setText(StringUtilities.toNameCase(REPEAT.NEVER.name()));
               // The id of a schedule that no longer loads is cleared, so the next save stores the
               // item with no schedule.
               currentTodo.setScheduleId(-1L);
            }
         } else {
            TextView textView = (TextView) mainLayout.findViewById(R.id.repeat);
            textView.setText(StringUtilities.toNameCase(REPEAT.NEVER.name()));
         }
         long categoryId = currentTodo.getCategoryId();
         Category category = Categories.getCategory(categoryId);
         Spinner spinner = (Spinner) mainLayout.findViewById(R.id.category);
         // Selected by the category's position in the list from Categories, the same order
         // setCategories used.
         spinner.setSelection(Categories.getCategoryPosition(category));
         CheckBox completed = (CheckBox) mainLayout.findViewById(R.id.completed);
         completed.setChecked(currentTodo.isCompleted());
         TextView nameView = (TextView) mainLayout.findViewById(R.id.name);
         nameView.setText(currentTodo.getName());
         TextView dueDateView = (TextView) mainLayout.findViewById(R.id.dueDate);
         dueDateView.setText(currentTodo.getDueDate());

         TextView notesView = (TextView) mainLayout.findViewById(R.id.notes);
         if (currentTodo.getNotes() != null) {
            notesView.setText(currentTodo.getNotes());
         } else {
            // Null notes are shown as empty text. saveTodo then stores an empty string, not null.
            notesView.setText("");
         }
         Spinner prioritySpinner = (Spinner) mainLayout.findViewById(R.id.priority);
         // Selected by ordinal, which relies on the priority adapter order in initFields.
         prioritySpinner.setSelection(currentTodo.getPriority().ordinal());
      }
   }

   /**
    * Clear edit fields back to default
    */
   private void clearFields() {
      // Puts the form back to blank values for a new item; the reminder spinner keeps its last
      // selection.
      TextView textView = (TextView) mainLayout.findViewById(R.id.name);
      textView.setText("");
      CheckBox completed = (CheckBox) mainLayout.findViewById(R.id.completed);
      completed.setChecked(false);
      Spinner spinner = (Spinner) mainLayout.findViewById(R.id.category);
      spinner.setSelection(0);
      Spinner prioritySpinner = (Spinner) mainLayout.findViewById(R.id.priority);
      prioritySpinner.setSelection(0);
      TextView repeatView = (TextView) mainLayout.findViewById(R.id.repeat);
      repeatView.setText(StringUtilities.toNameCase(REPEAT.NEVER.name()));
      TextView dueDateView = (TextView) mainLayout.findViewById(R.id.dueDate);
      // The due-date label shows the "none" string rather than being empty.
      dueDateView.setText(getActivity().getText(R.string.none));
      textView = (TextView) mainLayout.findViewById(R.id.notes);
      textView.setText("");
   }

}
