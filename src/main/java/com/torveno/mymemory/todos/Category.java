/*
 * Holds a category's id and name, carries both through a Parcel in a fixed order, and shows the
 * name as its text.
 */
package com.torveno.mymemory.todos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category that todos can be put in. Categories are equal when their ids are; -1 is the id of the
 * "none" entry and of a category not stored yet.
 */
public class Category implements Parcelable {
    protected long id = -1;
    protected String name;

    public Category() {
    }

    public Category(String name) {
        this.name = name;
    }

    public Category(long id, String name) {
        this.id = id;
        this.name = name;
    }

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

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so two categories with the same id but different names are equal;
        // null and other types are never equal.
        return o instanceof Category && ((Category) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, so equal ids give equal hashes; for example, id -1
        // gives 0xFFFFFFFF00000000, which casts to 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Null when the category was built without a name.
        return name;
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            Category category = new Category();
            category.readFromParcel(in);
            return category;
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel must read in this same order, id then name.
        dest.writeLong(id);
        dest.writeString(name);
    }

    public void readFromParcel(Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
    }
}
