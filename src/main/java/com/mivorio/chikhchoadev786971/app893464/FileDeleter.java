/*
 * Deletes files off the main thread with AsyncTask and reports back on the main thread. The result
 * is false if any file could not be removed and still exists.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // Every path is tried even after a failure. With no paths at all, the result is true.
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
