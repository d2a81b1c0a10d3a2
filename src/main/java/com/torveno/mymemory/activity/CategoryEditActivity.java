package com.torveno.mymemory.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torveno.activity.FlipperActivity;
import com.torveno.mymemory.R;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Categories;
import com.torveno.mymemory.todos.Category;

public class CategoryEditActivity extends SherlockActivity {
	private EditText categoryField;
	private boolean editing = false;
	/**
	 * Replaced by the loaded category in update mode. In add mode this new instance is the one
	 * that gets named, stored and returned.
	 */
	private Category category = new Category();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.category_editor, null);
		categoryField = (EditText)view.findViewById(R.id.category);
		categoryField.requestFocus();
		setContentView(view);
		startup();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.category_edit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cancel and home finish without calling setResult, so the caller receives RESULT_CANCELED
		// and ignores the reply.
		switch (item.getItemId()) {
			case R.id.saveMenu:
				saveCategory();
				break;
			case R.id.cancelMenu:
				finish();
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void saveCategory() {
		String value = categoryField.getText().toString();
		// An empty or blank field skips the database write, but the activity still finishes with
		// RESULT_OK.
		if (value != null && value.trim().length() > 0) {
			// Surrounding spaces are removed before storing, so "  Work " is saved as "Work".
			value = value.trim();
			category.setName(value);
			TodoDatabaseHelper helper = new TodoDatabaseHelper(CategoryEditActivity.this);
			if (editing) {
				helper.updateCategory(category);
			} else {
				helper.addCategory(category);
			}
		}

		Intent intent = new Intent();
		// The reply shape follows the mode: an update returns only the id, and an add returns the
		// Category itself.
		if (editing) {
			intent.putExtra(ITodoConstants.CATEGORYID_EXTRA, category.getId());
		} else {
			intent.putExtra(ITodoConstants.CATEGORY_EXTRA, category);
		}
		//Hide the keyboard before completing
		FlipperActivity.hideKeyboard(this,categoryField);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void startup() {
		editing = false;
		categoryField.setText("");
		//Set title of Activity
		setTitle(R.string.addCategory);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getLong with a default of -1 treats a missing key the same as an add request.
			long id = extras.getLong(ITodoConstants.CATEGORYID_EXTRA, -1);
			if (id != -1) {
				editing = true;
				setTitle(R.string.updateCategory);
				category = Categories.getCategory(id);
				categoryField.setText(category.getName());
			}
		}

	}

	private void goHome() {
		finish();
	}

}
