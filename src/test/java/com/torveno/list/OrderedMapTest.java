/*
 * Checks that OrderedMap keeps keys in insertion order and that keys() is a single live view
 * backed by the map.
 */
package com.torveno.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class OrderedMapTest {

    @Test
    public void keysIsALiveViewInInsertionOrderAndGetKeyFindsTheFirstKeyOfAValue() {
        OrderedMap<String, Integer> map = new OrderedMap<String, Integer>();
        map.put("c", 1);
        map.put("a", 2);
        map.put("b", 1);
        Collection<String> keys = map.keys();
        assertEquals(List.of("c", "a", "b"), new ArrayList<String>(keys));
        // Value 1 belongs to both "c" and "b", so getKey returns the first one inserted, "c"; an
        // absent value gives null.
        assertEquals("c", map.getKey(1));
        assertNull(map.getKey(3));

        map.put("d", 4);
        // The same view object is returned each time, and it already shows "d".
        assertSame(keys, map.keys());
        assertEquals(4, keys.size());
        assertTrue(keys.contains("d"));
        Iterator<String> iterator = keys.iterator();
        iterator.next();
        // Removing through the view's iterator drops "c" from the map itself, so getKey(1) now
        // finds "b".
        iterator.remove();
        assertFalse(map.containsKey("c"));
        assertEquals("b", map.getKey(1));
    }
}
