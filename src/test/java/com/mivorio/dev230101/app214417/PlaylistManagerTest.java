/*
 * Tests the playlist manager's EXPAND, SAVE, LOAD and CANCEL actions by running their intents by
 * hand on one service instance and reading back two things: the local broadcasts it sends and the
 * status it stores. Broadcasts are collected in got as the action suffix followed by the status
 * extra. expand() reproduces what the screen sends: a template playlist made current, then
 * resource ids for the track arrays. The last test runs PlaylistExpander on M3U entries served by
 * a local HTTP server.
 */
package com.mivorio.dev230101.app214417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared prefix of the manager's actions, P + "action.", and broadcasts, P + "broadcast.".
     */
    private static final String P = "com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.";
    private static final String X = "com.mivorio.dev230101.app214417.PlaylistManager.extra.";
    private static final String FILE = "Audio20781_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private boolean listening;

    /** Runs each intent as the host would, returns "ACTION STATUS" of the broadcasts, and the status. */
    private String run(Intent... intents) {
        // Registered once per test instance; Host.reset in setUp drops the broadcast manager, and
        // with it the receiver of an earlier test.
        if (!listening) {
            listening = true;
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Cuts P plus the 10 characters of "broadcast.", so a loaded playlist is
                    // recorded as "PLAYLIST_LOADED null" when it has no status.
                    got.add(intent.getAction().substring(P.length() + 10) + " " + intent.getStringExtra(X + "STATUS"));
                }
            }, filter());
        }
        // Cleared for each run, so an assertion sees only that run's broadcasts.
        got.clear();
        Audio20781_PlaylistManager manager = Robolectric.buildService(Audio20781_PlaylistManager.class, intents[0])
                .create().get();
        for (Intent intent : intents) {
            // CANCEL goes through onStartCommand, while the other actions are handled directly on
            // the test thread, one after the other; a CANCEL sent first therefore hits the intent
            // after it.
            if (intent.getAction().endsWith("CANCEL")) {
                manager.onStartCommand(intent, 0, 1);
            } else {
                manager.onHandleIntent(intent);
            }
        }
        // Local broadcasts are delivered on the main looper, so got is filled only after this.
        shadowOf(Looper.getMainLooper()).idle();
        // The status stored by the last step run, as its enum name.
        return Audio20781_PlaylistManager.readStatus(app).name();
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // IntentFilter matching fails for an intent carrying a category the filter lacks, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent intent(String action, String filename) {
        return new Intent(P + "action." + action, null, app, Audio20781_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    /** The screen's expandPlaylist: the template, then EXPAND of the four arrays, saving after. */
    private Intent expand() {
        // The template is built from the app's resources and becomes the current playlist that
        // EXPAND fills in.
        Playlist.Builder template = new Playlist.Builder(app);
        template.id = "Audio20781/playlist_0";
        Audio20781_PlaylistManager.setCurrentPlaylist(template.build());
        return intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio20781_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio20781_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio20781_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio20781_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Before
    public void setUp() {
        Host.reset();
    }

    private void setSavedTime(long time) throws Exception {
        // Rewrites only savedTime in the saved JSON, to set the file's age for LOAD.
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("savedTime", time).toString().getBytes("UTF-8"));
    }

    @Test
    public void expandBroadcastsAndSaves() {
        Intent expand = expand();
        SoundboardService player = Host.bindPlayer();
        // Shares the manager's current playlist, so the expansion shows in the player too, as the
        // count of 3 checks.
        player.setPlaylist(Audio20781_PlaylistManager.getCurrentPlaylist());
        assertEquals("SAVED", run(expand));
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", got.toString());
        Playlist expanded = Audio20781_PlaylistManager.getCurrentPlaylist();
        assertEquals("Middle tone", expanded.getItem(1).title);
        assertEquals(3, expanded.getCount());
        assertEquals(3, player.getPlaylist().getCount());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void saveThenLoadGivesSamePlaylist() {
        run(expand());
        Playlist expanded = Audio20781_PlaylistManager.getCurrentPlaylist();
        expanded.setCurrentIndex(2);
        expanded.playbackPosition = 1234;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.ownerClassName = Audio20781.class.getName();
        // SAVE and then LOAD in one run; the returned status is LOAD's.
        assertEquals("FRESH", run(intent("SAVE", FILE), intent("LOAD", FILE)));
        assertEquals("[PLAYLIST_SAVED null, PLAYLIST_LOADED null]", got.toString());
        Playlist loaded = Audio20781_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        // Every saved field compared at once: id, folder, repeat mode, expansion time, cursor,
        // position and owner.
        assertEquals("Audio20781/playlist_0 Audio20781 ALL_TRACKS " + expanded.lastExpanded + " 2 1234 "
                        + Audio20781.class.getName(),
                loaded.id + " " + loaded.folder + " " + loaded.repeatMode + " " + loaded.lastExpanded + " "
                        + loaded.getCurrentIndex() + " " + loaded.playbackPosition + " " + loaded.ownerClassName);
    }

    @Test
    public void loadOfStaleFileIsNotLoaded() throws Exception {
        run(expand());
        // One day and one minute old (86,400,000 + 60,000 ms), which a plain LOAD intent refuses.
        setSavedTime(System.currentTimeMillis() - 86400000L - 60000L);
        assertEquals("STALE", run(intent("LOAD", FILE)));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", got.toString());
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        assertEquals("NOT_FOUND", run(intent("LOAD", "none.json")));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", got.toString());
    }

    @Test
    public void cancelEndsLaterWorkAsCancelled() {
        // The cancel comes before the expand, which then ends with the cancelled status and an
        // ERROR broadcast.
        assertEquals("CANCELLED_EXPANDING", run(intent("CANCEL", null), expand()));
        assertEquals("[ERROR CANCELLED_EXPANDING]", got.toString());
        assertEquals("CANCELLED_LOADING", run(intent("CANCEL", null), intent("LOAD", FILE)));
        assertEquals("[ERROR CANCELLED_LOADING]", got.toString());
    }

    @Test
    public void isExpandableIsFalseForShippedArrays() {
        assertFalse(Playlist.isExpandable(app));
    }

    /** Age limits: a future save time is stale, a limit of 0 (createLoadIntent) takes any age. */
    @Test
    public void ageRules() throws Exception {
        run(expand());
        // A save time a minute ahead is refused as well.
        setSavedTime(System.currentTimeMillis() + 60000L);
        assertEquals("STALE", run(intent("LOAD", FILE)));
        // A time of 1 ms after the epoch, far older than a day, still loads through
        // createLoadIntent.
        setSavedTime(1L);
        assertEquals("FRESH", run(Audio20781_PlaylistManager.createLoadIntent(app, FILE)));
    }

    /** Bad input ends in the ERROR_ status of the step. */
    @Test
    public void errorRules() throws Exception {
        // A cut-off JSON object that cannot be parsed.
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", run(intent("LOAD", "bad.json")));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", got.toString());
        // An empty file name fails with the same status.
        assertEquals("ERROR_LOADING", run(intent("LOAD", "")));
        // With no current playlist, SAVE has nothing to write and EXPAND has no template and no
        // array ids.
        Audio20781_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", run(intent("SAVE", FILE)));
        assertEquals("ERROR_EXPANDING", run(intent("EXPAND", FILE)));
        assertEquals("[ERROR ERROR_EXPANDING]", got.toString());
    }

    /** An M3U entry is fetched and replaced by its entries; a failed fetch or a cancel drops it. */
    @Test
    public void expanderReplacesWebPlaylistByItsEntries() throws Exception {
        // An array, so the server handler can reach an expander created later.
        final Playlist.PlaylistExpander[] cancelling = new Playlist.PlaylistExpander[1];
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            if (cancelling[0] != null) {
                cancelling[0].cancel();
            }
            // Two #EXTINF entries give titles, with -1 marking a stream; the blank line and "#
            // note" are skipped; the last URL has no #EXTINF and takes the title "Web" of the
            // entry it came from.
            byte[] body = ("#EXTM3U\n#EXTINF:12,First\nhttp://h/a.mp3\n\n# note\n"
                    + "#EXTINF:-1,Radio\nhttp://h/live\nhttp://h/c.mp3\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T");
            expander.album = "Al";
            Playlist p = expander.expand(new String[] {"x.wav", url + "/list.m3u", url + "/gone.m3u"},
                    new String[] {"X", "Web", "Gone"}, new String[] {"", "d", ""},
                    new String[] {"asset", "playlist", "playlist"}).build();
            StringBuilder s = new StringBuilder();
            for (AudioItem item : p.items) {
                s.append(item.type).append(' ').append(item.uri).append(' ').append(item.title)
                        .append(' ').append(item.album).append(';');
            }
            // The album "Al" is set on every item; "Gone" is missing because /gone.m3u has no
            // handler and its fetch fails.
            assertEquals("ASSET x.wav X Al;AUDIO http://h/a.mp3 First Al;STREAM http://h/live Radio Al;"
                    + "AUDIO http://h/c.mp3 Web Al;", s.toString());
            // The failed fetch is why the state ends FAILED.
            assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, expander.state);

            // This expander is cancelled by the handler while its fetch is under way.
            cancelling[0] = new Playlist.PlaylistExpander("id", "T");
            p = cancelling[0].expand(new String[] {url + "/list.m3u", "x.wav"}, new String[] {"Web", "X"},
                    new String[] {"", ""}, new String[] {"playlist", "asset"}).build();
            assertTrue(cancelling[0].isCancelled());
            // After the cancel nothing is kept, not even the asset listed after the M3U.
            assertEquals(0, p.getCount());
        }
        finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
