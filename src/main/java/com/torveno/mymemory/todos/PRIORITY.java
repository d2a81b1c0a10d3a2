/*
 * Five priority levels, mapped to and from the integers 0 to 4 and to and from their names.
 */
package com.torveno.mymemory.todos;

import java.io.Serializable;

/**
 * We can prioritize the log item
 */
public enum PRIORITY implements Serializable {
    NONE,
    LOW,
    MEDIUM,
    HIGH,
    URGENT;

    public int getPriority() {
        // Gives the same number as ordinal(), for example HIGH yields 3.
        return (this == NONE ? 0 : (this == LOW ? 1 : (this == MEDIUM ? 2 : (this == HIGH ? 3 : 4))));
    }

    public static PRIORITY getPriority(int priority) {
        for (PRIORITY type : PRIORITY.values()) {
            if (priority == type.ordinal()) {
                return type;
            }
        }
        return NONE;
    }

    @Override
    public String toString() {
        String value = name();
        // Capitalizes only the first letter, so URGENT becomes Urgent.
        return value.substring(0,1) + value.substring(1).toLowerCase();
    }

    public static int getPriorityValue(String priority) {
        for (PRIORITY value : PRIORITY.values()) {
            if (priority.equalsIgnoreCase(value.name())) {
                return value.ordinal();
            }
        }
        // Unknown names fall back to 0, the ordinal of NONE; a null name throws.
        return 0;
    }
}
