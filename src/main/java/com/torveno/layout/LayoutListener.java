/*
 * Callback interface whose implementer receives a ViewGroup when layoutFinished is called.
 */
package com.torveno.layout;

import android.view.ViewGroup;

public interface LayoutListener {
	void layoutFinished(ViewGroup viewGroup);
}
