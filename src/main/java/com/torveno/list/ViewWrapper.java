package com.torveno.list;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-row state kept by a list adapter: the row's position and numbered data slots (a check-box
 * adapter keeps the row's checked state as a Boolean in slot 0).
 */
public class ViewWrapper {
    private final int position;
    private Map<Integer, Object> data = new HashMap<Integer, Object>();

    public ViewWrapper(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * @return the value stored in the slot, or null if none was stored
     */
    public Object getData(int slot) {
        return data.get(slot);
    }

    public void setData(int slot, Object value) {
        data.put(slot, value);
    }
}
