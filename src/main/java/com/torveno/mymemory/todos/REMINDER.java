/*
 * Reminder intervals for repeating alarms, looked up from their ordinal.
 */
package com.torveno.mymemory.todos;

/**
 * Simple enum of repeat alarm types
 */
public enum REMINDER {
    NONE,
    ONE_MINUTE,
    TWO_MINUTES,
    FIVE_MINUTES,
    TEN_MINUTES,
    FIFTEEN_MINUTES,
    TWENTY_MINUTES,
    TWENTY_FIVE_MINUTES,
    THIRTY_MINUTES,
    FOURTY_FIVE_MINUTES,
    ONE_HOUR,
    TWO_HOURS,
    THREE_HOURS,
    TWELVE_HOURS,
    TWENTY_FOUR_HOURS,
    TWO_DAYS,
    ONE_WEEK;

    /**
     * Parcels carry the ordinal, so the order of the constants must not change. Any int outside 0
     * to 16 gives NONE.
     */
    public static REMINDER getReminder(int reminder) {
        for (REMINDER r : values()) {
            if (reminder == r.ordinal()) {
                return r;
            }
        }
        return NONE;
    }
}
