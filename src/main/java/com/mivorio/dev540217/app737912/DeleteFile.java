/*
 * Each path becomes a File and is deleted on the background thread. The combined result goes to
 * the Callback from onPostExecute.
 */
package com.mivorio.dev540217.app737912;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread
 * whether all of them are gone.
 */
public class DeleteFile extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public DeleteFile(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted. &= keeps an earlier failure while
            // the loop still tries every remaining path, and with no paths the result stays true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
