/*
 * Each path is deleted in the background, and the callback, when set, hears on the main thread
 * whether every delete succeeded.
 */
package com.VelviFen;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files given to execute off the main thread and reports to its callback. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A failed delete doesn't stop the loop; with no paths the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
