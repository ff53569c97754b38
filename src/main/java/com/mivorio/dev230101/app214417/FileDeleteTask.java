package com.mivorio.dev230101.app214417;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener whether all of them were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteListener {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteFinished(success);
    }
}
