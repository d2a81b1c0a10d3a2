package com.torveno.mymemory.todos;

import android.os.Parcel;
import android.os.Parcelable;

import com.torveno.util.xml.XMLNode;

/**
 * Represents information on repeating todo items
 */
public class Schedule implements Parcelable {
    /**
     * Both ids start at -1; neither is written to XML, so readXML leaves them unchanged.
     */
    protected long id = -1;
    protected long todoId = -1;
    /**
     * Each schedule owns its interval: copy gives the clone its own, and the setters below change
     * this instance in place.
     */
    protected RepeatInterval repeatInterval = new RepeatInterval();
    /**
     * Dates and time are kept as plain strings, with no parsing or checking here.
     */
    protected String startDate;
    protected String currentDate;
    protected String startTime;
    protected String endDate;
    protected boolean endless = true;
    protected REMINDER reminder = REMINDER.NONE;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTodoId() {
        return todoId;
    }

    public void setTodoId(long todoId) {
        this.todoId = todoId;
    }

    public RepeatInterval getRepeatInterval() {
        return repeatInterval;
    }

    /**
     * The int is an ordinal; values outside REPEAT's range become NEVER.
     */
    public void setRepeatType(int repeatType) {
        repeatInterval.setRepeatType(REPEAT.getRepeatType(repeatType));
    }

    public void setRepeatEvery(int repeatEvery) {
        repeatInterval.setEvery(repeatEvery);
    }

    public void setDayType(RepeatInterval.DAY_TYPE dayType) {
        repeatInterval.setDayType(dayType);
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public REMINDER getReminder() {
        return reminder;
    }

    public void setReminder(REMINDER reminder) {
        this.reminder = reminder;
    }

    public boolean isEndless() {
        return endless;
    }

    public void setEndless(boolean endless) {
        this.endless = endless;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel must read in this same order: two longs, four strings, two ints, then the
        // interval's three ints.
        dest.writeLong(id);
        dest.writeLong(todoId);
        dest.writeString(startDate);
        dest.writeString(currentDate);
        dest.writeString(startTime);
        dest.writeString(endDate);
        dest.writeInt(reminder.ordinal());
        // The boolean travels as an int, 1 for true and 0 for false.
        dest.writeInt(endless ? 1 : 0);
        repeatInterval.writeToParcel(dest, flags);
    }

    public void readFromParcel(Parcel parcel) {
        id = parcel.readLong();
        todoId = parcel.readLong();
        startDate = parcel.readString();
        currentDate = parcel.readString();
        startTime = parcel.readString();
        endDate = parcel.readString();
        reminder = REMINDER.getReminder(parcel.readInt());
        endless = (parcel.readInt() == 1);
        repeatInterval.readFromParcel(parcel);
    }

    public Schedule copy() {
        Schedule schedule = new Schedule();
        schedule.id = id;
        schedule.todoId = todoId;
        schedule.startDate = startDate;
        schedule.currentDate = currentDate;
        schedule.startTime = startTime;
        schedule.endDate = endDate;
        // Enum constants are singletons, so this gives the same constant as reminder itself.
        schedule.reminder = REMINDER.valueOf(reminder.name());
        schedule.endless = endless;
        // The interval is copied, not shared, so changing the copy's repeat settings leaves this
        // schedule alone.
        schedule.repeatInterval = repeatInterval.copy();

        return schedule;
    }

    public void writeXML(XMLNode parent) {
        XMLNode child = new XMLNode("schedule");
        child.addAttribute("startDate", startDate);
        child.addAttribute("currentDate", currentDate);
        child.addAttribute("startTime", startTime);
        child.addAttribute("endDate", endDate);
        child.addAttribute("endless", endless ? "true" : "false");
        // REMINDER does not override toString, so this writes the constant name, which readXML
        // turns back with valueOf.
        child.addAttribute("reminder", reminder.toString());
        // The repeat element becomes a child of the schedule element, where readXML looks for it.
        repeatInterval.writeXML(child);
        parent.addChildNode(child);
    }

    public void readXML(XMLNode scheduleNode) {
        if(scheduleNode != null) {
            startDate = scheduleNode.getAttributeValue("startDate");
            currentDate = scheduleNode.getAttributeValue("currentDate");
            startTime = scheduleNode.getAttributeValue("startTime");
            endDate = scheduleNode.getAttributeValue("endDate");
            // Any value other than true, in any case, reads as false.
            endless = scheduleNode.getAttributeValue("endless").equalsIgnoreCase("true");
            // valueOf needs the exact constant name and, unlike getReminder, does not fall back to
            // NONE.
            reminder = REMINDER.valueOf(scheduleNode.getAttributeValue("reminder"));
            repeatInterval.readXML(scheduleNode);
        }
    }

    public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            // Reads into a new default schedule, so every field, the interval included, comes from
            // the parcel.
            Schedule schedule = new Schedule();
            schedule.readFromParcel(in);
            return schedule;
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    @Override
    public String toString() {
        return "Schedule{" +
                "currentDate=\'" + currentDate + '\'' +
                ", id=" + id +
                ", todoId=" + todoId +
                ", repeatInterval=" + repeatInterval +
                ", startDate=\'" + startDate + '\'' +
                ", startTime=\'" + startTime + '\'' +
                ", endDate=\'" + endDate + '\'' +
                ", endless=" + endless +
                ", reminder=" + reminder +
                '}';
    }
}
