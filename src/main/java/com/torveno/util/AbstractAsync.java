package com.torveno.util;

import android.os.AsyncTask;

/**
 * Runs doBackground off the UI thread. Tasks run one after another, in the order they were
 * started.
 */
public abstract class AbstractAsync {

    protected abstract void doBackground();

    public void execute() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                doBackground();
                return null;
            }
        }.execute();
    }
}
