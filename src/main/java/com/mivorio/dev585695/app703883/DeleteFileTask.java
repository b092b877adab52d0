package com.mivorio.dev585695.app703883;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on the main thread.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
