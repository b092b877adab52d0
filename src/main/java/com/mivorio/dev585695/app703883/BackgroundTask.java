package com.mivorio.dev585695.app703883;

import android.os.AsyncTask;

/**
 * An AsyncTask that hands its result to a {@link Callback} on the main thread; a cancelled task
 * hands on nothing.
 */
abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Receives the result of a task that ran to its end. */
    interface Callback<Result> {
        void onComplete(Result result);
    }

    private final Callback<Result> callback;

    BackgroundTask(Callback<Result> callback) {
        this.callback = callback;
    }

    /** AsyncTask calls this only for a task that was not cancelled. */
    @Override
    protected void onPostExecute(Result result) {
        callback.onComplete(result);
    }
}
