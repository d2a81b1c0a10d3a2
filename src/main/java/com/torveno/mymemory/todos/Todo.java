/*
 * Holds one to-do item's fields and lets Android copy it between components as a Parcelable.
 * Setters keep linked values in step: setNote copies the Evernote note's GUID, and setSchedule
 * copies the schedule's id or clears it to -1. getBestDate picks one display date from the
 * schedule or the due date. writeToParcel and readFromParcel must handle the fields in the same
 * order, so any field added to one must be added to the other at the same position.
 */
package com.torveno.mymemory.todos;

import android.os.Parcel;
import android.os.Parcelable;

import com.evernote.edam.type.Note;
import com.torveno.util.log.Logger;

public class Todo implements Parcelable {

    /**
     * A value of -1 marks these ids as unset, and writeToParcel treats a scheduleId of -1 as
     * having no schedule.
     */
    protected long id = -1;
    protected String name;
    protected boolean completed;
    protected long categoryId = -1;
    protected long listId = -1;
    protected long scheduleId = -1;
    protected String dueDate;
    protected String notes;
    protected String everNoteNoteId;
    protected String everNoteNoteBookId;
    protected Note note;
    protected Schedule schedule;
    /**
     * Status and priority are parcelled by their enum ordinal, so reordering the enum constants
     * changes how data that is already parcelled is read back.
     */
    protected STATUS status = STATUS.NOT_STARTED;
    protected PRIORITY priority = PRIORITY.NONE;
    protected long lastUpdated = 0;
    protected int list_order;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEverNoteNoteId() {
        return everNoteNoteId;
    }

    public void setEverNoteNoteId(String everNoteId) {
        this.everNoteNoteId = everNoteId;
    }

    public String getEverNoteNoteBookId() {
        return everNoteNoteBookId;
    }

    public void setEverNoteNoteBookId(String everNoteNoteBookId) {
        this.everNoteNoteBookId = everNoteNoteBookId;
    }

    public Note getNote() {
        return note;
    }

    /**
     * A null note leaves the previous everNoteNoteId in place rather than clearing it.
     */
    public void setNote(Note note) {
        this.note = note;
        if (note != null) {
            this.everNoteNoteId = note.getGuid();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public long getListId() {
        return listId;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public PRIORITY getPriority() {
        return priority;
    }

    public void setPriority(PRIORITY priority) {
        this.priority = priority;
    }

    /**
     * Enum.valueOf needs the exact constant name, so an unknown name throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public void setPriority(String priority) {
        this.priority = PRIORITY.valueOf(priority);
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * Passing null clears scheduleId back to -1, so the id never points at a schedule that has
     * been removed.
     */
    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
        if (schedule != null) {
            this.scheduleId = schedule.getId();
        } else {
            scheduleId = -1;
        }
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getBestDate() {
        if (schedule != null) {
            if (schedule.getCurrentDate() != null && schedule.getCurrentDate().length() > 0) {
                Logger.debug(this, "getBestDate: Returning current Date: " + schedule.getCurrentDate() + " for todo " + getName());
                return schedule.getCurrentDate();
            }
            if (schedule.getStartDate() != null && schedule.getStartDate().length() > 0) {
                Logger.debug(this, "getBestDate: Returning start Date: " + schedule.getStartDate() + " for todo " + getName());
                return schedule.getStartDate();
            }
        }

        if (dueDate != null && dueDate.length() > 0) {
            if (!dueDate.equalsIgnoreCase("None")) {
                Logger.debug(this, "getBestDate: Returning dueDate: " + dueDate + " for todo " + getName());
                return dueDate;
            }
        }
        return null;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Uses the same PRIORITY.getPriority(int) lookup that readFromParcel applies to the parcelled
     * ordinal.
     */
    public void setPriority(int priority) {
        this.priority = PRIORITY.getPriority(priority);
    }

    public void setStatus(String status) {
        this.status = STATUS.getStatus(status);
    }

    public void setStatus(int status) {
        this.status = STATUS.getStatus(status);
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }


    public int getListOrder() {
        return list_order;
    }

    public void setListOrder(int list_order) {
        this.list_order = list_order;

    }

    /**
     * Returns name as it is, which may be null.
     */
    @Override
    public String toString() {
        return name;
    }

    public static final Creator<Todo> CREATOR = new Creator<Todo>() {
        public Todo createFromParcel(Parcel in) {
            Todo todo = new Todo();
            todo.readFromParcel(in);
            return todo;
        }

        public Todo[] newArray(int size) {
            return new Todo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        // A boolean is written as the int 1 or 0, and readFromParcel treats only 1 as true.
        dest.writeInt(completed ? 1 : 0);
        dest.writeLong(categoryId);
        dest.writeLong(listId);
        dest.writeLong(scheduleId);
        dest.writeString(dueDate);
        dest.writeString(notes);
        dest.writeInt(status.ordinal());
        dest.writeInt(priority.ordinal());
        dest.writeString(everNoteNoteId);
        dest.writeString(everNoteNoteBookId);
        dest.writeLong(lastUpdated);
        dest.writeInt(list_order);
        // Schedule fields go last, after list_order and a flag, and only when a schedule is set;
        // readFromParcel reads them only when the flag is 1.
        dest.writeInt(scheduleId != -1 && schedule != null ? 1 : 0);
        if (scheduleId != -1 && schedule != null) {
            schedule.writeToParcel(dest, flags);
        }
    }

    public void readFromParcel(Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
        completed = parcel.readInt() == 1;
        categoryId = parcel.readLong();
        listId = parcel.readLong();
        scheduleId = parcel.readLong();
        dueDate = parcel.readString();
        notes = parcel.readString();
        // The int read here is the ordinal that writeToParcel stored, passed to the STATUS lookup.
        status = STATUS.getStatus(parcel.readInt());
        priority = PRIORITY.getPriority(parcel.readInt());
        everNoteNoteId = parcel.readString();
        everNoteNoteBookId = parcel.readString();
        lastUpdated = parcel.readLong();
        list_order = parcel.readInt();
        if (parcel.readInt() == 1) {
            schedule = new Schedule();
            schedule.readFromParcel(parcel);
        }
    }
}
