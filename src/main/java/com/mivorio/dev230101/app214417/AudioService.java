package com.mivorio.dev230101.app214417;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written by the playback work.
public class AudioService extends Service {
    int keepPlaylist;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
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
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setPlaylistChanged(boolean changed) {
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    int getPosition() {
        return -1;
    }

    int getPlaybackPosition() {
        return 0;
    }

    boolean isPlaying() {
        return false;
    }

    boolean isPaused() {
        return false;
    }

    boolean isStopped() {
        return true;
    }

    boolean isActive() {
        return false;
    }

    boolean isStreaming() {
        return false;
    }

    String getNowPlayingText() {
        return "";
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    void stopPlayback() {
    }
}
