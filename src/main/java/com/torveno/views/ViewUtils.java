package com.torveno.views;

import android.view.View;

/**
 * Small view helpers.
 */
public class ViewUtils {

    /**
     * @return the view with the given id in the tree rooted at view (view itself included), or null
     */
    public static View findViewById(View view, int id) {
        return view.findViewById(id);
    }
}
