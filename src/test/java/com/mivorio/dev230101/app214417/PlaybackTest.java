/*
 * Robolectric tests that drive the Audio20781 screen and check what its bound SoundboardService
 * does with MediaPlayer, whose shadow is given a 1000 ms length for each of the three tone assets.
 * setUp clears static state, registers those tones and binds the services before the activity is
 * built, so the screen's bindService calls find them. The helpers click or tap a view and then
 * call hand(), which runs the queued player intents and then the main looper. idle() is how
 * completion and repeat behaviour are reached. The service's private player field is read by
 * reflection to see which MediaPlayer is current.
 */
package com.mivorio.dev230101.app214417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Playback from the screen: the player it binds (SoundboardService), and the host's MediaPlayer
 * set up through its shadow for the three shipped tones.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for the intent extra keys, joined with PLAYLIST_ID, TRACK_INDEX, TITLE and
     * PLAYLIST_LOAD_INTENT in the playlist test.
     */
    private static final String EXTRA = "com.mivorio.dev230101.app214417.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService svc;
    private ActivityController<Audio20781> controller;
    private Audio20781 screen;
    /**
     * Bumped before each onStartCommand in hand(), so every intent gets a new start id starting at
     * 1, since JUnit makes a fresh instance per test.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Must come first: a previous test's broadcast receivers, cache maps and running players
        // sit in static fields and would otherwise leak into this one.
        Host.reset();
        // an asset's data source is keyed by its offset in the apk, which tells the tones apart
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[]{"low_tone.wav", "middle_tone.wav", "high_tone.wav"}) {
            // Duration 1000 ms and no preparation delay, so a started tone completes after 1000 ms
            // of looper time; finishedTrackGoesOnByRepeatMode counts on that with idle(1000).
            ShadowMediaPlayer.addMediaInfo(tone(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Bound before buildActivity so the screen's bindService calls receive these binders.
        svc = Host.bindScreenServices();
        controller = Robolectric.buildActivity(Audio20781.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // The service is created by Host rather than by the controller, so nothing else destroys
        // it at the end of a test.
        svc.onDestroy();
    }

    private DataSource tone(String file) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd("Audio20781/" + file);
        // Built like the app's own asset open; through the transform set in setUp it becomes
        // "asset@" plus the offset, so equality with a player's data source says which tone it
        // loaded.
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /**
     * Runs the player intents the screen started, then what they posted.
     */
    private void hand() {
        // Drains every started-service intent; only the player's are run, others such as the cache
        // service's are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (SoundboardService.class.getName().equals(i.getComponent().getClassName())) {
                svc.onStartCommand(i, 0, ++startId);
            }
        }
        // Lets the player's posted work, such as state broadcasts that redraw the rows, run before
        // the caller asserts.
        idle(0);
    }

    private void idle(long millis) {
        // The 20 ms margin makes work scheduled exactly at the end run too: idle(1000) advances
        // 1020 ms, past a tone's 1000 ms end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 20));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        hand();
    }

    private RecyclerView.ViewHolder row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position);
    }

    private ShadowMediaPlayer player() {
        // Null while nothing is loaded, as after stop or an error.
        MediaPlayer player = ReflectionHelpers.getField(svc, "player");
        return player != null ? shadowOf(player) : null;
    }

    private void tap(int position) {
        row(position).itemView.performClick();
        hand();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void tappedRowPlaysAndIsMarked() throws IOException {
        // Row 1 is the middle tone of the three.
        tap(1);
        assertTrue(svc.isPlaying());
        assertEquals(tone("middle_tone.wav"), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // redrawn on STATE_CHANGED: the tapped row is the bold one
        assertEquals(Typeface.BOLD, ((TextView) row(1).itemView).getTypeface().getStyle());
    }

    @Test
    public void transportButtonsActOnThePlayer() throws IOException {
        tap(0);
        ShadowMediaPlayer first = player();
        click(R.id.pause);
        assertTrue(svc.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, first.getState());
        click(R.id.play);
        assertSame(first, player());
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
        // Next releases the old player (END) and opens the following track, 0 to 1, in a new one.
        click(R.id.next);
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(tone("middle_tone.wav"), player().getDataSource());
        click(R.id.prev);
        assertEquals(tone("low_tone.wav"), player().getDataSource());
        assertTrue(svc.isPlaying());
        click(R.id.stop);
        assertTrue(svc.isStopped());
        assertNull(player());
        // with the player on another list, next only moves the screen's cursor
        Playlist shown = svc.getPlaylist();
        // Index is 0 after prev; the empty list leaves the player stopped while shown's cursor
        // goes to 1.
        svc.setPlaylist(new Playlist.Builder().build());
        click(R.id.next);
        assertEquals(1, shown.getCurrentIndex());
        assertTrue(svc.isStopped());
        // leaving the screen stops playback
        svc.setPlaylist(shown);
        tap(2);
        // Pausing the activity starts a stop intent, which hand() then runs.
        controller.pause();
        hand();
        assertTrue(svc.isStopped());
    }

    @Test
    public void repeatButtonCyclesAndTheMenuSetsIt() {
        // From OFF each click goes one step further: ONE_TRACK, ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], svc.getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The chosen mode is also saved by name in the screen's preferences.
            assertEquals(modes[i].name(), screen.getSharedPreferences(
                    "com.mivorio.dev230101.app214417.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Called by hand so the menu's check marks are rebuilt from the player's current mode.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        tap(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        hand();
        assertTrue(svc.isStopped());
    }

    @Test
    public void finishedTrackGoesOnByRepeatMode() throws IOException {
        tap(2);
        ShadowMediaPlayer first = player();
        svc.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Past the 1000 ms end the high tone restarts in a new MediaPlayer, not the old one.
        idle(1000);
        assertNotSame(first, player());
        assertEquals(tone("high_tone.wav"), player().getDataSource());
        svc.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From the last row, index 2, ALL_TRACKS wraps to 0, the low tone.
        idle(1000);
        assertEquals(tone("low_tone.wav"), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        svc.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1000);
        // With OFF, the first end moves 0 to 1 and the second 1 to 2, the high tone.
        idle(1000);
        assertEquals(tone("high_tone.wav"), player().getDataSource());
        // The third end finds no next track, so playback stops and the cursor stays on 2.
        idle(1000);
        assertTrue(svc.isStopped());
        assertEquals(2, svc.getPlaylist().getCurrentIndex());
    }

    @Test
    public void soundThatCannotBeOpenedEndsInError() throws IOException {
        // setDataSource on the low tone throws, so the tap ends stopped and the exception message
        // is shown as the title.
        ShadowMediaPlayer.addException(tone("low_tone.wav"), new IOException("Unsupported format"));
        tap(0);
        assertTrue(svc.isStopped());
        assertEquals("Unsupported format", title());
        tap(1);
        // MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO is -1004, which gives the title checked
        // below.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(0);
        assertNull(player());
        assertEquals("MediaPlayer error 1, -1004", title());
    }

    @Test
    public void playNamingAPlaylistNotHeldLoadsItThenPlaysTheTitledTrack() {
        // A second player that the screen does not bind, holding no playlist.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio20781_PlaylistManager.createLoadIntent(app, "Audio20781_playlist.json");
        Intent play = new Intent(player.getPlayAction())
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio20781/playlist_0")
                .putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "TITLE", "High tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        // Empties the started-service queue left by setup, so the next read sees only the load
        // intent.
        hand();
        player.onStartCommand(play, 0, 1);
        // The player sends the PendingIntent, which starts the playlist manager with the load
        // action, and waits stopped.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(player.isStopped());
        // Two tracks where "High tone" sits at index 1, while the play intent asked for index 0.
        Playlist loaded = new Playlist.Builder().setTracks(new String[]{"low_tone.wav", "high_tone.wav"},
                new String[]{"Low tone", "High tone"}, new String[]{"", ""}, new String[]{"asset", "asset"})
                .build();
        loaded.id = "Audio20781/playlist_0";
        loaded.folder = "Audio20781";
        AudioService.onPlaylistLoaded(loaded);
        idle(0);
        assertSame(loaded, player.getPlaylist());
        // The track is chosen by its title, so the cursor lands on 1, not the requested 0.
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(player.isPlaying());
        // the screen's player holds a playlist with that id, so it takes the new one too
        assertSame(loaded, svc.getPlaylist());
        player.onDestroy();
    }

    @Test
    public void cursorMovesByRepeatMode() {
        // The screen's three-track playlist, cursor on the first row.
        Playlist p = svc.getPlaylist();
        assertEquals(0, p.getCurrentIndex());
        // With repeat off there is nothing before index 0.
        assertFalse(p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A manual next still moves under ONE_TRACK.
        assertTrue(p.next(Playlist.ChangeReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.setCurrentIndex(2);
        // On the last row, 2, with ONE_TRACK a manual next does not move.
        assertFalse(p.next(Playlist.ChangeReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes 2 to 0, and previous goes 0 to 2.
        assertTrue(p.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }
}
