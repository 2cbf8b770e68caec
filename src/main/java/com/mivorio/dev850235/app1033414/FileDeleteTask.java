package com.mivorio.dev850235.app1033414;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files, given by absolute path, off the main thread and reports on the main thread
 * whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // Success means the file is gone afterwards, so a file removed meanwhile by someone
            // else also counts as deleted.
            file.delete();
            if (file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
