package com.mivorio.dev230101.app214417;

/**
 * What a stream server reports about a stream, or a track's embedded title.
 */
class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The one shared instance that means "no info".
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
