/*
 * Shows the category list and lets the user add, edit and delete categories. The list adapter is
 * filled from Categories at creation and refilled from the application object after deletes and
 * some editor replies. Adding and editing both launch CategoryEditActivity with the same request
 * code. The editing flag, set just before each launch, tells onActivityResult which kind of reply
 * it is handling. Row taps arrive through onClick because the activity hands itself to the adapter
 * as the click listener.
 */
package com.torveno.mymemory.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torveno.list.ViewWrapper;
import com.torveno.mymemory.MyMemoryApp;
import com.torveno.mymemory.R;
import com.torveno.mymemory.adapters.CategoryListAdapter;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Categories;
import com.torveno.mymemory.todos.Category;
import com.torveno.util.log.Logger;

import java.util.List;

public class CategoryActivity extends SherlockActivity implements View.OnClickListener, ITodoConstants {
	private CategoryListAdapter listAdapter;
	/**
	 * Set true when a row is opened for editing and false before an add. onActivityResult reads
	 * it, so it must be set before startActivityForResult is called.
	 */
	private boolean editing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.category_list, null);
		ListView listView = (ListView)view.findViewById(android.R.id.list);

		// The activity is passed as both the context and the View.OnClickListener, which is how
		// taps on rows reach onClick below.
		listAdapter = new CategoryListAdapter(this, this);
		listView.setAdapter(listAdapter);
		popuplateCategories();
		setContentView(view);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void deleteCategories() {
		// Checked items are list positions, not category ids. An empty selection only shows a
		// centred toast and opens no dialog.
		List<Integer> checked = listAdapter.getCheckedItems();
		if (checked.size() == 0) {
			Toast toast = Toast.makeText(this, R.string.nothingSelected, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.deleteCategoryQuestion)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							// The selection is read again when Delete is pressed, and each
							// position indexes the adapter's current category list.
							List<Integer> checked = listAdapter.getCheckedItems();
							TodoDatabaseHelper helper = new TodoDatabaseHelper(CategoryActivity.this);
							List<Category> categories = listAdapter.getCategories();
							for (int index : checked) {
								Category category = categories.get(index);
								// Entries with id -1 have no stored row, like the placeholder
								// built in deleteCategoryDatabase, so they are skipped rather than
								// sent to the database.
								if (category.getId() != -1) {
									helper.deleteCategory(category);
								}
							}
							// Rather than removing rows from the adapter one index at a time, the
							// whole list is reloaded once all deletes are done.
							readUpdatedCategories();
						}

					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
						}
					}).show();
		}
	}

	private void readUpdatedCategories() {
		MyMemoryApp todoapp = (MyMemoryApp)getApplication();
		List<Category> categories = todoapp.getCategories();
		listAdapter.setCategories(categories);
	}

	private void goHome() {
		finish();
	}

	private void deleteCategoryDatabase() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.deleteDatabase)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						TodoDatabaseHelper helper = new TodoDatabaseHelper(CategoryActivity.this);
						helper.deleteCategories();
						// After every stored category is deleted, the adapter is cleared and given
						// a single placeholder with id -1, named by the none string. Categories is
						// then set to that one-item list so it matches what is shown.
						listAdapter.removeAll();
						Category category = new Category(-1, CategoryActivity.this.getString(R.string.none));
						listAdapter.addCategory(category);
						// Update local categories
						Categories.setCategories(listAdapter.getCategories());
					}

				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.category_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true and anything else goes to the superclass. The home arrow just
		// finishes, returning to the previous activity.
		switch (item.getItemId()) {
			case R.id.addMenu:
				addCategory();
				break;
			case R.id.deleteMenu:
				deleteCategories();
				break;
			case android.R.id.home:
				finish();
                break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void popuplateCategories() {
		List<Category> categories = Categories.getCategories();
		listAdapter.setCategories(categories);
	}

	private void addCategory() {
		// An add starts the editor with no extras, so it finds no CATEGORYID_EXTRA and opens empty
		// in add mode.
		editing = false;
		Intent intent = new Intent(this, CategoryEditActivity.class);
		startActivityForResult(intent, CATEGORY_EDIT_ACTIVITY_INDEX);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An add reply carries the whole Category under CATEGORY_EXTRA and is appended locally
		// when it was stored (an empty name stores nothing and leaves the id -1). An edit reply
		// carries only CATEGORYID_EXTRA, so the parcelable is null and the list is reread, as it
		// is after an add that stored nothing. A null Intent changes nothing.
		if (resultCode == RESULT_OK && requestCode == CATEGORY_EDIT_ACTIVITY_INDEX) {
			if (data != null) {
				Category category = data.getParcelableExtra(CATEGORY_EXTRA);
				if (category != null && category.getId() != -1 && !editing) {
					listAdapter.addCategory(category);
				} else {
					// Reread the category list
					readUpdatedCategories();
				}
			}
		}
	}

	@Override
    protected void onResume() {
        // The title is set on every resume, not only at creation.
        super.onResume();
        //Visually show title of Activity
        setTitle(R.string.categories);
	}

	public void onClick(View view) {
		Logger.debug(this, "CategoryActivity: onClick view " + view.getClass().toString());
		// Capture the caller row and go work with it
		Object data = view.getTag();
		// Is it an integer position?
		if (data != null && data instanceof Integer) {
			Integer position = (Integer)data;
			ViewWrapper wrapper = listAdapter.getViewWrapper(position);
			if (wrapper == null) {
				Logger.error("Wrapper is null for view " + view.getClass().toString());
			} else {
				// Position 0 is never opened for editing, so a tap on it does nothing.
				if (position != 0) {
					// Edit it
					editing = true;
					// The item is looked up by the wrapper's own position, and only its id is
					// sent, under CATEGORYID_EXTRA, which puts the editor in update mode.
					Category category = (Category)listAdapter.getItem(wrapper.getPosition());
					Bundle extras = new Bundle();
					extras.putLong(CATEGORYID_EXTRA, category.getId());
					Intent intent = new Intent(this, CategoryEditActivity.class);
					intent.putExtras(extras);
					startActivityForResult(intent, CATEGORY_EDIT_ACTIVITY_INDEX);
				}
			}
		} else {
			Logger.error("Tag is null for view " + view.getClass().toString());
		}

	}
}
