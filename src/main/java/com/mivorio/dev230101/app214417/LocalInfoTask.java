package com.mivorio.dev230101.app214417;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title of a track that is a file path or a web address.
 */
class LocalInfoTask extends MetadataTask<String> {
    LocalInfoTask(Callback callback) {
        super(callback);
    }

    /**
     * @param paths the track's file path or URL.
     * @return a StreamInfo whose song title is the track's title, or StreamInfo.empty() when the
     * track can't be read or holds no title.
     */
    @Override
    protected StreamInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form takes both file paths and web addresses.
            retriever.setDataSource(paths[0], new HashMap<String, String>());
            return titleInfo(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
