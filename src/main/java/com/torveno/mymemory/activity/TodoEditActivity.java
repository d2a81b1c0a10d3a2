package com.torveno.mymemory.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.torveno.mymemory.MyMemoryApp;
import com.torveno.mymemory.R;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.fragments.TodoEditFragment;
import com.torveno.mymemory.todos.Todo;
import com.torveno.util.ExceptionHandler;
import com.torveno.util.log.Logger;

/**
 * Edit the activity in a fragment
 */
public class TodoEditActivity extends SherlockFragmentActivity {
  private long listId;
  private long todoId;
  private boolean editing = false;

  private TodoEditFragment todoEditFragment;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MyMemoryApp.setLogInfo();
    // Installs an uncaught exception handler for the whole process, not just this activity.
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    setContentView(R.layout.todo_edit_fragment);

    todoEditFragment = (TodoEditFragment) getSupportFragmentManager().findFragmentById(R.id.todoEditor);

    Intent intent = getIntent();
    if (intent != null) {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        // A missing extra leaves the id at -1.
        listId = bundle.getLong(ITodoConstants.LISTID_EXTRA, -1);
        // This is the todo being edited
        todoId = bundle.getLong(ITodoConstants.TODOID_EXTRA, -1);
        if (todoEditFragment != null) {
          // Load the todo and hand it to the fragment
          TodoDatabaseHelper helper = new TodoDatabaseHelper(this);
          Todo todo = null;
          if (todoId != -1) {
            todo = helper.getTodo(todoId);
          }
          todoEditFragment.setTodo(listId, todo);
        }
      } else {
        Logger.error("No Statup params");
      }
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (todoEditFragment != null) {
      // Every result goes to the fragment before the default handling, whatever the request code.
      todoEditFragment.onActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

}
