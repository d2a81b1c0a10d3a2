package com.torveno.mymemory.todos;

import java.io.Serializable;

/**
 * Status of todo item
 */
public enum STATUS implements Serializable {
    NOT_STARTED,
    STARTED,
    IN_PROGRESS,
    FINISHED,
    WAITING;

    public static STATUS getStatus(String status) {
        for (STATUS s : STATUS.values()) {
            if(status.equalsIgnoreCase(s.name())) {
                return s;
            }
        }
        // Unmatched names give NOT_STARTED; a null name throws.
        return NOT_STARTED;
    }
    public static STATUS getStatus(int type) {
        for (STATUS status : STATUS.values()) {
            if (type == status.ordinal()) {
                return status;
            }
        }
        // Ordinals outside 0 to 4 also give NOT_STARTED.
        return NOT_STARTED;
    }
}
