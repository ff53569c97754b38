package com.mivorio.dev230101.app214417;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
        sortOrder = loader.sortOrder;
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
        int sortOrder;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist saved under the filename; a cancel stops it between tracks.
         *
         * @throws FileNotFoundException when there is no such file.
         * @throws IOException when the file cannot be read or holds no playlist.
         */
        void load(Context context, String filename) throws IOException {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            try {
                StringBuilder text = new StringBuilder();
                InputStream in = context.openFileInput(filename);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                }
                finally {
                    in.close();
                }
                JSONObject json = new JSONObject(text.toString());
                builder = new Builder(context);
                builder.source = Builder.Source.SAVED;
                builder.id = json.optString("id", null);
                builder.title = json.optString("title", null);
                builder.folder = json.optString("folder", null);
                builder.album = json.optString("album", null);
                builder.artist = json.optString("artist", null);
                builder.artworkUrl = json.optString("artworkUrl", null);
                builder.genre = json.optString("genre", null);
                builder.ownerClassName = json.optString("ownerClassName", null);
                builder.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.lastExpanded = json.getLong("lastExpanded");
                sortOrder = json.getInt("sortOrder");
                currentIndex = json.getInt("currentIndex");
                playbackPosition = json.getInt("playbackPosition");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(AudioItem.Type.valueOf(item.getString("type")),
                            item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null));
                    audioItem.album = item.optString("album", null);
                    audioItem.artist = item.optString("artist", null);
                    audioItem.year = item.optString("year", null);
                    audioItem.artworkUrl = item.optString("artworkUrl", null);
                    audioItem.genre = item.optString("genre", null);
                    builder.items.add(audioItem);
                }
                savedTime = json.getLong("savedTime");
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("not a saved playlist: " + filename, e);
            }
            catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist, its tracks and the time of saving under the filename.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    items.put(new JSONObject()
                            .put("type", audioItem.type.name())
                            .put("uri", audioItem.uri)
                            .put("title", audioItem.title)
                            .put("description", audioItem.description)
                            .put("album", audioItem.album)
                            .put("artist", audioItem.artist)
                            .put("year", audioItem.year)
                            .put("artworkUrl", audioItem.artworkUrl)
                            .put("genre", audioItem.genre));
                }
                savedTime = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("savedTime", savedTime)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("folder", playlist.folder)
                        .put("album", playlist.album)
                        .put("artist", playlist.artist)
                        .put("artworkUrl", playlist.artworkUrl)
                        .put("genre", playlist.genre)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("updateMode", playlist.updateMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("sortOrder", playlist.sortOrder)
                        .put("lastExpanded", playlist.lastExpanded)
                        .put("currentIndex", playlist.getCurrentIndex())
                        .put("playbackPosition", playlist.playbackPosition)
                        .put("items", items);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                state = LoadState.DONE;
            }
            catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("playlist not saved: " + filename, e);
            }
            catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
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

        /**
         * Adds a track for each index of the four parallel arrays; a web playlist entry is fetched
         * and gives one track for each of its entries. A web playlist that cannot be fetched gives
         * none and the state ends FAILED. A cancel stops it, keeping the tracks added so far.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            Builder builder = new Builder();
            builder.id = id;
            builder.title = title;
            builder.album = album;
            builder.artist = artist;
            builder.artworkUrl = artworkUrl;
            builder.genre = genre;
            builder.source = Builder.Source.EXPANDED;
            builder.lastExpanded = System.currentTimeMillis();
            boolean failed = false;
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        addWebPlaylist(builder, files[i], titles[i], descriptions[i]);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
                else {
                    addTrack(builder, type, files[i], titles[i], descriptions[i]);
                }
            }
            if (state == ExpandState.RUNNING) {
                state = failed ? ExpandState.FAILED : ExpandState.DONE;
            }
            return builder;
        }

        /**
         * Reads the M3U file at the url: one url a line, '#' lines are comments, and
         * "#EXTINF:duration,Title" names the next entry. An entry of negative duration (-1: no end)
         * is a live stream, any other a web audio file; an unnamed entry takes the given title.
         */
        private void addWebPlaylist(Builder builder, String url, String defaultTitle, String description)
                throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                boolean stream = false;
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        stream = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    }
                    else if (!line.isEmpty() && !line.startsWith("#")) {
                        addTrack(builder, stream ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO, line,
                                entryTitle != null ? entryTitle : defaultTitle, description);
                        entryTitle = null;
                        stream = false;
                    }
                }
            }
            finally {
                connection.disconnect();
            }
        }

        private void addTrack(Builder builder, AudioItem.Type type, String uri, String title, String description) {
            AudioItem item = new AudioItem(type, uri, title, description);
            item.album = album;
            item.artist = artist;
            item.artworkUrl = artworkUrl;
            item.genre = genre;
            builder.items.add(item);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
