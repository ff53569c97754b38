package com.mivorio.dev230101.app214417;

import android.os.AsyncTask;

/**
 * Looks a track's details up in the background and hands them to its callback.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo> {
    interface Callback {
        void onMetadataLoaded(StreamInfo info);
    }

    private final Callback callback;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onMetadataLoaded(info);
    }
}
