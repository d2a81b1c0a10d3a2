package com.torveno.views;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

/**
 * Drags a row of a list or grid by its grabber, the strip of the drag icon's width at the row's
 * right edge. A touch down there starts the drag: the listener's picture of the row follows the
 * finger in the list's overlay, drag(from, to) is called whenever the finger comes over another
 * row, and drop(from, to) on release, from being the row touched and to the last row under the
 * finger. A cancelled gesture drops the row where it was.
 */
class RowDragger {
    private final AbsListView list;
    private DragableListListener listener;
    private int iconWidth;

    private BitmapDrawable dragImage;
    private int from = AdapterView.INVALID_POSITION;
    private int to = AdapterView.INVALID_POSITION;
    private int offsetX;
    private int offsetY;

    RowDragger(AbsListView list) {
        this.list = list;
    }

    void setListener(DragableListListener listener) {
        this.listener = listener;
    }

    void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    /**
     * @return true if the event is a touch down on a row's grabber and a drag has started
     */
    boolean startDrag(MotionEvent event) {
        if (listener == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        int position = list.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return false;
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (x < row.getRight() - iconWidth) {
            return false;
        }
        Bitmap bitmap = listener.startDragging(x, y, (ViewGroup) row);
        dragImage = new BitmapDrawable(list.getResources(), bitmap);
        offsetX = x - row.getLeft();
        offsetY = y - row.getTop();
        moveImage(x, y);
        list.getOverlay().add(dragImage);
        from = position;
        to = position;
        return true;
    }

    /**
     * @return true if a drag is going on and took the event
     */
    boolean onTouchEvent(MotionEvent event) {
        if (from == AdapterView.INVALID_POSITION) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveImage(x, y);
                if (overRow(x, y)) {
                    listener.drag(from, to);
                }
                break;
            case MotionEvent.ACTION_UP:
                overRow(x, y);
                drop(to);
                break;
            case MotionEvent.ACTION_CANCEL:
                drop(from);
                break;
        }
        return true;
    }

    /**
     * Notes the row under x, y as the drop target.
     *
     * @return true if that is another row than before
     */
    private boolean overRow(int x, int y) {
        int position = list.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION || position == to) {
            return false;
        }
        to = position;
        return true;
    }

    private void moveImage(int x, int y) {
        int left = x - offsetX;
        int top = y - offsetY;
        dragImage.setBounds(left, top, left + dragImage.getIntrinsicWidth(), top + dragImage.getIntrinsicHeight());
        list.invalidate();
    }

    private void drop(int target) {
        list.getOverlay().remove(dragImage);
        dragImage = null;
        int source = from;
        from = AdapterView.INVALID_POSITION;
        to = AdapterView.INVALID_POSITION;
        listener.drop(source, target);
    }
}
