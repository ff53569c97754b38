/*
 * Robolectric tests for FileDownloader: a finished download with its broadcasts, a folder as the
 * target, an HTML answer and an HTTP error, and a cancel during a running request. A local HTTP
 * server answers .html paths as text/html, /missing paths with 404 and any other path with SIZE
 * zero bytes, and it can hold each request on a latch. Each test drives the service's worker
 * looper by hand and records the broadcast actions in order.
 */
package com.mivorio.dev230101.app214417;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String X = "com.mivorio.dev230101.app214417.extra.";
    static final String B = "com.mivorio.dev230101.app214417.FileDownloader.broadcast.";
    static final String CANCEL = "com.mivorio.dev230101.app214417.FileDownloader.action.CANCEL";
    /** Past the downloader's 2 MiB progress step, so one PROGRESS comes before the end. */
    static final int SIZE = 3 << 20;
    final List<String> actions = new ArrayList<>();
    /**
     * requested opens once the server has a request; release starts at zero so the handler does
     * not wait, and the cancel test replaces it with a closed latch.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(0);
    /**
     * The Accept header of the last request, checked against the ACCEPT_HEADER extra.
     */
    String accept;
    /**
     * The largest TOTAL_BYTES value seen in any broadcast.
     */
    long total;
    HttpServer server;
    File file;

    @Before
    public void setUp() throws IOException {
        Host.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            String path = exchange.getRequestURI().getPath();
            // HTML paths get the type the test lists as unacceptable, so the downloader has to
            // reject them.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[SIZE]);
                } catch (IOException stoppedReading) {
                }
            }
            exchange.close();
        });
        server.start();
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.wav");
        IntentFilter filter = new IntentFilter();
        for (String action : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED")) {
            filter.addAction(B + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are stored without the broadcast prefix, for example "PROGRESS".
                actions.add(intent.getAction().substring(B.length()));
                total = Math.max(total, intent.getLongExtra(X + "TOTAL_BYTES", 0));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ServiceController<FileDownloader> start(String path) {
        // Only text/html is unacceptable; audio/wav answers are kept.
        ArrayList<String> unacceptable = new ArrayList<>(asList("text/html"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(X + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path)
                .putExtra(X + "TO_PATH", file.getPath())
                .putExtra(X + "ACCEPT_HEADER", "audio/*")
                .putExtra(X + "TIMESTAMP", 2L)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", unacceptable);
        // startCommand only queues the intent on the worker; nothing is downloaded until that
        // worker's looper is idled.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    private static Looper worker(ServiceController<FileDownloader> controller) {
        // mServiceLooper is the IntentService's private field holding the worker thread's looper.
        return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    }

    private static void finish(ServiceController<FileDownloader> controller) {
        // The worker is idled first so the download ends, then the main looper, where the local
        // broadcasts are delivered.
        shadowOf(worker(controller)).idle();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void downloadWritesTheFileAndReportsProgress() {
        ServiceController<FileDownloader> controller = start("/a.wav");
        // a cancel of a download that is not running leaves the queue alone
        controller.withIntent(new Intent(CANCEL).putExtra(X + "FROM_URI", "http://127.0.0.1/b.wav")).startCommand(0, 2);
        finish(controller);
        // SIZE is more than one progress step but less than two, so exactly one PROGRESS comes
        // between the start and the end.
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions);
        assertEquals(SIZE, file.length());
        assertEquals(SIZE, total);
        assertEquals("audio/*", accept);
        // a folder as the target gets the file name of the url
        file = file.getParentFile();
        finish(start("/b.wav"));
        assertEquals(SIZE, new File(file, "b.wav").length());
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() {
        // Each of the two failures gives DOWNLOADING and then ERROR, and neither leaves a file
        // behind.
        finish(start("/page.html"));
        finish(start("/missing.wav"));
        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions);
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        // A closed release latch keeps the server's answer back, so the download is still running
        // when the cancels arrive.
        release = new CountDownLatch(1);
        ServiceController<FileDownloader> controller = start("/a.wav");
        // Waits up to ten seconds for the request to reach the server before any cancel is sent.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(CANCEL)
                .putExtra(X + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav");
        // a cancel older than the request is ignored
        controller.withIntent(new Intent(cancel).putExtra(X + "TIMESTAMP", 1L)).startCommand(0, 2);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // Timestamp 3 is newer than the request's 2, so this cancel stops the service.
        controller.withIntent(new Intent(cancel).putExtra(X + "TIMESTAMP", 3L)).startCommand(0, 3);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // the host destroys the service that stopped itself; its worker ends the running download
        Thread thread = worker(controller).getThread();
        // The service is destroyed before the server is released, so the worker meets the cancel
        // while reading the answer; join waits for it to finish.
        controller.destroy();
        release.countDown();
        thread.join(10000);
        // Idling the main looper delivers the CANCELLED broadcast.
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("DOWNLOADING", "CANCELLED"), actions);
        assertFalse(file.exists());
    }
}
