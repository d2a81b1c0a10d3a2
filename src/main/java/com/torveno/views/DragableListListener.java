package com.torveno.views;

import android.graphics.Bitmap;
import android.view.ViewGroup;

/**
 * Told by DragableListView and DraggableGridView about a row being dragged by its grabber.
 */
public interface DragableListListener {

    /**
     * The dragged row, first touched at position from, is now over position to.
     */
    void drag(int from, int to);

    /**
     * The row first touched at position from was released over position to.
     */
    void drop(int from, int to);

    void remove(int which);

    /**
     * A drag of the row item starts at x, y (coordinates in the list).
     *
     * @return the picture of the row that follows the finger
     */
    Bitmap startDragging(int x, int y, ViewGroup item);
}
