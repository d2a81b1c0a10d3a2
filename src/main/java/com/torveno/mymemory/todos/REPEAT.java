package com.torveno.mymemory.todos;

import java.util.Locale;

/**
 * Simple enum of repeat types
 */
public enum REPEAT {
    NEVER,
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY;

    public static REPEAT getRepeatType(int type) {
        for (REPEAT repeat : REPEAT.values()) {
            if (type == repeat.ordinal()) {
                return repeat;
            }
        }
        // Ordinals outside 0 to 5 fall back to NEVER.
        return NEVER;
    }

    public static int getRepeatType(String type) {
        // Unlike the int overload, an unknown name makes valueOf throw instead of falling back.
        return REPEAT.valueOf(type.toUpperCase(Locale.ENGLISH)).ordinal();
    }
}
