package com.torveno.mymemory.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torveno.mymemory.todos.Schedule;
import com.torveno.mymemory.todos.Todo;
import com.torveno.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ScheduledItemsAdapter extends BaseAdapter {
    private List<Schedule> schedules = new ArrayList<Schedule>();
    private List<Todo> scheduledTodos = new ArrayList<Todo>();
    private Activity mainActivity;

    public ScheduledItemsAdapter(Activity activity) {
        mainActivity = activity;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
        notifyDataSetChanged();
    }

    public void setScheduledTodos(List<Todo> todos) {
        this.scheduledTodos = todos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int i) {
        return schedules.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The view passed in is ignored, so each call builds a new scroll view and table.
        ScrollView scrollView = new ScrollView(viewGroup.getContext());
        Schedule schedule = (Schedule) getItem(i);
        TableLayout tableLayout = new TableLayout(viewGroup.getContext());
        scrollView.addView(tableLayout);
        addRow(viewGroup.getContext(), tableLayout, "Todo", findTodo(schedule));
        addRow(viewGroup.getContext(), tableLayout, "Schedule ID", String.valueOf(schedule.getId()));
        addRow(viewGroup.getContext(), tableLayout, "Start Date", schedule.getStartDate());
        addRow(viewGroup.getContext(), tableLayout, "End Date", schedule.getEndDate());
        addRow(viewGroup.getContext(), tableLayout, "Current Date", schedule.getCurrentDate());
        addRow(viewGroup.getContext(), tableLayout, "Start Time", schedule.getStartTime());
        addRow(viewGroup.getContext(), tableLayout, "Endless ", schedule.isEndless() ? "Endless" : "Not Endless");
        // Enum values are shown by their constant names.
        addRow(viewGroup.getContext(), tableLayout, "Repeat Type", schedule.getRepeatInterval().getRepeatType().name());
        addRow(viewGroup.getContext(), tableLayout, "Day Type", schedule.getRepeatInterval().getDayType().name());
        addRow(viewGroup.getContext(), tableLayout, "Every", String.valueOf(schedule.getRepeatInterval().getEvery()));
        addRow(viewGroup.getContext(), tableLayout, "Reminder", schedule.getReminder().name());

        return scrollView;
    }

    private String findTodo(Schedule schedule) {
        for (Todo todo : scheduledTodos) {
            if (todo.getScheduleId() == schedule.getId()) {
                return todo.getName();
            }
        }
        Logger.error("Could not find todo for schedule id: " + schedule.getId());
        return "Not Found";
    }

    /**
     * The header goes in the left cell and the value in the right. Rows are appended, so they
     * appear in the order addRow is called.
     */
    private void addRow(Context context, TableLayout table, String header, String value) {
        TableRow tableRow = new TableRow(context);
        TextView headerView = new TextView(context);
        TextView valueView = new TextView(context);
        headerView.setText(header);
        valueView.setText(value);
        tableRow.addView(headerView);
        tableRow.addView(valueView);
        table.addView(tableRow);
    }
}
