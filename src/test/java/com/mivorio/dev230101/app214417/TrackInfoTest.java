/*
 * Tests the track info dialog of the Audio20781 screen: an asset track with embedded metadata, and
 * stream tracks whose statistics come from a local HttpServer that acts like a stream server. Each
 * test selects a context menu item, idles the main looper so the background lookup's result is
 * delivered, then reads the sections of the latest dialog. Stream tests swap in a one-item
 * playlist through reflection. A shared request counter shows whether the statistics page was
 * fetched again.
 */
package com.mivorio.dev230101.app214417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog texts are joined with the platform line separator, so the screen must use
     * the same separator when it builds them.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Counts every request to the statistics page across all dialogs opened in one test.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private Audio20781 activity;

    @Before
    public void setUp() {
        Host.reset();
        // background work runs when the task is started; its result still goes through the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.bindScreenServices();
        // The activity is built only after the executor override, so tasks it starts run inline.
        activity = Robolectric.buildActivity(Audio20781.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only the stream tests start a server, so server is null in the others.
        if (server != null) {
            server.stop(0);
        }
    }

    /** A SHOUTcast-like server: its statistics page goes to browsers only. */
    private String serve(int status, String page) throws Exception {
        // Port 0 lets the system pick a free port, and the returned URL reads the actual port
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes("UTF-8");
            // Requests without a Mozilla user agent get 400 whatever status was asked for. For
            // example, serve(404, "") answers 404 to a browser agent and 400 to anything else, so
            // the code under test must send a browser agent to read the page.
            exchange.sendResponseHeaders(agent != null && agent.contains("Mozilla") ? status : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The handler serves only /7.html, so a test expecting statistics passes only if the
        // screen derives that page from the host and port of this /stream URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private View showInfo(int index) {
        // The item id carries the row position, and the group id is set to 6, the group this test
        // hands to onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Idling runs the posted work, including delivery of the background result, so the dialog
        // holds its final text before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        TextView tv = view.findViewById(id);
        // A hidden section reads as null, so tests can assert that a section is absent.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    private View showStream(String url) {
        Playlist.Builder builder = new Playlist.Builder();
        builder.items.add(new AudioItem(AudioItem.Type.STREAM, url, "Radio", "News all day"));
        // Replaces the screen's private playlist field so that row 0 is this stream.
        ReflectionHelpers.setField(activity, "playlist", builder.build());
        return showInfo(0);
    }

    @Test
    public void assetShowsEmbeddedTitleAndDescription() throws Exception {
        // Robolectric keys a file descriptor source by the descriptor and offset; each open gives
        // another descriptor, so the offset alone names the asset here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio20781/middle_tone.wav");
        // Registers the title A4 under the same key that the screen's retriever will compute when
        // it opens this asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "A4");
        afd.close();
        View view = showInfo(1);
        // The title section is the playlist title, then a blank line, then the embedded title.
        assertEquals("Middle tone" + NL + NL + "A4", text(view, R.id.title_text));
        assertEquals("A short sine tone at 440 Hz.", text(view, R.id.description_text));
        // a new screen: Robolectric prepares a managed dialog only when it creates it
        activity = Robolectric.buildActivity(Audio20781.class).setup().get();
        // An asset track shows no stream statistics section.
        assertEquals(null, text(showInfo(0), R.id.shoutcast_text));
        // made again while a lookup runs and the manager is loading the playlist: no playlist yet
        ActivityController<Audio20781> controller = Robolectric.buildActivity(Audio20781.class).setup();
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        // Writing STATUS as LOADING with commit makes the preference visible before the recreate
        // that follows.
        controller.get().getSharedPreferences("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // Robolectric restores no managed dialog; Android shows the progress dialog again
        controller.recreate().get().showDialog(ReflectionHelpers.getStaticField(Audio20781.class, "DIALOG_PROGRESS"));
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup for row 2, started before recreation, still ends in a dialog titled High
        // tone.
        assertEquals("High tone", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void liveStreamShowsServerStatistics() throws Exception {
        // The page holds comma-separated fields: current listeners 12, status 1, peak 40, maximum
        // 100, unique 9, bitrate 128, and then the song title, which keeps its own commas.
        View view = showStream(serve(200, "<html><body>12,1,40,100,9,128,Song, with comma</body></html>"));
        assertEquals("Radio" + NL + NL + "Song, with comma", text(view, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(view, R.id.shoutcast_text));
        assertEquals("News all day", text(view, R.id.description_text));
    }

    @Test
    public void unreadableStreamShowsTitleAloneAndIsNotAskedAgain() throws Exception {
        String url = serve(404, "");
        View view = showStream(url);
        assertEquals("Radio", text(view, R.id.title_text));
        assertEquals(null, text(view, R.id.shoutcast_text));
        // The failed stream URL is remembered on the screen.
        assertEquals(url, activity.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Radio", text(showInfo(0), R.id.title_text));
        // A single hit proves that reopening the info did not ask the server again.
        assertEquals(1, hits.get());
    }

    @Test
    public void statisticsPageRules() throws Exception {
        // doInBackground is called directly on the test thread. With status 0, bitrate 64 and a
        // trailing comma, the page still parses, giving an empty song title.
        StreamInfo info = new StreamInfoTask(null).doInBackground(serve(200, "3,0,5,50,2,64,"));
        assertEquals(0, info.streamStatus);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getSongTitle());
        // Each page must yield the shared StreamInfo.empty() instance: one lacks the seventh
        // field, one has a non-numeric field, and one has no commas at all.
        for (String page : new String[]{"3,1,5,50,2,64", "3,1,x,50,2,64,Song", "Not found"}) {
            // Stops the previous server before serve starts a new one for the next page.
            tearDown();
            assertSame(page, StreamInfo.empty(), new StreamInfoTask(null).doInBackground(serve(200, page)));
        }
    }
}
