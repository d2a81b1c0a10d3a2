/*
 * Adapter that flattens a list of captioned sections, each wrapping its own Adapter, into one
 * list. A plain section spans one header row plus its adapter's rows. A collapsed section spans
 * only its header. An expanded section whose adapter is itself a SectionedAdapter spans just the
 * inner rows, so that adapter supplies its own headers. getCount, getItem, getItemViewType and
 * getView walk the sections in order, subtracting each span until the position falls inside one,
 * then pass the inner position on; header views come from the subclass.
 */
package com.torveno.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter extends BaseAdapter {
    private static int TYPE_SECTION_HEADER = 0;
    private static int TYPE_SECTION = 1;
    private List<Section> sections = new ArrayList<>();

    /**
     * Appends the section at the end and notifies observers so the list redraws; the returned
     * Section lets the caller collapse it later.
     */
    public Section addSection(String caption, Adapter adapter) {
        Section section = new Section(caption, adapter);
        sections.add(section);
        notifyDataSetChanged();
        return section;
    }

    /**
     * Walks the sections, subtracting each one's row span; position 0 of a span is the header and
     * returns the Section itself, except in an expanded nested SectionedAdapter, whose span has
     * no header row and starts with its own first row.
     */
    public Object getItem(int position) {
        for (Section section : this.sections) {
            boolean nested = section.adapter instanceof SectionedAdapter && !section.isCollapsed();
            if (position == 0 && !nested) return section;
            if (section.isCollapsed()) {
                position--;
                continue;
            }
            int size = section.adapter.getCount();
            if(!(section.adapter instanceof SectionedAdapter)) {
                size++;
            }
            if (position < size)
                return section.adapter.getItem(nested ? position : position - 1);
            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    /**
     * Unlike getItem, this walk counts every section at its expanded span and never checks the
     * collapsed flag.
     */
    public Section getSection(int position) {
        for (Section section : sections) {
            if (position == 0) {
                return section;
            }
            int size = section.adapter.getCount();
            if(!(section.adapter instanceof SectionedAdapter)) {
                size++;
            }
            if (position < size) {
                return section;
            }
            position -= size;
        }
        return null;
    }

    /**
     * An index past the end gives null instead of an exception.
     */
    public Section getSectionAtIndex(int sectionIndex) {
        return sectionIndex < this.sections.size() ? this.sections.get(sectionIndex) : null;
    }

    /**
     * Example: a plain section with 3 rows counts 4, a collapsed section counts 1, and an expanded
     * nested SectionedAdapter with 5 rows counts 5, for a total of 10.
     */
    public int getCount() {
        int total = 0;
        for (Section section : this.sections) {
            if(!section.isCollapsed()) {
                int addAmount = section.adapter.getCount();
                if (!(section.adapter instanceof SectionedAdapter)) {
                    addAmount++;
                }
                total += addAmount;
            } else {
                total++;
            }
        }
        return total;
    }

    /**
     * One type for the headers plus each section's own type count, the types getItemViewType
     * hands out.
     */
    public int getViewTypeCount() {
        int total = 1;
        for (Section section : this.sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * Example with two plain sections of 3 and 2 rows, each with one view type: position 4 passes
     * the first span of 4, drops to 0 with the offset raised to 2, and returns 0 as the second
     * header; position 5 returns 2 plus the second adapter's type for its row 0. A position past
     * every span gives -1.
     */
    public int getItemViewType(int position) {
        int type = TYPE_SECTION;
        for (Section section : sections) {
            boolean nested = section.adapter instanceof SectionedAdapter && !section.isCollapsed();
            if (position == 0 && !nested) {
                return TYPE_SECTION_HEADER;
            }
            if (section.isCollapsed()) {
                position--;
                continue;
            }

            int size = section.adapter.getCount();
            if(!(section.adapter instanceof SectionedAdapter)) {
                size++;
            }
            if (position < size)
                return type + section.adapter.getItemViewType(nested ? position : position - 1);

            // otherwise jump into next section
            position -= size;
            type += section.adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Rows typed 0 are this adapter's headers, and they are the ones disabled.
     */
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Counts the sections already passed, collapsed or not, so getHeaderView receives the
        // section's index in the list.
        int sectionIndex = 0;
        for (Section section : sections) {
            boolean nested = section.adapter instanceof SectionedAdapter && !section.isCollapsed();
            if (position == 0 && !nested) {
                return getHeaderView(section.caption, sectionIndex, convertView, parent);
            }

            if (section.isCollapsed()) {
                sectionIndex++;
                position--;
                continue;
            }

            int size = section.adapter.getCount();
            if(!(section.adapter instanceof SectionedAdapter)) {
                size++;
            }
            if (position < size)
                return section.adapter.getView(nested ? position : position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionIndex++;
        }
        return null;
    }

    /**
     * The flat position serves as the id, so ids shift whenever sections are added, removed or
     * collapsed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Subclasses build the header row for a caption; index is the section's place in the section
     * list.
     */
    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    public class Section {
        protected Adapter adapter;
        protected String caption;
        protected boolean collapsed = false;

        Section(String caption, Adapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }

        public Adapter getAdapter() {
            return adapter;
        }

        public String getCaption() {
            return caption;
        }

        public boolean isCollapsed() {
            return collapsed;
        }

        /**
         * True only when the adapter is a SectionedAdapter and none of its sections is expanded,
         * including when it has no sections; a plain adapter gives false.
         */
        public boolean subSectionsCollapsed() {
            if(this.adapter instanceof SectionedAdapter) {
                for (int i = 0, count = ((SectionedAdapter) adapter).sections.size(); i < count; i++) {
                    Section section = ((SectionedAdapter) adapter).getSectionAtIndex(i);
                    if(section != null && !section.isCollapsed()) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Only sets the flag; it does not call notifyDataSetChanged.
         */
        public void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }
    }

    public void removeAll() {
        sections.clear();
        notifyDataSetChanged();
    }
}
