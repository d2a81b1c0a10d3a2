package com.torveno.mymemory.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torveno.mymemory.R;
import com.torveno.mymemory.database.TodoDatabaseHelper;
import com.torveno.mymemory.todos.Todo;
import com.torveno.util.AbstractAsync;
import com.torveno.util.log.Logger;
import com.torveno.views.CheckBoxListBaseAdapter;
import com.torveno.views.CheckboxText;
import com.torveno.views.DragableListListener;
import com.torveno.views.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * List Adapter for To Do's
 */
public class TodoListAdapter extends CheckBoxListBaseAdapter implements DragableListListener {

	/**
	 * State sets applied to a StateListDrawable row background, one per combination of
	 * checkbox-checked and list-selected.
	 */
	private static final int[] STATE_CHECKED = {android.R.attr.state_checked};
	private static final int[] STATE_CHECKED_SELECTED = {android.R.attr.state_selected, android.R.attr.state_checked};
	private static final int[] STATE_SELECTED = {android.R.attr.state_selected};
	private static final int[] STATE_NORMAL = {};

	/**
	 * Held by reference: setTodos stores the caller's list and doSort reorders that same list in
	 * place.
	 */
	protected List<Todo> todos = new ArrayList<Todo>();
	protected SORT_ORDER order = SORT_ORDER.DATE_UPDATED;
	protected ListView listView;

	/**
	 * Drag source and destination positions, -1 when no drag is in progress.
	 */
	private int mDragSrc = -1;
	private int mDragDst = -1;
	private boolean mIsDragging = false;

	public TodoListAdapter(Activity activity, ListView listView, View.OnClickListener onClickListener) {
		super(activity, onClickListener);
		this.listView = listView;
	}

	@Override
	protected void setViewData(int index, CheckboxText view, ViewGroup viewGroup) {
		// Goes through getItem, so during a drag the row shows the remapped item rather than the
		// one at index.
		Todo todo = (Todo) getItem(index);
		view.setTextViewText(todo.getName());
		view.setBackgroundResource(R.drawable.list_item_background);
		// A reused row keeps its background, so its checked look is set from this row's state
		updateItemState(view);

		TextView tv = (TextView) ViewUtils.findViewById(view, R.id.extraView);
		if (tv != null) {
			String dueDate = todo.getBestDate();

			// The measured width and the row width are only logged and do not affect what is
			// shown.
			TextPaint tp = new TextPaint();
			tp.setFlags(tp.getFlags()&~Paint.DEV_KERN_TEXT_FLAG);
			float textWidth = tp.measureText(todo.getName()+dueDate);
			int columnWidth = view.getWidth();

			Logger.debug("setViewData: textWidth "+textWidth+" checkboxTextWidth "+columnWidth);

			// The date line is hidden when there is no best date, when it is empty, or when it
			// reads "None" in any case.
			if (dueDate == null || dueDate.length() <= 0 || dueDate.equalsIgnoreCase("None")) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(dueDate);
			}
		}
	}

	/**
	 * @param todo A todo to add to list
	 */
	public void addTodo(Todo todo) {
		todos.add(todo);
	}

	public List<Todo> getTodos() {
		return todos;
	}

	/**
	 * @param sort_order How to sort
	 */
	public void setSortOrder(SORT_ORDER sort_order) {
		order = sort_order;
		doSort();
	}

	public void setTodos(List<Todo> todos) {
		this.todos = todos;
		setListOrder(false);
		clearCheckboxes();
		doSort();
	}

	public int findTodoPosition(Todo todo) {
		int index = 0;

		for (Todo aTodo : todos) {
			if (aTodo.getName().equalsIgnoreCase(todo.getName())) {
				return index;
			}
			index++;
		}
		return -1;
	}

	private void setListOrder(boolean force) {
		// Numbered from 1, since 0 means not set
		int order = 1;
		for (Todo todo : todos) {
			// Only set it if not set, unless forced
			if (force || todo.getListOrder() == 0) {
				todo.setListOrder(order);
			}
			order++;
		}
	}

	public SORT_ORDER getSortOrder() {
		return order;
	}

	/**
	 * Sort and notify
	 */
	private void doSort() {
		// TreeSet puts them in order
		TreeSet<Todo> todoSet = new TreeSet<Todo>(new TodoSorter(order));
		todoSet.addAll(todos);
		todos.clear();
		todos.addAll(todoSet);

		// Posted to the UI thread because the sort may run on another thread; on the UI thread it
		// runs at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Now update the view
				notifyDataSetChanged();
			}
		});

	}

	public void todosUpdated() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Now update the view
				notifyDataSetChanged();
			}
		});

	}

	@Override
	public int getCount() {
		return todos.size();
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		super.onCheckedChanged(compoundButton, b);
		// Update the state of the item
		updateItemState((View) compoundButton.getParent());
	}

	public void updateItemState(int index) {

	}
	public void updateItemState(View view) {

		// Only rows with a StateListDrawable background change; any other background is left
		// alone.
		Drawable view_background = view.getBackground();
		if (view_background instanceof StateListDrawable) {
			StateListDrawable background = (StateListDrawable) view_background;
			// View is one being selected, is data checked?
			int position = 0;
			// The row's tag holds its adapter position; a row without a tag is treated as position
			// 0.
			Object tagValue = view.getTag();
			if (tagValue != null) {
				position = (Integer) tagValue;
			}

			boolean checked = false;

			// CHECKED_SLOT of the row wrapper holds the checkbox state as a Boolean. Anything else
			// counts as unchecked.
			Object temp = adapterData.get(position).getData(CHECKED_SLOT);
			if (temp != null && temp instanceof Boolean) {
				if (debugging) {
					Logger.debug("Wrapper data exists for position " + position);
				}
				checked = (Boolean) temp;
			}

			// The ListView's own checked state is what this adapter calls selected, separate from
			// the row's checkbox.
			boolean selected = listView.isItemChecked(position);
			if (selected && checked) {
				background.setState(STATE_CHECKED_SELECTED);
			} else if (selected && !checked) {
				background.setState(STATE_SELECTED);
			} else if (checked) {
				background.setState(STATE_CHECKED);
			} else {
				background.setState(STATE_NORMAL);
			}

		}
	}

	@Override
	protected CheckboxText createCheckboxView(ViewGroup viewGroup) {
		// The parent is passed so the inflated layout gets its layout parameters, but it is not
		// attached; the list attaches the row itself.
		ViewGroup checkbox_layout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.checkbox_layout, viewGroup, false);
		return new CheckboxText(activity, checkbox_layout);
	}


	class TodoSorter implements Comparator<Todo> {

		protected SORT_ORDER order = SORT_ORDER.DATE_UPDATED;

		/**
		 * @param order How to sort
		 */
		TodoSorter(SORT_ORDER order) {
			this.order = order;
		}

		@Override
		public int compare(Todo lhs, Todo rhs) {
			int retval = 1;

			switch (order) {
				case DATE_UPDATED:
					retval = (lhs.getLastUpdated() >= rhs.getLastUpdated()) ? -1 : 1;
					break;

				case DATE_INSERTED:
					retval = (lhs.getId() >= rhs.getId()) ? -1 : 1;
					break;

				case ALPHA:
					// Ties return -1, so todos of the same name never collapse in the TreeSet.
					retval = (lhs.getName().compareTo(rhs.getName()) > 0) ? 1 : -1;
					break;

				case SORT:
					// Equal list orders return 1, so like the other orders this one never reports
					// a tie.
					retval = (lhs.getListOrder() >= rhs.getListOrder()) ? 1 : -1;
					break;

				default:
					retval = 0;
					break;
			}

			return retval;
		}
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		// During a drag the requested row is mapped to the item that should appear there.
		int dragPosition = getDragPosition(position);
		if (dragPosition > todos.size()) {
			Logger.error(this, "getItem: position " + dragPosition + " > size: " + todos.size(), null);
		} else {
			o = todos.get(dragPosition);
		}
		return o;
	}

	@Override
	public void remove(int position) {
		// Ignore for now
	}

	@Override
	public void drag(int oldPosition, int newPosition) {
		// Only the first drag call of a gesture records the source; later calls move just the
		// destination.
		if (!mIsDragging) {
			mDragSrc = oldPosition;
		}
		mDragDst = newPosition;

		if (mDragDst < 0) {
			mDragDst = 0;
		}
		if (mDragDst >= getCount()) {
			mDragDst = getCount() - 1;
		}

		mIsDragging = true;
		Logger.debug(this, "Dragging position " + oldPosition + " to " + newPosition);
	}

	@Override
	public void drop(int from, int to) {
		// Drag state is cleared first, so the refresh below maps rows straight to list positions.
		mDragSrc = mDragDst = -1;
		mIsDragging = false;

		Logger.debug(this, "Dropping position " + from + " to " + to);

		if (!(from < 0 || from > getCount() || to < 0 || to >= getCount())) {
			Todo temp = todos.get(from);
			// We need to actually drop the position:
			todos.remove(temp);
			todos.add(to, temp);
			setListOrder(true);
			notifyDataSetChanged();

			// Write to db on worker thread, from a copy taken here, so a sort on the UI thread
			// meanwhile does not change the list being written
			final List<Todo> ordered = new ArrayList<Todo>(todos);
			new AbstractAsync() {
				@Override
				protected void doBackground() {
					// Write to db
					TodoDatabaseHelper helper = new TodoDatabaseHelper(TodoListAdapter.this.activity);
					for (Todo todo : ordered) {
						helper.updateTodo(todo);
					}

				}
			}.execute();

		}
	}

	/**
	 * Shifts rows between source and destination by one toward the source. With source 1 and
	 * destination 3, rows 1 and 2 show items 2 and 3; with source 3 and destination 1, rows 2 and
	 * 3 show items 1 and 2. Rows outside that range, and all rows when not dragging, are
	 * unchanged.
	 */
	public int getDragPosition(int position) {
		if (mIsDragging) {
			if (mDragSrc >= position && position > mDragDst) {
				--position;
			} else if (mDragSrc <= position && position < mDragDst) {
				++position;
			}
		}
		return position;
	}

	@Override
	public Bitmap startDragging(int x, int y, ViewGroup item) {
		// Change background
		Resources resources = activity.getResources();
		Drawable grabber = resources.getDrawable(R.drawable.resort_grabber_small);
		Drawable grabberPressed = resources.getDrawable(R.drawable.resort_grabber_pressed_small);
		Drawable resortBackground = resources.getDrawable(R.drawable.list_item_resort_background);
		Drawable original = item.getBackground();
		View view_top = item.findViewById(R.id.top_reorder_edge);
		View view_bottom = item.findViewById(R.id.bottom_reorder_edge);
		ImageView dragIndicator = (ImageView) item.findViewById(R.id.dragger);
		dragIndicator.setImageDrawable(grabberPressed);
		item.setBackgroundDrawable(resortBackground);
		if (view_top != null) {
			view_top.setVisibility(View.VISIBLE);
		}
		if (view_bottom != null) {
			view_bottom.setVisibility(View.VISIBLE);
		}
		item.setDrawingCacheEnabled(true);
		// The snapshot is taken while the pressed grabber, resort background and reorder edges are
		// showing, so the returned bitmap carries the drag look even though the row itself goes
		// back to normal.
		Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());
		dragIndicator.setImageDrawable(grabber);
		item.setBackgroundDrawable(original);
		if (view_top != null) {
			view_top.setVisibility(View.INVISIBLE);
		}
		if (view_bottom != null) {
			view_bottom.setVisibility(View.INVISIBLE);
		}
		return bm;
	}
}
