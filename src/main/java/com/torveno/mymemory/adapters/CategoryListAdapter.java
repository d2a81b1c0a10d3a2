/*
 * Backs a checkbox list with an in-memory list of categories, showing each category's name on a
 * transparent background. Adding, replacing or clearing categories notifies the view, and
 * replacing also clears checkbox state first. A row's position serves as its id.
 */
package com.torveno.mymemory.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.torveno.mymemory.R;
import com.torveno.mymemory.todos.Category;
import com.torveno.views.CheckBoxListBaseAdapter;
import com.torveno.views.CheckboxText;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends CheckBoxListBaseAdapter {

    protected List<Category> categories = new ArrayList<Category>();

    public CategoryListAdapter(Activity a, View.OnClickListener onClickListener) {
        super(a, onClickListener);
    }

    public void addCategory(Category category) {
        categories.add(category);
        notifyDataSetChanged();
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        // The given list is kept as is, not copied, so the caller and this adapter share it.
        this.categories = categories;
        clearCheckboxes();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    /**
     * Names match without regard to case, so "Work" matches "work". An empty list gives false.
     */
    public boolean contains(String categoryString) {
        boolean found=false;
        for (Category category : categories) {
            if (category.getName().equalsIgnoreCase(categoryString)) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they shift when categories are added or removed.
        return i;
    }

    public void removeAll()
    {
        categories.clear();
        notifyDataSetChanged();
    }

    @Override
    protected void setViewData(final int i, CheckboxText checkboxText, ViewGroup viewGroup) {
        Category category = (Category) getItem(i);
        checkboxText.setBackgroundResource(R.color.transparent);
        checkboxText.getTextView().setText(category.getName());
    }
}
