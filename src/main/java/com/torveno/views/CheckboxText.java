package com.torveno.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A check-box row. It takes over the children, padding, height and background of an inflated
 * row layout whose root is a RelativeLayout (res/layout/checkbox_layout.xml) holding a CheckBox
 * with id "checkbox" and a TextView with id "textView", so the check box's parent is this row.
 */
public class CheckboxText extends RelativeLayout {
    private CheckBox checkBox;
    private TextView textView;

    public CheckboxText(Activity activity, ViewGroup layout) {
        super(activity);
        setLayoutParams(layout.getLayoutParams());
        setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom());
        setMinimumHeight(layout.getMinimumHeight());
        setBackgroundDrawable(layout.getBackground());
        while (layout.getChildCount() > 0) {
            View child = layout.getChildAt(0);
            layout.removeViewAt(0);
            addView(child);
        }
        String packageName = activity.getPackageName();
        checkBox = (CheckBox) findViewById(activity.getResources().getIdentifier("checkbox", "id", packageName));
        textView = (TextView) findViewById(activity.getResources().getIdentifier("textView", "id", packageName));
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextViewText(String text) {
        textView.setText(text);
    }
}
