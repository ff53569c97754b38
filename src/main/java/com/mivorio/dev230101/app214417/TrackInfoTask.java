package com.mivorio.dev230101.app214417;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's embedded title.
 */
class TrackInfoTask extends MetadataTask<AssetFileDescriptor> {
    TrackInfoTask(Callback callback) {
        super(callback);
    }

    /**
     * @param files the opened asset, closed here when read.
     * @return a StreamInfo whose song title is the track's title, or StreamInfo.empty() when the
     * asset can't be read or holds no title.
     */
    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return titleInfo(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
