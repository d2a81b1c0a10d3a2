package com.torveno.mymemory.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torveno.activity.FlipperActivity;
import com.torveno.list.TextAdapter;
import com.torveno.list.ViewWrapper;
import com.torveno.mymemory.R;
import com.torveno.mymemory.activity.ITodoConstants;
import com.torveno.mymemory.activity.TodoEditActivity;
import com.torveno.mymemory.adapters.SORT_ORDER;
import com.torveno.mymemory.adapters.TodoListAdapter;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Todo;
import com.torveno.mymemory.todos.TodoList;
import com.torveno.util.Utils;
import com.torveno.util.log.Logger;
import com.torveno.views.DragableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * List of tasks/memories
 */
public class TodoListFragment extends SherlockListFragment implements View.OnClickListener 
{
	/**
	 * Created in onViewCreated. The menu actions, onClick and populateTodos all go through it, so
	 * they rely on the view already existing.
	 */
	private TodoListAdapter 	listAdapter;
	private long				listId;
	private TodoList			currentList;				// The list of memories we are displaying in this view
	private String				evernoteId;					// Id of the notebook in Evernote
	protected TodoListSelectedListener todoListSelectedListener;		// Listener for todo selected
	private boolean				editing = false;		// Lets us know we are editing a memory
	/**
	 * This must differ from request code 2, which onActivityResult uses for the edit activity, and
	 * from the editor's voice codes 10 and 11, since the activity hands every result to both.
	 */
	private static final int 	MEMORY_VOICE_RECOGNITION_REQUEST_CODE = 12;  
	private TodoList			moveTodoList;
	private boolean 							debugging = true;
	/**
	 * Shows a todo that either Add made: the list is reloaded, the todo selected and scrolled to.
	 */
	private final TodoDatabaseHelper.TodoFinished todoAdded = new TodoDatabaseHelper.TodoFinished()
	{
		@Override
		public void finished(final Todo todo) 
		{
			// With a note to make, this runs on the database helper's thread; the screen
			// is updated on the UI thread.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					populateTodos();
					if (todoListSelectedListener != null)
					{
						todoListSelectedListener.todoSelected(todo);
					}
					ListView listView = getListView();
					int pos = listAdapter.findTodoPosition(todo);
					if (pos != -1)
					{
						listView.smoothScrollToPosition(pos);
					}
					else
					{
						Logger.error(this, "Could not find position in list for todo " + todo.getName());
					}
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view. The
		// layout's list must be a DragableListView, because onViewCreated casts it.
		View mainLayout = inflater.inflate(R.layout.todo_list, container, false);
        return mainLayout;
	}

    /**
     * Checked positions are read once, when the dialog opens, and the Move button uses that
     * snapshot. With nothing checked, a centred toast is shown and no dialog opens.
     */
    private void moveTodo() 
    {
    	final List<Integer> checkedItems = listAdapter.getCheckedItems();
    	if (checkedItems.size() == 0)
    	{
			Toast toast = 	Toast.makeText(getActivity(), R.string.nothingSelected,Toast.LENGTH_LONG);
		    toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
			return;
    	}
    	LayoutInflater factory = LayoutInflater.from(getActivity());
        final View addView = factory.inflate(R.layout.move_todo, null);
        Spinner listSpinner = (Spinner)addView.findViewById(R.id.listSpinner);
		TodoDatabaseHelper helper = new TodoDatabaseHelper(getActivity());
		List<TodoList> lists = helper.getLists();
        TreeSet<TodoList> sortedLists = new TreeSet(lists);
        TextAdapter sortAdapter = new TextAdapter(0, getActivity(), android.R.layout.simple_spinner_item,new ArrayList(sortedLists));
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listSpinner.setAdapter(sortAdapter);
        listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
            public void onItemSelected(AdapterView av, View aView, int position, long id) 
            {
                //get the spinner selection
            	moveTodoList = (TodoList)av.getItemAtPosition(position);
            } 

            public void onNothingSelected(AdapterView<?> arg0) 
            {
            }
        });
        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.moveMemory)
        .setView(addView)
        .setPositiveButton(R.string.move, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
        		TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());
            	for (Integer item : checkedItems)
            	{
            		Todo todo = (Todo)listAdapter.getItem(item);
            		todo.setListId(moveTodoList.getId());
            		todoDatabaseHelper.moveTodo(todo);
            	}
            	
            	populateTodos();
            }
        })
        .setNegativeButton(R.string.cancel, null)

        .show();    	                       	
    }    
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
        super.onActivityCreated(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
		// this fragment.
		setHasOptionsMenu(true);
	}

	public void setTodoListSelectedListener(TodoListSelectedListener todoListSelectedListener) 
	{
		this.todoListSelectedListener = todoListSelectedListener;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
    	ListView listView = getListView();
		// The fragment itself is passed as the third argument. onClick expects each clicked row
		// view to carry its row position as an Integer tag.
		listAdapter = new TodoListAdapter(getActivity(),listView,this);
		setListAdapter(listAdapter);
		// The adapter also serves as the drag listener, and the list is told the intrinsic width
		// of the grabber drawable.
		DragableListView dListView = (DragableListView)listView;
		dListView.setDragableListListener(listAdapter);
		Resources resources = getActivity().getResources();
        Drawable dragIcon = resources.getDrawable(R.drawable.resort_grabber);
		dListView.setDragableIconWidth(dragIcon.getIntrinsicWidth());
	}

	/**
	 * Maps 0 to DATE_UPDATED, 1 to DATE_INSERTED, 2 to ALPHA and 3 to SORT. Any other value leaves
	 * the order unchanged but still saves it. The enum name is stored so that populateTodos can
	 * restore it with valueOf; for example, sortList(2) stores "ALPHA".
	 */
	private void sortList(int type)
	{
		switch(type)
		{
			case 0:
				listAdapter.setSortOrder(SORT_ORDER.DATE_UPDATED);
				break;
			case 1:
				listAdapter.setSortOrder(SORT_ORDER.DATE_INSERTED);
				break;
			case 2:
				listAdapter.setSortOrder(SORT_ORDER.ALPHA);
				break;										
			case 3:
				listAdapter.setSortOrder(SORT_ORDER.SORT);
				break;
		}
        SharedPreferences  tabPrefs = getActivity().getSharedPreferences(ITodoConstants.MYMEMORY_PREFS, Context.MODE_PRIVATE);
		// commit writes synchronously, so a populateTodos that runs right after reads the new
		// order.
		tabPrefs.edit().putString(ITodoConstants.MEMORY_SORT_ORDER_PREF, listAdapter.getSortOrder().name()).commit();
        
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        inflater.inflate(R.menu.todo_list_menu, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handled ids return true after the switch. Unknown ids go to the superclass.
        switch (item.getItemId())
        {
    		case R.id.deleteMenu:
                deleteTodos();
   				break;
        	case R.id.addMenu:
        		addTodo();
        		break;        
			case R.id.sortUpdatedMenu:
				sortList(0);
				break;
			case R.id.sortInsertedMenu:
				sortList(1);
				break;		
			case R.id.sortNameMenu:
				sortList(2);
				break;										
			case R.id.sortOrderedMenu:
				sortList(3);
				break;
			case R.id.addVoiceMenu:
				startMemoryRecognitionActivity();
				break;
			case R.id.moveMenu:
				moveTodo();
				break;	
			case R.id.renameMenu:
				renameTodo();
				break;
			case R.id.completeMenu:
				completeTodos();
				break;		
			case android.R.id.home:
	    		// app icon in action bar clicked; close the activity
	    		getActivity().finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
        }
        return true;
    }	

    private void addVoiceTodo(String name)
    {
    	// Need a name or silly
    	if (name != null)
    	{
    		name = name.trim();
    	}
        if (name != null && name.length() > 0)
        {
			TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());
			Todo todo = new Todo();
			todo.setName(name);
			todo.setListId(listId);
			todo.setEverNoteNoteBookId(evernoteId);
	        SharedPreferences  tabPrefs = getActivity().getSharedPreferences(ITodoConstants.MYMEMORY_PREFS, Context.MODE_PRIVATE);
			boolean add_everNote_checkbox = tabPrefs.getBoolean(ITodoConstants.ADD_EVERNOTE_CHECKBOX, false);
		    todoDatabaseHelper.addTodo(todo, add_everNote_checkbox, todoAdded);
        }  		
    }    
    
	/**
     * Fire an intent to start the voice recognition activity.
     */
    private void startMemoryRecognitionActivity() 
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
        getActivity().getString(R.string.speakNotes));
        // This starts from the activity, not the fragment, so the result arrives at the activity's
        // onActivityResult. It reaches this fragment's handler only if the activity passes it on
        // with request code 12.
        getActivity().startActivityForResult(intent, MEMORY_VOICE_RECOGNITION_REQUEST_CODE);
    }

	/**
	 * Only delegates to endFragment.
	 */
	private void goHome() 
	{
		endFragment();
	}

	/**
	 * On a large screen in landscape, the top back-stack entry is popped if there is one;
	 * otherwise the screen is left as is. On any other screen the whole activity is finished.
	 */
	private void endFragment()
	{
        if (Utils.isLandscape(getActivity()) && Utils.isLargeScreen(getActivity()))
        {
        	// See if more on the stack, could be if someone speeded here to this view and created "Back" entry
        	if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
        	{
        		getActivity().getSupportFragmentManager().popBackStack();
        	}
        }
        else
        {
        	getActivity().finish();
        }		
	}
	
	private void renameTodo()
    {
    	final List<Integer> checkedItems = listAdapter.getCheckedItems();
    	if (checkedItems.size() == 0)
    	{
			Toast toast = 	Toast.makeText(getActivity(), R.string.nothingSelected,Toast.LENGTH_LONG);
		    toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
			return;
    	}
    	LayoutInflater factory = LayoutInflater.from(getActivity());
        final View addView = factory.inflate(R.layout.add_list, null);
    	EditText listname = (EditText)addView.findViewById(R.id.listname);
    	final Integer i = checkedItems.get(0);
		final Todo todo = (Todo)listAdapter.getItem(i);
		// The field starts with the current name so the user edits it rather than retyping.
		listname.setText(todo.getName());
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.rename).setView(addView)
			.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int whichButton) 
		        {
		        	EditText listname = (EditText)addView.findViewById(R.id.listname);
		        	String name = listname.getText().toString();
		        	if (name != null && name.length() > 0)
		        	{
		        		todo.setName(name);
		        		TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());
		        		todoDatabaseHelper.updateTodo(todo);
		        		populateTodos();
		        	}
		        }
		    })
		    .setNegativeButton(R.string.cancel, null)
		    .show();
    }    

    /**
     * Shows the add dialog. The Evernote checkbox starts from the saved preference, and each click
     * stores its new state at once, so the choice is kept even if the dialog is cancelled.
     */
    private void addTodo()
    {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View addView = factory.inflate(R.layout.add_list, null);

        // Set checkbox and handler for various options for this dialog
        final SharedPreferences  tabPrefs = getActivity().getSharedPreferences(ITodoConstants.MYMEMORY_PREFS, Context.MODE_PRIVATE);
		final boolean add_everNote_checkbox = tabPrefs.getBoolean(ITodoConstants.ADD_EVERNOTE_CHECKBOX, false);
		final CheckBox addCheckbox = (CheckBox)addView.findViewById(R.id.add);
		addCheckbox.setChecked(add_everNote_checkbox);
		addCheckbox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
                tabPrefs.edit().putBoolean(ITodoConstants.ADD_EVERNOTE_CHECKBOX, addCheckbox.isChecked()).commit();	
			}        	
        });
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_todo).setView(addView)
        .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	EditText listname = (EditText)addView.findViewById(R.id.listname);
            	String name = listname.getText().toString();
            	if (name != null)
            	{
            		name = name.trim();
            	}
                // Trimming first means text of only spaces counts as empty and adds nothing.
                if (name != null && name.length() > 0)
                {
        			TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());
        			Todo todo = new Todo();
        			todo.setName(name);
        			todo.setListId(listId);
        			todo.setEverNoteNoteBookId(evernoteId);
        		    todoDatabaseHelper.addTodo(todo, addCheckbox.isChecked(), todoAdded);
                }
            }
        })
        .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // The keyboard is requested in onShow, once the dialog and its EditText are on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
			@Override
			public void onShow(DialogInterface dialog) 
			{
            	EditText listname = (EditText)addView.findViewById(R.id.listname);
        		FlipperActivity.showKeyboard(getActivity(), listname);
			}        	
        });
        dialog.show();
    }
    
    /**
     * Results from the edit activity and from voice recognition
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The code must match the startActivityForResult call in onClick.
		if (requestCode == ITodoConstants.TODO_EDIT_ACTIVITY_INDEX)
		{
			// Only an OK result reloads the list; a cancelled edit leaves the rows as they were.
			if (resultCode == Activity.RESULT_OK)
			{
				populateTodos();
			}
		}
		else if (requestCode == MEMORY_VOICE_RECOGNITION_REQUEST_CODE)
		{
    		if (resultCode == Activity.RESULT_OK)
            {
        		ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        		// Add to our list
        		String memoryStatement = thingsYouSaid.get(0);
        		addVoiceTodo(memoryStatement);
            }				
		}
	}	
    
	@Override
	public void onClick(View v) 
	{
		if (debugging)
		{
			Logger.debug(this, "OnClick");
		}
		// A checkbox click does nothing here. Checked state is read later through getCheckedItems
		// when a menu action runs.
		if (v instanceof CheckBox)
		{
			// Nothing right now, just checked the box
		}
		else
		{
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer)
			{
				int position = (Integer)tag;
				ViewWrapper wrapper = listAdapter.getViewWrapper(position);
				if (wrapper == null)
				{
					Logger.error("Wrapper is null for view " + v.getClass().toString());
					return;
				}
				else
				{
					editing = true;
			        Todo todo = (Todo)listAdapter.getItem(wrapper.getPosition());
			        if (this.todoListSelectedListener != null)
			        {
			        	todoListSelectedListener.todoSelected(todo);
			        }
			        else
					{
			    		// With no listener on Honeycomb or later, the click selects nothing and
			    		// opens nothing.
			    		if (Utils.isGreaterThanHoneyComb() == false)
			    		{
			    			// V2/V3 world
			    			Intent intent = new Intent(getActivity(), TodoEditActivity.class);
			    			intent.putExtra(ITodoConstants.LISTID_EXTRA, listId);
			    			intent.putExtra(ITodoConstants.TODOID_EXTRA, todo.getId());
			    			startActivityForResult(intent, ITodoConstants.TODO_EDIT_ACTIVITY_INDEX);
			    		}
					}
				}
			}
			else
			{
				Logger.error("Tag is null for view " + v.getClass().toString());
			}
		}
	}

	/**
	 * Needs the fragment attached and its view created, since it sets the action bar title and
	 * calls populateTodos, which uses listAdapter. It keeps the list's id and Evernote id for
	 * later adds.
	 */
	public void setList(TodoList todoList)
	{
		this.listId = todoList.getId();
		this.currentList = todoList;
		evernoteId = currentList.getEverNoteId();
		getSherlockActivity().getSupportActionBar().setTitle(todoList.getName());
		populateTodos();
	}
	
	private void populateTodos()
	{
        TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());
        todoDatabaseHelper.startTransaction();
        List<Todo> todos = todoDatabaseHelper.getTodos(listId);
        todoDatabaseHelper.fillTodoSchedules(todos);
        if (debugging)
        {
        	for (Todo todo : todos)
        	{
        		Logger.debug(this, "Todo " + todo.getName() + " has id " + todo.getId() + " and list id " + todo.getListId() + 
        				" schedule id " + todo.getScheduleId() + " last updated " + todo.getLastUpdated());
        		if (todo.getSchedule() != null)
        		{
        			Logger.debug(this, "Schedule Current Date: " + todo.getSchedule().getCurrentDate());
        		}
        	}
        }
        todoDatabaseHelper.endTransaction();
        listAdapter.setTodos(todos);
        SharedPreferences  tabPrefs = getActivity().getSharedPreferences(ITodoConstants.MYMEMORY_PREFS, Context.MODE_PRIVATE);
        String sortOrder = tabPrefs.getString(ITodoConstants.MEMORY_SORT_ORDER_PREF,null);
        if (sortOrder != null)
        {
        	SORT_ORDER order = SORT_ORDER.valueOf(sortOrder);
        	if (order != listAdapter.getSortOrder())
        	{
        		listAdapter.setSortOrder(order);
        	}
        }
	}
	
	private void completeTodos()
	{
		List<Integer>checkedItems = listAdapter.getCheckedItems();
    	if (checkedItems.size() == 0)
    	{
			Toast toast = 	Toast.makeText(getActivity(), R.string.nothingSelected,Toast.LENGTH_LONG);
		    toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
    	}
    	else
    	{
    		// Just mark completed
    		TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());
    		for (Integer check : checkedItems)
    		{
    			Todo todo = (Todo)listAdapter.getItem(check);
    			todo.setCompleted(true);
    			todoDatabaseHelper.updateTodo(todo);
    		}
        	populateTodos();
    	}
	}	
	
	/**
	 * Asks for confirmation before deleting. The Evernote checkbox is saved on every click, the
	 * same way as in addTodo.
	 */
	private void deleteTodos()
	{
		List<Integer>checkedItems = listAdapter.getCheckedItems();
    	if (checkedItems.size() == 0)
    	{
			Toast toast = 	Toast.makeText(getActivity(), R.string.nothingSelected,Toast.LENGTH_LONG);
		    toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
    	}
    	else
    	{
    		LayoutInflater factory = LayoutInflater.from(getActivity());
            final View deleteView = factory.inflate(R.layout.delete_todo, null);
             // Set checkbox and handler for various options for this dialog
    		final SharedPreferences  tabPrefs = getActivity().getSharedPreferences(ITodoConstants.MYMEMORY_PREFS, Context.MODE_PRIVATE);
    		final boolean delete_everNote_checkbox = tabPrefs.getBoolean(ITodoConstants.DELETE_EVERNOTE_NOTE_CHECKBOX, false);
    		final CheckBox deleteCheckbox = (CheckBox)deleteView.findViewById(R.id.delete);
    		deleteCheckbox.setChecked(delete_everNote_checkbox);
    		deleteCheckbox.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v) 
    			{
                    tabPrefs.edit().putBoolean(ITodoConstants.DELETE_EVERNOTE_NOTE_CHECKBOX, deleteCheckbox.isChecked()).commit();	
    			}        	
            });
    		
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(deleteView).setTitle(R.string.deleteMemoryQuestion).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
            {
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{
    				// Checked positions are read again when Delete is pressed, not taken from when
    				// the dialog opened.
    				List<Integer>checkedItems = listAdapter.getCheckedItems();
	        		TodoDatabaseHelper todoDatabaseHelper = new TodoDatabaseHelper(getActivity());
	        		for (Integer check : checkedItems)
	        		{
	        			Todo todo = (Todo)listAdapter.getItem(check);
	        			todoDatabaseHelper.deleteTodo(todo, deleteCheckbox.isChecked());
	        		}
	            	populateTodos();
    			}
   
    		})
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{
    				
    			}
   
    		})
    		.show();
    	}
	}
	
	/**
	 * Listener to catch todo selected
	 */
	public interface TodoListSelectedListener
	{
		public void todoSelected(Todo todo);
	}
}
