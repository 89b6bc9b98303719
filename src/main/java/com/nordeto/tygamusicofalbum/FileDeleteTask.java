/*
 * AsyncTask that deletes the given files on a background thread and reports one combined result to
 * its listener on the main thread.
 */
package com.nordeto.tygamusicofalbum;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onResult(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // true only when every given path was deleted
        boolean success = true;
        for (String path : paths) {
            // A failed delete does not stop the loop, so the remaining paths are still tried; a
            // missing file counts as a failure.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
