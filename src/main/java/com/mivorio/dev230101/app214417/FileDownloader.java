/*
 * Runs download requests one at a time on the IntentService worker thread and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts. Each broadcast carries the
 * request's own extras. onHandleIntent reads and checks the extras, then calls downloadFile, which
 * resolves the target file, holds a Wi-Fi lock and passes a fresh ProgressListener to
 * Downloader.download. CANCEL intents take effect in onStartCommand on the main thread, which sets
 * the volatile cancelled flags that the worker and the listener read. The fromUri and timestamp
 * fields record the current request so that a cancel can be matched against it.
 */
package com.mivorio.dev230101.app214417;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file in the background and reports
 * its progress through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Set in onCreate and used by every broadcast, including the ones ProgressListener sends
     * through the outer instance, so nothing may broadcast before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Holds the listener of the latest request, replaced for each one, so that onStartCommand and
     * onDestroy can reach the transfer in flight.
     */
    volatile ProgressListener progressListener;
    /**
     * Written by onStartCommand and onDestroy on other threads, and read by the worker after
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the latest request, or 0 when it was absent; a timed cancel is approved
     * only if its timestamp is at least this value.
     */
    private volatile long timestamp;
    /**
     * Source URI of the latest request, compared with a CANCEL's FROM_URI.
     */
    private volatile String fromUri;
    /**
     * Set before cancelled by onStartCommand, which broadcasts CANCELLED itself, so the worker does
     * not broadcast it again.
     */
    private volatile boolean cancelReported;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file if it was downloaded, or if it already existed and overwriting is
     * off. Returns null when either argument is null or the download threw IOException, so
     * onHandleIntent reports DOWNLOADED only in the first two cases.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent intent) {
        File file = null;
        if ((fromUri != null) && (toPath != null)) {
            file = new File(toPath);
            if (file.isDirectory()) {
                // A directory target gets the source URL's file name appended. A null guess aborts
                // with IllegalArgumentException, which is not caught here.
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // Example: OVERWRITE is false and the file exists; there is no lock, no network access
            // and no DOWNLOADING broadcast, and the existing file is returned, so DOWNLOADED is
            // still sent.
            if (!overwriteExisting && file.exists()) {
                // bypass unless overwriting has been requested
            } else {
                // A full-mode lock keeps Wi-Fi from sleeping during the transfer. Because it is
                // not reference-counted, one release frees it, and a failed acquire is only
                // logged, so the download goes on without the lock.
                final WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (lock != null) {
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toFilePath = file.getAbsolutePath();

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev230101.app214417.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The request's extras are copied first, so FROM_URI and TO_PATH, put
                    // afterwards, replace any values with the same keys.
                    if (intent != null) broadcast.putExtras(intent.getExtras());
                    broadcast.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", fromUri);
                    // Sends the resolved absolute path, which differs from the requested path when
                    // a directory was given.
                    broadcast.putExtra("com.mivorio.dev230101.app214417.extra.TO_PATH", toFilePath);
                    broadcastManager.sendBroadcast(broadcast);

                    // A new listener with a copy of the request intent is stored before the
                    // transfer starts, so a cancel that arrives during the download can reach it.
                    progressListener = new ProgressListener(fromUri, new Intent(intent));
                    Downloader.download(fromUri,
                            file,
                            acceptHeader,
                            unacceptableMimeTypes,
                            progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The error text is the exception message, which may be null.
                    broadcastError(fromUri, e.getMessage(), intent);
                    // a failed download yields no file
                    file = null;
                } finally {
                    if (lock != null) {
                        // isHeld prevents releasing a lock whose acquire failed.
                        if (lock.isHeld()) lock.release();
                    }
                }
            }
        }
        return file;
    }

    /**
     * Called both with the CANCEL intent from onStartCommand and with the download intent from the
     * worker, so the copied extras depend on the caller.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214417.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214417.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev230101.app214417.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, because every broadcast path uses
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are raised, so a transfer still running when the service is destroyed sees
        // cancellation on its next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to
     *               android.content.Context#startService(android.content.Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev230101.app214417.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FROM_URI");
        // A missing timestamp gives 0, which lets any cancel for this URI pass the timestamp
        // check.
        timestamp = intent.getLongExtra("com.mivorio.dev230101.app214417.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app214417.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so a request that does not set it replaces an existing file.
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev230101.app214417.extra.OVERWRITE", true);

        if ((fromUri == null) || (toPath == null)) {
            // The ERROR broadcast may carry a null FROM_URI when that extra is the one missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
            // Cancellation is checked before success, so a cancelled request never reports
            // DOWNLOADED, even if a file came back. CANCELLED is sent here only when onStartCommand
            // has not sent it already. An IOException during a cancelled run sends ERROR first.
            if (cancelled) {
                if (!cancelReported) broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                String toFilePath = downloadedFile.getAbsolutePath();

                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev230101.app214417.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcast.putExtras(intent.getExtras());
                broadcast.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev230101.app214417.extra.TO_PATH", toFilePath);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev230101.app214417.FileDownloader.action.CANCEL")) {
                String forFromUri = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev230101.app214417.extra.TIMESTAMP", 0);
                // Example: a cancel stamped 100 against a request stamped 150 is rejected. A
                // cancel stamped 150, 200 or 0 is approved, and so is any cancel when the request
                // had no timestamp.
                boolean approved =
                        (timestamp == 0)
                                ||
                                (this.timestamp == 0)
                                ||
                                (timestamp >= this.timestamp);

                // A null FROM_URI cancels regardless of timestamp, even when no download is
                // running. An empty string never matches; otherwise the URI must equal the current
                // request's and be approved.
                if ((forFromUri == null)
                        || ((forFromUri.length() > 0) && forFromUri.equals(fromUri) && approved)
                ) {
                    cancelReported = true;
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The CANCEL intent still goes through super, which queues it for onHandleIntent, where it
        // is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener for a single request; its cancelled flag is written from other threads and returned
     * by onProgress.
     */
    final class ProgressListener implements Downloader.Listener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getProgressStep() {
            // The step is 5% of the total with a 2 MiB floor. For example, 100,000,000 bytes gives
            // 5,000,000; 10,000,000 gives 500,000, so 2,097,152 is used, as it is before
            // setTotalBytes is called.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned to the
            // caller.
            if (!cancelled) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev230101.app214417.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) broadcast.putExtras(sourceIntent.getExtras());
                broadcast.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev230101.app214417.extra.PROGRESS_BYTES", progress);
                // Sends the value last passed to setTotalBytes, or 0 if it was never called.
                broadcast.putExtra("com.mivorio.dev230101.app214417.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
