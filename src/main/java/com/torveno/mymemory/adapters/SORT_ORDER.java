/*
 * Orders MemoryListAdapter can sort by: update time, id, name, stored position.
 */
package com.torveno.mymemory.adapters;

public enum SORT_ORDER {
    DATE_UPDATED, DATE_INSERTED, ALPHA, SORT
}
