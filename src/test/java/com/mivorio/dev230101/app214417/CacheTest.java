/*
 * Robolectric tests for the audio cache: downloading, saving, loading, merging and deleting
 * entries through AudioCacheService, the loader's replies, an AudioCacheMap past its capacity, and
 * the player screen's use of the cache on binding and from its context menu. A local HTTP server
 * answers every path with 100 bytes of audio/wav. Started helper services are not run by the
 * framework here, so runStarted plays the host: it runs each one on its own worker looper and
 * delivers main-thread broadcasts between them.
 */
package com.mivorio.dev230101.app214417;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes joined to short names: X for intent extras, A for the cache service's actions.
     */
    static final String X = "com.mivorio.dev230101.app214417.extra.";
    static final String A = "com.mivorio.dev230101.app214417.AudioCache.action.";
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    String url;
    Intent play;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port; the url is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length matches the 100-byte body, which is the file length the download
            // test checks.
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
        // Each test starts with mounted external storage and a connected Wi-Fi network;
        // withoutNetworkNothingIsDownloaded switches the network off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(NetworkInfo.State.CONNECTED);
        // AsyncTasks (file deletion, the screen's CacheStateUpdater) run as they are executed
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the registry is static, and static state outlives a test
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void network(NetworkInfo.State state) {
        // Sets the active network of the shadowed ConnectivityManager to a Wi-Fi network in the
        // given state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * Plays the host: runs each started cache helper service until none is left, delivering the
     * broadcasts; returns the class names of all the started (or bound) services.
     */
    private List<String> runStarted() throws Exception {
        List<String> started = new ArrayList<>();
        // Idling first lets main-thread work already posted start its services before the queue is
        // read.
        shadowOf(getMainLooper()).idle();
        // After each service is handled the main looper is idled again, so its broadcasts are
        // delivered and any services they start join the queue before the next pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            started.add(cls.getSimpleName());
            // The player is not run; its intent is kept in play so a test can check the action and
            // track index it was started with.
            if (cls == AudioService.class) {
                play = intent;
            } else if (asList(FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class).contains(cls)) {
                // startCommand hands the intent to the IntentService's worker, and idling the
                // looper held in its private mServiceLooper field runs onHandleIntent to the end
                // before the loop goes on.
                IntentService service = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().startCommand(0, 1).get();
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
        return started;
    }

    private AudioCacheMap read(String filename) throws Exception {
        // A fresh map with capacity 9 shows what was written to the file, apart from any map the
        // service holds.
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.load(app, filename);
        return map;
    }

    private AudioCacheService service() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void serviceDownloadsSavesLoadsAndDeletes() throws Exception {
        AudioCacheService service = service();
        // onStartCommand is called directly; runStarted then runs the helper services this start
        // queued.
        service.onStartCommand(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", url), 0, 1);
        runStarted();
        File file = new File(service.getFilePath(url));
        assertTrue(service.isDownloaded(url));
        assertEquals(100, file.length());
        // Saving and then loading t.dat must give a different map object that still holds the
        // downloaded status and the same file path.
        service.onStartCommand(new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "t.dat"), 0, 2);
        runStarted();
        service.onStartCommand(new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", "t.dat"), 0, 3);
        runStarted();
        AudioCacheMap loaded = AudioCacheService.getCache("t.dat");
        assertNotSame(service.cache, loaded);
        assertTrue(loaded.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(url));
        assertEquals(file.getPath(), loaded.getFilePath(url));
        // a url already on disk is not downloaded again, and its notification goes
        assertTrue(service.requestDownload(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        service.onStartCommand(new Intent(A + "DELETE").putExtra(X + "FROM_URI", url), 0, 4);
        // No helper service is involved in deleting; idling the main looper is enough before the
        // file is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService service = service();
        // The download is requested while a.dat is selected and finishes only after b.dat has
        // replaced it, so the result has to be written into a.dat and not into the current map.
        service.selectCache("a.dat", false);
        service.requestDownload(url);
        service.selectCache("b.dat", false);
        runStarted();
        AudioCacheMap a = read("a.dat");
        assertTrue(a.isDownloaded(url));
        // The name recorded in a.dat is the one generateFileName gives for the url.
        assertEquals(service.cache.generateFileName(url), a.getCachedFileName(url));
        assertFalse(service.contains(url));
    }

    @Test
    public void withoutNetworkNothingIsDownloaded() throws Exception {
        network(NetworkInfo.State.DISCONNECTED);
        AudioCacheService service = service();
        // Without a network requestDownload answers false, starts no FileDownloader and leaves the
        // foreground.
        assertFalse(service.requestDownload(url));
        assertFalse(runStarted().contains("FileDownloader"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loaderRepliesFileNotFoundAndError() throws Exception {
        List<String> replies = new ArrayList<>();
        // Both loader replies are caught, and each is recorded as its last action segment, the
        // file name and the merge flag, for example "FILE_NOT_FOUND none.dat true".
        IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(X + "FILENAME") + " " + intent.getBooleanExtra(X + "MERGE_AND_DELETE", false));
            }
        }, filter);
        // bad.dat gets four bytes, which the loader answers with ERROR; none.dat is never written,
        // which gives FILE_NOT_FOUND.
        try (OutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 5});
        }
        // runStarted runs the two loaders in the order they were started, which fixes the order of
        // the expected replies.
        for (String name : asList("none.dat", "bad.dat")) {
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", name)
                    .putExtra(X + "MERGE_AND_DELETE", true));
        }
        runStarted();
        assertEquals(asList("FILE_NOT_FOUND none.dat true", "ERROR bad.dat true"), replies);
        // A load that fails leaves no map registered under that file name.
        assertNull(AudioCacheService.getCache("bad.dat"));
    }

    @Test
    public void mapPastItsCapacityDropsTheOldestAndItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion and its result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> told.add(key + " deleted " + result));
        map.statusListener = (key, status) -> told.add(key + " " + status);
        File file = new File(map.getDirectory(), "a");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // A gets a real file, so dropping A must delete that file; B is set READY twice, and the
        // expected list holds B READY only once.
        map.setFileName("A", "a");
        map.setStatus("B", CacheItem.Status.READY);
        map.setStatus("B", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("B", CacheItem.Status.DOWNLOADED);
        other.setStatus("C", CacheItem.Status.QUEUED);
        // The merge brings B and C, giving three keys in a map of capacity two, so the oldest key
        // A is dropped and its file deleted. The expected list also shows that the statuses taken
        // over in the merge are not passed to the status listener.
        map.merge(other);
        assertEquals(asList("B READY", "A deleted true"), told);
        assertFalse(file.exists());
        assertFalse(map.contains("A"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("B"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("C"));
    }

    private ActivityController<Audio20781> screen() {
        Host.bindPlayer();
        // setup() takes the activity through creation to resumed.
        return Robolectric.buildActivity(Audio20781.class).setup();
    }

    private AudioCacheService bindCache() {
        return Host.bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    @Test
    public void bindingSelectsTheSharedFileAndMergesTheOwnFileOnce() throws Exception {
        // The screen's own cache file holds one entry marked downloaded, to be merged into the
        // shared file and then deleted.
        AudioCacheMap own = new AudioCacheMap(9, null);
        // the shipped first track, marked downloaded with no file
        own.setDownloaded("low_tone.wav", true);
        own.save(app, "Audio20781_cache.dat");
        AudioCacheService cache = bindCache();
        // another file is open: it is saved before the shared file replaces it
        cache.currentFileName = "other.dat";
        cache.setStatus("http://other", CacheItem.Status.READY);
        ActivityController<Audio20781> controller = screen();
        // Binding the screen starts the save, load and merge work that runStarted then runs.
        runStarted();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(read("other.dat").contains("http://other"));
        assertTrue(cache.isDownloaded("low_tone.wav"));
        assertFalse(app.getFileStreamPath("Audio20781_cache.dat").exists());
        // Stopping and starting the screen connects it again, and that second connect must not
        // load or merge the own file again.
        controller.stop().start();
        shadowOf(getMainLooper()).idle();
        assertFalse(runStarted().contains("AudioCacheLoader"));
        // the CacheStateUpdater started on connecting drops the flag of a file that is gone
        assertFalse(cache.isDownloaded("low_tone.wav"));
    }

    private void select(Audio20781 activity, int group) {
        // The screen chooses the action by the item's group id alone; this test uses group 12 to
        // download, 19 to remove and 11 to download and play.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void contextMenuDownloadsRemovesAndDownloadsThenPlays() throws Exception {
        AudioCacheService cache = bindCache();
        Audio20781 activity = screen().get();
        Playlist.Builder builder = new Playlist.Builder();
        builder.items.add(new AudioItem(AudioItem.Type.AUDIO, url, "web", ""));
        // The playlist is replaced with one web audio item at index 0, so the play intent must
        // name track 0.
        ReflectionHelpers.setField(activity, "playlist", builder.build());
        select(activity, 12);
        runStarted();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        select(activity, 19);
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        select(activity, 11);
        runStarted();
        assertTrue(cache.isDownloaded(url));
        // play was recorded by runStarted when the player was started after the download.
        assertEquals("com.mivorio.dev230101.app214417.audio.action.PLAY", play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra(X + "TRACK_INDEX", -1));
    }
}
