package com.torveno.list;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter showing each item's toString() in a text row, e.g. for a Spinner.
 * The text view id 0 means the whole row layout is the TextView.
 */
public class TextAdapter<T> extends ArrayAdapter<T> {

    /**
     * @param textViewResourceId id of the TextView within the layout, or 0 if the layout is a TextView
     * @param context            context to inflate rows with
     * @param layoutRes          row layout
     * @param items              items shown; kept, not copied
     */
    public TextAdapter(int textViewResourceId, Context context, int layoutRes, List<T> items) {
        super(context, layoutRes, textViewResourceId, items);
    }
}
