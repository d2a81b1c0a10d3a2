/*
 * Collects the constants shared across activities: request codes for startActivityForResult,
 * notification ids, preference names, intent extra keys and a broadcast action. As interface
 * fields they are implicitly public, static and final, and a class that implements the interface,
 * as CategoryActivity does, can use them unqualified.
 */
package com.torveno.mymemory.activity;

public interface ITodoConstants {

	/**
	 * Request codes 0 to 6 are distinct, so onActivityResult can tell which child activity
	 * replied.
	 */
	int LIST_ACTIVITY_INDEX = 0;
	int TODO_LIST_ACTIVITY_INDEX = 1;
	int TODO_EDIT_ACTIVITY_INDEX = 2;
	int CATEGORY_ACTIVITY_INDEX = 3;
	int REPEAT_ACTIVITY_INDEX = 4;
	int CATEGORY_EDIT_ACTIVITY_INDEX = 5;
	int SCHEDULED_ITEMS_ACTIVITY_INDEX = 6;
	int EVERNOTE_RESULT = 200;
	int FILE_BROWSER_RESULT = 100;
	/**
	 * This is a dialog id, not a request code, so sharing the value 0 with LIST_ACTIVITY_INDEX
	 * causes no clash.
	 */
	int DIALOG_PROGRESS_ID = 0;

	//Sync Local Notify Id
	int NOTIFY_SYNC_ID = 1002;
	
	//Alert Local Notify Id
	int NOTIFY_TODO_ID = 1001;

	//Preference Names
	String MYMEMORY_PREFS = "MyMemoryPrefs";
	String MEMORY_SORT_ORDER_PREF = "memory_sort_order_pref";
	String MEMORY_LIST_SORT_ORDER_PREF = "memory_list_sort_order_pref";
	String ADD_EVERNOTE_CHECKBOX = "Add_EverNote_Checkbox";
	String ADD_EVERNOTE_NOTEBOOK_CHECKBOX = "Add_EverNote_Notebook_Checkbox";
	String DELETE_EVERNOTE_NOTE_CHECKBOX = "Delete_EverNote_Note_Checkbox";
	String DELETE_EVERNOTE_NOTEBOOK_CHECKBOX = "Delete_EverNote_NoteBook_Checkbox";
	
	//Shared Intent Extra Items
	String TODO_LIST_ACTIVITY = "TodoListActivity";
	/**
	 * Extra keys carry the package prefix. Sender and receiver must use the same constant, as the
	 * category list and editor do with CATEGORY_EXTRA and CATEGORYID_EXTRA.
	 */
	String TODO_EXTRA = "com.torveno.mymemory.todo";
	String TODO_LIST_EXTRA = "com.torveno.mymemory.todoList";
	String CATEGORY_EXTRA = "com.torveno.mymemory.category";
	String CATEGORYID_EXTRA = "com.torveno.mymemory.categoryId";	
	String LISTID_EXTRA = "com.torveno.mymemory.listId";
	String TODOID_EXTRA = "com.torveno.mymemory.todoId";
	String BOOT_EXTRA = "com.torveno.mymemory.boot";
	String ACTIVITY_EXTRA = "com.torveno.mymemory.activity";
	String ID_EXTRA = "com.torveno.mymemory.Id";
	
	// Selection of events
	String BROADCAST_TODO_ACTION = "com.torveno.mymemory.TodoActionEvent";
}
