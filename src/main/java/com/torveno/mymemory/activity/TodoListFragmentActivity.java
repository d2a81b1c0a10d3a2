package com.torveno.mymemory.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.torveno.mymemory.R;
import com.torveno.mymemory.fragments.TodoEditFragment;
import com.torveno.mymemory.fragments.TodoListFragment;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;
import com.torveno.util.log.Logger;

public class TodoListFragmentActivity extends SherlockFragmentActivity
        implements FragmentManager.OnBackStackChangedListener, TodoListFragment.TodoListSelectedListener,
TodoEditFragment.TodoEditSavedListener {
    private TodoListFragment todoListFragment;
    private TodoEditFragment todoEditFragment;
    private long listId;
    private TodoList currentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todo_list_fragment);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        todoListFragment = (TodoListFragment) getSupportFragmentManager().findFragmentById(R.id.todoListFragment);
        todoEditFragment = (TodoEditFragment) getSupportFragmentManager().findFragmentById(R.id.todoEditor);

        // Listeners are wired only when the editor fragment is in this layout. In a layout without
        // it, this activity registers no selection listener on the list fragment.
        if (todoEditFragment != null) {
            todoListFragment.setTodoListSelectedListener(this);
            todoEditFragment.setTodoEditSavedListener(this);
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle params = intent.getExtras();
            if (params != null) {
                // Bundle.getLong returns 0 when the extra is absent, so a missing id leaves listId
                // at 0.
                listId = params.getLong(ITodoConstants.ID_EXTRA);
                currentList = params.getParcelable(ITodoConstants.TODO_LIST_EXTRA);
                todoListFragment.setList(currentList);
                if (todoEditFragment != null) {
                    todoEditFragment.setList(currentList);
                }
            } else {
                // Without extras, listId stays 0 and currentList stays null, and neither fragment
                // is given a list.
                Logger.error("No Statup params");
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackStackChanged() {

    }

    @Override
    public void todoSelected(Todo todo) {
        // With no editor fragment, a selection has no effect here.
        if (todoEditFragment != null) {
            todoEditFragment.setTodo(listId, todo);
        }
    }

    @Override
    public void todoSaved(Todo todo, boolean isEditing) {
        // currentList is the object read from the intent at startup and is not reloaded here.
        todoListFragment.setList(currentList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (todoListFragment != null) {
            todoListFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (todoEditFragment != null) {
            todoEditFragment.onActivityResult(requestCode, resultCode, data);
        }
        // The support library decodes the request codes of fragments' own
        // startActivityForResult calls and hands each result to the fragment that asked.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
