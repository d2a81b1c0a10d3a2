/*
 * Callback interface whose implementer receives the child ViewGroup passed to measureFinished.
 */
package com.torveno.layout;

import android.view.ViewGroup;

public interface MeasureListener {
	void measureFinished(ViewGroup child);
}
