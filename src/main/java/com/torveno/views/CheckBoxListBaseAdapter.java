package com.torveno.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torveno.list.ViewWrapper;
import com.torveno.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter of check-box rows (CheckboxText). Each shown row is tagged, as are its text and check
 * box, with its position as an Integer; a click on the row goes to the given click listener, a
 * click on the check box toggles the row's checked state, kept in slot 0 of the row's ViewWrapper.
 * Subclasses give the items (getCount, getItem) and fill each row in setViewData.
 */
public abstract class CheckBoxListBaseAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Slot of a ViewWrapper holding the row's checked state as a Boolean.
     */
    protected static final int CHECKED_SLOT = 0;

    protected Activity activity;
    protected boolean debugging = false;
    /**
     * Row state by position, in ascending position order.
     */
    protected Map<Integer, ViewWrapper> adapterData = new TreeMap<Integer, ViewWrapper>();
    protected View.OnClickListener onClickListener;

    public CheckBoxListBaseAdapter(Activity activity, View.OnClickListener onClickListener) {
        this.activity = activity;
        this.onClickListener = onClickListener;
    }

    /**
     * @return the checked positions, ascending
     */
    public List<Integer> getCheckedItems() {
        List<Integer> checked = new ArrayList<Integer>();
        for (ViewWrapper wrapper : adapterData.values()) {
            if (Boolean.TRUE.equals(wrapper.getData(CHECKED_SLOT))) {
                checked.add(wrapper.getPosition());
            }
        }
        return checked;
    }

    /**
     * Unchecks every row; the shown rows follow on the next notifyDataSetChanged.
     */
    public void clearCheckboxes() {
        adapterData.clear();
    }

    /**
     * @return the state of the row at position, or null if that row was never shown
     */
    public ViewWrapper getViewWrapper(int position) {
        return adapterData.get(position);
    }

    /**
     * Makes a new row from the application's layout checkbox_layout.
     */
    protected CheckboxText createCheckboxView(ViewGroup viewGroup) {
        int layout = activity.getResources().getIdentifier("checkbox_layout", "layout", activity.getPackageName());
        ViewGroup checkboxLayout = (ViewGroup) activity.getLayoutInflater().inflate(layout, viewGroup, false);
        return new CheckboxText(activity, checkboxLayout);
    }

    /**
     * Fills the row view for the item at index.
     */
    protected abstract void setViewData(int index, CheckboxText view, ViewGroup viewGroup);

    /**
     * Stores the checked state of the row whose check box (tagged with its position) changed.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        int position = (Integer) compoundButton.getTag();
        if (debugging) {
            Logger.debug(this, "onCheckedChanged position " + position + " checked " + checked);
        }
        adapterData.get(position).setData(CHECKED_SLOT, checked);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        CheckboxText view;
        if (convertView instanceof CheckboxText) {
            view = (CheckboxText) convertView;
        } else {
            view = createCheckboxView(viewGroup);
        }
        ViewWrapper wrapper = adapterData.get(position);
        if (wrapper == null) {
            wrapper = new ViewWrapper(position);
            adapterData.put(position, wrapper);
        }
        Integer tag = position;
        view.setTag(tag);
        view.getTextView().setTag(tag);
        view.setOnClickListener(onClickListener);

        CheckBox checkBox = view.getCheckBox();
        checkBox.setTag(tag);
        // Show the stored state without reporting it as a change
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(Boolean.TRUE.equals(wrapper.getData(CHECKED_SLOT)));
        checkBox.setOnCheckedChangeListener(this);

        setViewData(position, view, viewGroup);
        return view;
    }
}
