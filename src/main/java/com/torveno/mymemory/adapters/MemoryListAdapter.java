package com.torveno.mymemory.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torveno.mymemory.R;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.TodoList;
import com.torveno.util.AbstractAsync;
import com.torveno.util.log.Logger;
import com.torveno.views.CheckBoxListBaseAdapter;
import com.torveno.views.CheckboxText;
import com.torveno.views.DragableListListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class MemoryListAdapter extends CheckBoxListBaseAdapter implements DragableListListener {
    /**
     * After setLists this is the caller's own list object, and sorting or dropping reorders it in
     * place.
     */
    protected List<TodoList>lists = new ArrayList<TodoList>();
    /**
     * setLists does not sort, so this order takes effect only when setOrder is called.
     */
    protected SORT_ORDER order = SORT_ORDER.DATE_UPDATED;


    public MemoryListAdapter(Activity a, View.OnClickListener onClickListener) {
        super(a, onClickListener);
    }

    /**
     * Appended at the end without sorting, whatever the current order.
     */
    public void addTodoList(TodoList todoList) {
        lists.add(todoList);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the first entry with the same id in place. With no match nothing changes. No notify
     * is posted, so the view updates on its next refresh.
     */
    public void updateTodoList(TodoList todoList) {
        int i=0;
        for (TodoList aList : lists) {
            if (aList.getId() == todoList.getId()) {
                lists.set(i, todoList);
                break;
            }
            i++;
        }
    }

    public List<TodoList> getLists() {
        return lists;
    }

    public void setLists(List<TodoList> lists) {
        this.lists = lists;
        // Only entries with order 0 are numbered, and the list keeps its given sequence.
        setListOrder(false);
        clearCheckboxes();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setOrder(SORT_ORDER sortOrder) {
        this.order = sortOrder;
        doSort();
    }

    public SORT_ORDER getOrder() {
        return order;
    }

    private void doSort() {
        // The TreeSet keeps one element per comparator-equal group. No case returns 0, so no
        // entry is dropped.
        TreeSet<TodoList> sorted = new TreeSet<TodoList>(new TodoListSorter(order));
        sorted.addAll(lists);
        // The same list object is cleared and refilled, so its holder also sees the sorted
        // sequence.
        lists.clear();
        lists.addAll(sorted);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * With force, every entry gets its position counted from 1. Without force, only zero entries
     * do, e.g. orders [0,5,0] become [1,5,3]. 0 is left for lists not placed yet, so a stored
     * first place is not renumbered on the next load.
     */
    private void setListOrder(boolean force) {
        int i = 1;
        for (TodoList list : lists) {
            if (force || list.getListOrder() == 0) {
                list.setListOrder(i);
            }
            i++;
        }
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int i) {
        // Only the upper bound is checked here. A position past the end is logged and gives null.
        Object todoList=null;
        if (i >= lists.size()) {
            Logger.error(this, "MemoryListAdapter.getItem. Position "+i+" > size "+lists.size());
        } else {
            todoList = lists.get(i);
        }
        return todoList;
    }

    @Override
    protected CheckboxText createCheckboxView(ViewGroup viewGroup) {
        // Inflated with attachToRoot false, so the parent supplies layout parameters but the view
        // is not added to it here.
        ViewGroup layout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.checkbox_layout, viewGroup, false);
        return new CheckboxText(activity, layout);
    }

    @Override
    protected void setViewData(final int i, CheckboxText checkboxText, ViewGroup viewGroup) {
        TodoList list = (TodoList) getItem(i);
        if (list == null) {
            Logger.error("TodoList Not found for position "+i);
        } else {
            checkboxText.getTextView().setText(list.getName());
        }
    }

    public void removeAll()
    {
        lists.clear();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    class TodoListSorter implements Comparator<TodoList> {
        protected SORT_ORDER order = SORT_ORDER.DATE_UPDATED;

        TodoListSorter(SORT_ORDER order) {
            this.order = order;
        }

        @Override
        public int compare(TodoList todoList, TodoList todoList2) {
            // Each known order resolves ties to a fixed side instead of 0.
            int comp = 1;

            switch (order) {
                case DATE_UPDATED:
                    // Newest first: lastUpdated 200 against 100 gives -1, so 200 comes first.
                    // Equal times also give -1.
                    comp = (todoList.getLastUpdated() >= todoList2.getLastUpdated()) ? -1 : 1;
                    break;
                case DATE_INSERTED:
                    // Insertion order is taken from the id
                    comp = (todoList.getId() >= todoList2.getId()) ? -1 : 1;
                    break;
                case ALPHA:
                    // Ties return -1, so lists of the same name never collapse in the TreeSet.
                    comp = (todoList.getName().compareTo(todoList2.getName()) > 0) ? 1 : -1;
                    break;
                case SORT:
                    // Ascending position: order 1 against 3 gives -1. Equal orders give 1.
                    comp = (todoList.getListOrder() >= todoList2.getListOrder()) ? 1 : -1;
                    break;
                default:
                    comp = 0;
                    break;
            }
            return comp;
        }
    }

    // DragableListListener Implementation
    private int mDragSrc = -1;
    /**
     * Both drag fields are -1 while no drag runs. drag sets them and drop resets them.
     */
    private int mDragDst = -1;
    private boolean mIsDragging = false;

    @Override
    public void drag(int from, int to) {
        // The source is fixed by the first drag call of a gesture. Later calls only move the
        // target.
        if (!mIsDragging) {
            mDragSrc = from;
        }
        // The target is clamped to the list: with 5 items, -3 becomes 0 and 9 becomes 4.
        mDragDst = (to >= 0) ? to : 0;
        mDragDst = (mDragDst < getCount()) ? mDragDst : (getCount()-1);
        mIsDragging = true;
        Logger.debug(this, "Dragging position "+from+" to "+to);
    }

    @Override
    public void drop(int from, int to) {
        mDragSrc = -1;
        mDragDst = -1;
        mIsDragging = false;
        Logger.debug(this, "Dropping position "+from+" to "+to);
        // An out-of-range drop leaves the lists untouched, but the drag state above is already
        // reset.
        if (from < 0 || from >= getCount() || to < 0 || to >= getCount()) {
            return;
        }
        TodoList list = lists.get(from);
        lists.remove(list);
        // Inserts at to after the removal, so the list lands on the row it was dropped on. For
        // example, moving from 1 to 4 in five items places the list at index 4.
        lists.add(to, list);
        // Forced renumbering makes every stored order equal its position plus one, so sorting by
        // SORT later reproduces this arrangement.
        setListOrder(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
        // Every list is written back in the background, not only the moved one, from a copy
        // taken here, so a later sort or reload on the UI thread does not change it meanwhile.
        final List<TodoList> ordered = new ArrayList<TodoList>(lists);
        new AbstractAsync() {
            @Override
            protected void doBackground() {
                TodoDatabaseHelper helper = new TodoDatabaseHelper(activity);
                for (TodoList todoList : ordered) {
                    helper.updateList(todoList, false);
                }
            }
        }.execute();
    }

    @Override
    public void remove(int which) {

    }

    /**
     * Maps a shown row to the entry it displays mid-drag. Dragging 4 to 1 makes rows 2, 3 and 4
     * show entries 1, 2 and 3. Dragging 1 to 4 makes rows 1, 2 and 3 show entries 2, 3 and 4.
     */
    public int getDragPosition(int aPosition) {
        if (mIsDragging) {
            if (mDragSrc >= aPosition && aPosition > mDragDst) aPosition--;
            else if (mDragSrc <= aPosition && aPosition < mDragDst) aPosition++;
        }
        return aPosition;
    }

    /**
     * Gives the row its pressed look, captures its drawing cache as a bitmap, then restores the
     * grabber image, background and borders. Only the returned bitmap carries the drag look.
     */
    @Override
    public Bitmap startDragging(int x, int y, ViewGroup item) {
		Drawable bg = activity.getResources().getDrawable(R.drawable.resort_grabber_small);
        Drawable bg_pressed = activity.getResources().getDrawable(R.drawable.resort_grabber_pressed_small);
        Drawable item_background = activity.getResources().getDrawable(R.drawable.list_item_resort_background);

        // The current background is saved so it can be put back after the capture.
        Drawable itemBG = item.getBackground();
        View topBorder = item.findViewById(R.id.top_reorder_edge);
        View buttomBorder = item.findViewById(R.id.bottom_reorder_edge);
        ImageView dragger = (ImageView) item.findViewById(R.id.dragger);

		dragger.setImageDrawable(bg_pressed);
        item.setBackgroundDrawable(item_background);
        if (topBorder != null) topBorder.setVisibility(View.VISIBLE);
        if (buttomBorder != null) buttomBorder.setVisibility(View.VISIBLE);

        item.setDrawingCacheEnabled(true);

        Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

        dragger.setImageDrawable(bg);
        item.setBackgroundDrawable(itemBG);
        if (topBorder != null) topBorder.setVisibility(View.INVISIBLE);
        if (buttomBorder != null) buttomBorder.setVisibility(View.INVISIBLE);

        return bitmap;
    }
}
