package com.mivorio.dev230101.app214417;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the playlist it is given with MediaPlayer: a sound in the assets from the playlist's
 * folder, a web audio file from the audio cache once downloaded there, otherwise from its URL, as
 * a live stream is. Its state goes out as local broadcasts that the screens' AudioServiceReceiver
 * reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state, sent by name as the STATE extra.
     */
    enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED,
        ERROR
    }

    /**
     * The running players, which the playlist manager's static calls reach on the main thread.
     */
    private static final List<AudioService> services = new ArrayList<AudioService>();

    /**
     * Set to 1 by a screen that hands its playlist over to the player.
     */
    int keepPlaylist;
    private Playlist playlist;
    /**
     * True when another playlist was handed over since the current track was opened, so a paused
     * track is not simply resumed.
     */
    private boolean playlistChanged;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private PlayerType playerType = PlayerType.LOCAL;
    private String nowPlayingText;
    /**
     * A PLAY waiting for the playlist it names to be loaded.
     */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist manager has loaded a playlist: players holding one with its id, or waiting for
     * it, take it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<AudioService>(services)) {
                    service.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * The playlist manager has expanded a playlist anew; it is taken as a loaded one is.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    String getActionPrefix() {
        return "com.mivorio.dev230101.app214417.audio.action.";
    }

    String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        services.add(this);
    }

    @Override
    public void onDestroy() {
        services.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String id = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.PLAYLIST_ID");
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // play once the playlist manager has loaded the named playlist
                pendingPlay = intent;
                PendingIntent loadIntent = intent.getParcelableExtra(
                        "com.mivorio.dev230101.app214417.extra.PLAYLIST_LOAD_INTENT");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                    setError(e.toString());
                }
            } else {
                play(intent);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Takes a loaded playlist with the id of the one held, keeping the current track, or plays the
     * PLAY that waits for it.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (pendingPlay != null && ObjectUtils.equal(newPlaylist.id,
                pendingPlay.getStringExtra("com.mivorio.dev230101.app214417.extra.PLAYLIST_ID"))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            setPlaylist(newPlaylist);
            play(intent);
        } else if (newPlaylist.isSameAs(playlist)) {
            AudioItem currentItem = getCurrentItem();
            for (int i = 0; i < newPlaylist.getCount(); i++) {
                if (AudioItem.isSameTrack(currentItem, newPlaylist.getItem(i))) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
            playlist = newPlaylist;
        }
    }

    /**
     * Plays the track at TRACK_INDEX, or the current one without it; the track named by TITLE
     * when the index no longer holds it. A paused current track resumes.
     */
    private void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra("com.mivorio.dev230101.app214417.extra.TRACK_INDEX",
                playlist.getCurrentIndex());
        String title = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.TITLE");
        AudioItem item = playlist.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.getCount(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        if (state == State.PAUSED && !playlistChanged && playlist.isCurrentIndex(index)) {
            player.start();
            setState(State.PLAYING);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    /**
     * Opens the current track in a new player, which starts once prepared.
     */
    private void startTrack() {
        releasePlayer();
        playlistChanged = false;
        AudioItem item = playlist.getCurrentItem();
        nowPlayingText = item.title;
        broadcast(new Intent("com.mivorio.dev230101.app214417.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.mivorio.dev230101.app214417.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                playerType = PlayerType.LOCAL;
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                boolean cached = cache != null && cache.isDownloaded(item.uri);
                player.setDataSource(cached ? cache.getFilePath(item.uri) : item.uri);
                playerType = cached ? PlayerType.LOCAL : PlayerType.STREAM;
            }
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (IOException e) {
            setError(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
    }

    /**
     * Goes on by the repeat mode, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.next(Playlist.ChangeReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setError("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    private void setError(String message) {
        releasePlayer();
        setState(State.ERROR);
        Intent intent = new Intent("com.mivorio.dev230101.app214417.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev230101.app214417.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent("com.mivorio.dev230101.app214417.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev230101.app214417.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev230101.app214417.extra.PLAYER_TYPE", playerType.ordinal());
        broadcast(intent);
        if (state != State.PLAYING && state != State.PREPARING) {
            Intent position = new Intent("com.mivorio.dev230101.app214417.broadcast.POSITION_CHANGED");
            position.putExtra("com.mivorio.dev230101.app214417.extra.SEEK_POSITION", getPlaybackPosition());
            broadcast(position);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        if (playlist != this.playlist) {
            playlistChanged = true;
        }
        this.playlist = playlist;
    }

    void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The position in the current track in milliseconds, or -1 when no track is playing or paused.
     */
    int getPosition() {
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    int getPlaybackPosition() {
        return Math.max(getPosition(), 0);
    }

    boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    boolean isPaused() {
        return state == State.PAUSED;
    }

    boolean isStopped() {
        return !isActive();
    }

    boolean isActive() {
        return isPlaying() || isPaused();
    }

    boolean isStreaming() {
        return playerType == PlayerType.STREAM;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void stopPlayback() {
        releasePlayer();
        nowPlayingText = getString(R.string.no_track);
        setState(State.STOPPED);
        broadcast(new Intent("com.mivorio.dev230101.app214417.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        stopSelf();
    }
}
