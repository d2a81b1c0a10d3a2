package com.torveno.mymemory.todos;

import android.os.Parcel;
import android.os.Parcelable;

import com.evernote.edam.type.Notebook;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of todos. A list that is mirrored in Evernote keeps its notebook's guid as its
 * Evernote id. Lists sort by name.
 */
public class TodoList implements Parcelable, Comparable<TodoList> {

    /**
     * -1 means not stored yet.
     */
    protected long id = -1;
    protected String name;
    protected String everNoteId;
    protected long lastUpdated = 0;
    protected int listOrder;
    protected List<Todo> todos = new ArrayList<Todo>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEverNoteId() {
        return everNoteId;
    }

    public void setEverNoteId(String everNoteId) {
        this.everNoteId = everNoteId;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getListOrder() {
        return listOrder;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }

    public List<Todo> getTodos() {
        return todos;
    }

    public void setTodos(List<Todo> todos) {
        this.todos = todos;
    }

    public void addTodos(Todo todo) {
        todos.add(todo);
    }

    /**
     * Takes the notebook's guid as the Evernote id. A null notebook (none could be made, e.g. when
     * not signed in) leaves the stored id unchanged.
     */
    public void setNotebook(Notebook notebook) {
        if (notebook != null) {
            this.everNoteId = notebook.getGuid();
        }
    }

    /**
     * @return the list's notebook (its guid and the list's name), or null when the list has no
     * Evernote id
     */
    public Notebook getNotebook() {
        if (everNoteId == null) {
            return null;
        }
        Notebook notebook = new Notebook();
        notebook.setGuid(everNoteId);
        notebook.setName(name);
        return notebook;
    }

    @Override
    public int compareTo(TodoList another) {
        return name.compareTo(another.name);
    }

    @Override
    public String toString() {
        return name;
    }

    public static final Parcelable.Creator<TodoList> CREATOR = new Parcelable.Creator<TodoList>() {
        @Override
        public TodoList createFromParcel(Parcel in) {
            TodoList todoList = new TodoList();
            todoList.readFromParcel(in);
            return todoList;
        }

        @Override
        public TodoList[] newArray(int size) {
            return new TodoList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The list's own fields travel; its todos do not (the list screen reads them by the list's id).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(everNoteId);
        dest.writeLong(lastUpdated);
        dest.writeInt(listOrder);
    }

    public void readFromParcel(Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
        everNoteId = parcel.readString();
        lastUpdated = parcel.readLong();
        listOrder = parcel.readInt();
    }
}
