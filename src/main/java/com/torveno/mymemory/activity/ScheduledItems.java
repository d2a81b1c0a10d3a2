package com.torveno.mymemory.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.torveno.mymemory.R;
import com.torveno.mymemory.adapters.ScheduledItemsAdapter;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Todo;

import java.util.List;

/**
 * List that displays all Todos that have a schedule
 */
public class ScheduledItems extends SherlockActivity {
  private ScheduledItemsAdapter listAdapter;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View view = getLayoutInflater().inflate(R.layout.scheduled_items_list, null);
    ListView listView = (ListView) view.findViewById(android.R.id.list);
    listAdapter = new ScheduledItemsAdapter(this);
    listView.setAdapter(listAdapter);
    // Runs only in onCreate, so the list is not reloaded when the activity resumes.
    popuplateSchedules();
    setContentView(view);
  }

  private void popuplateSchedules() {
    TodoDatabaseHelper helper = new TodoDatabaseHelper(this);
    List<Todo> todos = helper.getScheduledTodos();
    List<Schedule> schedules = helper.getSchedules();
    listAdapter.setScheduledTodos(todos);
    listAdapter.setSchedules(schedules);
  }

  @Override protected void onResume() {
    super.onResume();
    // The title is set again on every resume instead of once in onCreate.
    setTitle(R.string.scheduledItems);
  }
}
