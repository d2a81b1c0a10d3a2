package com.torveno.util;

import android.app.Activity;

import com.torveno.util.log.Logger;

/**
 * Handler for uncaught exceptions: logs the exception with its stack trace (to Android's log and
 * the log file) and hands it on to the handler that was the default before. If that was an
 * ExceptionHandler too (an activity installs one on every creation), the handler it had captured is
 * used instead, so the handlers never chain up.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String activityName;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Activity activity) {
        activityName = activity.getClass().getName();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof ExceptionHandler) {
            handler = ((ExceptionHandler) handler).previousHandler;
        }
        previousHandler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.error("Uncaught exception in thread " + thread.getName() + " (" + activityName + ")", throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            throwable.printStackTrace();
        }
    }
}
