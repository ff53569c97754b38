package com.mivorio.dev230101.app214417;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with a cursor, the current index, and the modes the player follows.
 */
public class Playlist {
    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum UpdateMode {
        MANUAL
    }

    /**
     * Why the cursor moves: the user asked for it, or the current track finished playing.
     */
    enum ChangeReason {
        MANUAL,
        TRACK_COMPLETED
    }

    String id;
    String title;
    String folder;
    String album;
    String artist;
    String artworkUrl;
    String genre;
    String ownerClassName;
    UpdateMode updateMode;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    int sortOrder;
    long lastExpanded;
    List<AudioItem> items;
    int playbackPosition;
    private int currentIndex = -1;

    Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        // Assets are opened from the folder named by the first part of the id, e.g. "Audio20781"
        // for "Audio20781/playlist_0".
        folder = builder.folder != null ? builder.folder
                : (builder.id != null && builder.id.contains("/") ? builder.id.substring(0, builder.id.indexOf('/')) : "");
        album = builder.album;
        artist = builder.artist;
        artworkUrl = builder.artworkUrl;
        genre = builder.genre;
        ownerClassName = builder.ownerClassName;
        updateMode = builder.updateMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        lastExpanded = builder.lastExpanded;
        items = new ArrayList<AudioItem>(builder.items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.builder);
        playbackPosition = loader.playbackPosition;
        if (isValidIndex(loader.currentIndex)) {
            currentIndex = loader.currentIndex;
        }
    }

    /**
     * Nothing is shared between playlists that needs setting up before they are compared.
     */
    static void prepare() {
    }

    /**
     * True when the context's track list holds a web playlist, which only expansion resolves.
     */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio20781_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return (index == currentIndex) && isValidIndex(index);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two playlists are the same list when their ids match, whatever their tracks.
     */
    boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the previous track; from the first, to the last only when repeating all tracks.
     *
     * @return false when the cursor did not move.
     */
    boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track. A finished track is played again when repeating one track; after
     * the last, the cursor wraps to the first only when repeating all tracks.
     *
     * @return false when there is no track to go on with.
     */
    boolean next(ChangeReason reason) {
        if ((reason == ChangeReason.TRACK_COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return isValidIndex(currentIndex);
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public static class Builder {
        enum Source {
            RESOURCES,
            EXPANDED,
            SAVED
        }

        String id;
        String title;
        String folder;
        String album;
        String artist;
        String artworkUrl;
        String genre;
        String ownerClassName;
        UpdateMode updateMode = UpdateMode.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        long lastExpanded;
        Source source;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        Builder() {
        }

        Builder(Context context) {
        }

        /**
         * Adds a track for each index of the four parallel arrays.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Type.fromName(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files.
     */
    static class PlaylistLoader {
        enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        volatile LoadState state = LoadState.PENDING;
        long savedTime;
        Builder builder;
        int currentIndex = -1;
        int playbackPosition;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            throw new IOException("not written yet");
        }

        void save(Context context, String filename) throws IOException {
            throw new IOException("not written yet");
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each web playlist entry by its tracks.
     */
    static class PlaylistExpander {
        enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        volatile ExpandState state = ExpandState.PENDING;
        String album;
        String artist;
        String artworkUrl;
        String genre;
        private final String id;
        private final String title;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder().setTracks(files, titles, descriptions, types);
            builder.id = id;
            builder.title = title;
            return builder;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
