package com.mivorio.dev230101.app214417;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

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

    /**
     * @return a StreamInfo whose song title is the embedded title of the retriever's source, or
     * StreamInfo.empty() when it holds none.
     */
    static StreamInfo titleInfo(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        info.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return TextUtils.isEmpty(info.songTitle) ? StreamInfo.empty() : info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onMetadataLoaded(info);
    }
}
