/*
 * Checks that SectionedAdapter flattens its sections into one row list. Each section gives a
 * header row followed by its adapter's rows, a collapsed section gives only its header, and a
 * nested SectionedAdapter supplies its own header and rows. Headers come from the subclass's
 * getHeaderView.
 */
package com.torveno.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SectionedAdapterTest {

    @Test
    public void eachSectionIsAHeaderRowAndItsRowsOrOnlyItsHeaderWhenCollapsed() {
        final Context context = RuntimeEnvironment.getApplication();
        // The header text includes the index passed in, so the test can see which index a header
        // receives after a collapse.
        SectionedAdapter adapter = new SectionedAdapter() {
            @Override
            protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
                TextView header = new TextView(context);
                header.setText(index + " " + caption);
                return header;
            }
        };
        SectionedAdapter.Section fruit = adapter.addSection("Fruit", new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, List.of("apple", "pear", "plum")));
        adapter.addSection("Veg", new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                List.of("kale", "leek")));
        ViewGroup parent = new FrameLayout(context);

        // 1 Fruit header + 3 fruits + 1 Veg header + 2 veg = 7 rows; position 4 is the Veg header
        // and position 5 is kale.
        assertEquals(7, adapter.getCount());
        assertSame(fruit, adapter.getItem(0));
        assertEquals("plum", adapter.getItem(3));
        assertEquals("Veg", ((SectionedAdapter.Section) adapter.getItem(4)).getCaption());
        assertEquals("kale", adapter.getItem(5));
        // Header rows are disabled and item rows are enabled.
        assertFalse(adapter.isEnabled(4));
        assertTrue(adapter.isEnabled(5));
        // Item rows get one view type per section, Fruit rows 1 and Veg rows 2.
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(2, adapter.getItemViewType(6));
        assertEquals("leek", ((TextView) adapter.getView(6, null, parent)).getText().toString());

        fruit.setCollapsed(true);
        // A collapsed Fruit counts only its header, 1 + 3 = 4; Veg's header moves to position 1,
        // still receives section index 1, and position 4 is past the end, so it gives null.
        assertEquals(4, adapter.getCount());
        assertEquals("Veg", ((SectionedAdapter.Section) adapter.getItem(1)).getCaption());
        assertEquals("kale", adapter.getItem(2));
        assertEquals("1 Veg", ((TextView) adapter.getView(1, null, parent)).getText().toString());
        assertNull(adapter.getItem(4));
    }

    private static SectionedAdapter captioned(final Context context) {
        return new SectionedAdapter() {
            @Override
            protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
                TextView header = new TextView(context);
                header.setText(caption);
                return header;
            }
        };
    }

    @Test
    public void aListTakesItBeforeItHasSectionsAndANestedAdapterShowsItsHeaderAndEveryRow() {
        Context context = RuntimeEnvironment.getApplication();
        SectionedAdapter outer = captioned(context);
        ListView list = new ListView(context);
        // The adapter is attached while it has no sections, so it must accept a ListView in that
        // state.
        list.setAdapter(outer);
        SectionedAdapter inner = captioned(context);
        inner.addSection("Nuts", new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                List.of("hazel", "pecan")));
        outer.addSection("Store", inner);

        // The count is 3, not 4: position 0 shows the inner "Nuts" header and no row is counted
        // for "Store".
        assertEquals(3, outer.getCount());
        assertEquals("Nuts", ((TextView) outer.getView(0, null, list)).getText().toString());
        assertEquals("pecan", ((TextView) outer.getView(2, null, list)).getText().toString());
        // Both the view and the item at row 2 come from the inner adapter's "pecan".
        assertEquals("pecan", outer.getItem(2));
    }
}
