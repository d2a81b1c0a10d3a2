/*
 * Checks LayoutIDGenerator's two-way registry of names and numeric ids.
 */
package com.torveno.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutIDGeneratorTest {

    @Test
    public void aNameKeepsItsIdAndANewNameGetsTheNextNumber() {
        int title = LayoutIDGenerator.getNewID("test.title");
        // Ids start at 6000 or above, a repeated name keeps its id, and the next new name gets the
        // next number.
        assertTrue(title >= 6000);
        assertEquals(title, LayoutIDGenerator.getNewID("test.title"));
        assertEquals(title + 1, LayoutIDGenerator.getNewID("test.body"));
        assertEquals(title, LayoutIDGenerator.getID("test.title"));
        assertEquals("test.body", LayoutIDGenerator.getStringID(title + 1));
        // Unknown names give -1, and unknown ids give an empty string.
        assertEquals(-1, LayoutIDGenerator.getID("test.unknown"));
        assertEquals("", LayoutIDGenerator.getStringID(5999));
    }
}
