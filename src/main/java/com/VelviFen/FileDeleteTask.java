package com.VelviFen;

public class FileDeleteTask extends android.os.AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    public FileDeleteTask(DeleteCallback callback) {}

    // supertype obligations
    protected Boolean doInBackground(String... paths) { return null; }
}
