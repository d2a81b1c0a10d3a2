package com.torveno.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView whose rows can be reordered by dragging them by their grabber, a strip of the drag icon's
 * width at the row's right edge (see RowDragger); the DragableListListener hears the drag and
 * the drop.
 */
public class DraggableGridView extends GridView {
    private final RowDragger rowDragger = new RowDragger(this);

    public DraggableGridView(Context context) {
        super(context);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragableListListener(DragableListListener listener) {
        rowDragger.setListener(listener);
    }

    /**
     * @param width width in pixels of the grabber strip at each row's right edge
     */
    public void setDragableIconWidth(int width) {
        rowDragger.setIconWidth(width);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return rowDragger.startDrag(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return rowDragger.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
