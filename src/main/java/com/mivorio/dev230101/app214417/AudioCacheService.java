/*
 * Keeps one active audio cache map, which maps urls to cached files and their statuses. It starts
 * helper services to download, save, load and update, and turns their local broadcasts into map
 * changes and into broadcasts of its own. Work arrives as intents to onStartCommand or as direct
 * calls through the CacheControl methods. download() takes a foreground count and marks the url
 * pending, and the receivers give that count back when the download finishes, is cancelled or
 * fails; the last release saves the map if it changed and removes the notification. A static
 * registry of maps by file name lets the helper services reach a map by name. savingFileName and
 * loadingFileName stop a second save or load of the same name while one runs.
 */
package com.mivorio.dev230101.app214417;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheControl query or setter forwards to the field cache and falls back to false, "", a
 * default item or a no-op once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheControl {
    /**
     * Name of the file the active map belongs to, set only by selectCache. While it is empty, a
     * SAVE_CACHE without a file name and every saveIfChanged call start nothing, because startSave
     * rejects an empty name.
     */
    String currentFileName = "";

    /**
     * Attached as deleteListener to each map this service creates or takes over. It turns the
     * map's deletion results into a DELETED broadcast or an ERROR broadcast carrying the key.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String fullPath, boolean result) {
            if (result) {
                // Deleted OK
                AudioCacheService.this.broadcastDeleted(key, fullPath);
            } else {
                // The message is the string resource with the full path formatted into it, so
                // listeners get a readable reason plus the key in FILE.
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * Built when the instance is constructed, before onCreate runs. onCreate replaces it only when
     * it is null or AudioCacheMap.EMPTY. The status listener is not attached here; onCreate
     * attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    LocalBroadcastManager broadcaster;

    /**
     * Static, so entries outlive any one service instance. It is created lazily by registerCache.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache removes the entry
     * instead of putting a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When set, it receives every status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheControl.CacheStatusListener externalListener; // external listener

    // Marks the cache as changed, broadcasts the new status and forwards it to the external listener
    private CacheControl.CacheStatusListener statusListener = new CacheControl.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Advancing lastChangeTime makes hasChanged() true, so the next saveIfChanged, or a
            // SAVE_CACHE with ONLY_IF_CHANGED, writes the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status travels as its enum constant name, not as an ordinal.
            intent.putExtra("com.mivorio.dev230101.app214417.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev230101.app214417.extra.FILE", key);

            // broadcaster is set only in onCreate, so a status change must not arrive before the
            // service is created.
            broadcaster.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Epoch millis of the last change to the active map, either through statusListener or a load
     * or merge. It starts at 0.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when a save is confirmed. Both times start at 0, so hasChanged()
     * stays false until the first change.
     */
    private long lastSaveTime;
    /**
     * When the running save started. A confirmed save covers the changes made before it.
     */
    private long saveStartTime;
    /**
     * Incremented by every download() call that gets past the pending check, and decremented on
     * completion, cancel or error of a download tracked as active, or when download() queues
     * nothing. It never goes below 0.
     */
    private int activeDownloadCount;
    /**
     * Urls queued or downloading. Each removal sets the field back to null when the set empties,
     * and every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the file whose save is running, or "" when none runs. It is set by startSave and
     * cleared by each SAVED, CANCELLED or ERROR result for that name.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is running, or "". loadFile refuses to start a second load of
     * this name.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends. It is cleared when that load starts.
     */
    private String queuedFileName = "";

    /**
     * The four receivers are registered with the LocalBroadcastManager in onCreate and
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public AudioCacheService() {
    }

    /**
     * The size passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty file name is ignored. A null map removes the name's entry, and a non-null
     * map replaces any earlier one under that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or when nothing has ever
     * been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag "notfound_" + filename from the private preferences file "AudioCacheService".
     * An empty name gives false without touching preferences. This class only ever writes true to
     * the flag, through markNotFound.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an isNotFound call right after this already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Announces a finished download with the source url in FROM_URI and the local file in TO_PATH.
     * The DELETED and ALREADY_IN_CACHE broadcasts below use the same two extras.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev230101.app214417.extra.TO_PATH", filePath);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev230101.app214417.extra.TO_PATH", filePath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the map marks the url downloaded and its file still exists, in place
     * of starting a new download.
     */
    private void broadcastAlreadyInCache(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev230101.app214417.extra.TO_PATH", filePath);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a binder holding this service, so in-process clients can call its
        // CacheControl methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the receivers are registered and before anything broadcasts, since
        // every broadcast helper and receiver registration uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set here so it is in place before delete() and download() call
        // ConnectivityChecker.isAvailable().
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // For Android Oreo and later, notification channel must be initialised
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id used in getNotificationBuilder, or on
            // Oreo and later the download notification has no channel to post to.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor-time map is kept unless it is missing or is the EMPTY placeholder.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Without this, map status changes would reach neither the STATUS_CHANGE broadcast nor
        // lastChangeTime, and changes would never trigger a save.
        cache.statusListener = statusListener;

        if (downloadReceiver == null) {
            // Each filter lists the exact actions its receiver handles and adds CATEGORY_DEFAULT.
            // Broadcasts outside these actions never reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214417.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214417.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev230101.app214417.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev230101.app214417.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214417.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcaster.registerReceiver(downloadReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // The saving state is reset together with registering the saver receiver, so no
                // stale name blocks the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214417.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app214417.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214417.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the
     * service is running. START_NOT_STICKY means Android does not recreate the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app214417.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev230101.app214417.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
            // A SAVE_CACHE without a file name falls back to the current file. If both are empty,
            // saveCache gets an empty name and startSave does nothing.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the start
            // of the last confirmed save.
            if (!intent.getBooleanExtra("com.mivorio.dev230101.app214417.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev230101.app214417.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
            // The same fallback as for saving: a missing name loads the current file again.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev230101.app214417.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev230101.app214417.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214417.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY", false);
            // The PendingIntent is passed on to the downloader. One of the receivers later sends
            // it once the download is recorded.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev230101.app214417.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first so no helper result arrives while the service tears
        // down.
        if (downloadReceiver != null) {
            broadcaster.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache still refers to the active map, because startSave registers that
        // map under its name for the saver. Only that registration keeps the map reachable after
        // the field is nulled below.
        saveIfChanged();

        //Remove listeners to avoid leak
        if (cache != null) {
            // Detaching the listeners keeps the registered map, which outlives the service, from
            // calling back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Saves the active map under the given name. The request is dropped if the name is empty or a
     * save of that name is already running.
     */
    final void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Drops the file's map from the registry. While that file is being saved the map stays: the
     * saver reads it from the registry by name when it runs.
     */
    final void closeCache(String filename) {
        // A closed name that is not being saved loses its registry entry, so a later selectCache
        // of it creates a fresh map and reloads the file.
        if (!filename.equals(savingFileName)) {
            registerCache(filename, null);
        }
    }

    /**
     * Sets the url's cache status back to NONE with the given progress.
     */
    final void resetState(String key, int progress) {
        setProgress(key, progress, CacheItem.Status.NONE);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tell which file or url
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev230101.app214417.extra.FILE", "");

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev230101.app214417.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev230101.app214417.extra.FILE", key);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev230101.app214417.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev230101.app214417.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each call takes one count. The same notification id is reused, so repeated calls replace one
     * notification and do not stack.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Releases one count taken by startDownloadForeground. At zero the map is saved if changed and
     * the notification is removed.
     */
    private void stopDownloadForeground() {
        activeDownloadCount--;
        // The clamp keeps the count at 0 even after an extra release. For example, with a count of
        // 1 a release goes to 0, saves and stops; a further release goes to -1 and is set back to
        // 0, and again saves if needed and stops.
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void startSave(String filename, AudioCacheMap cache) {
        // Refuses null or empty names, a null map and a second save of the name already being
        // saved. A save of another name replaces savingFileName.
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFileName)) {
            // Start the saving service
            Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, because the saver
            // looks the map up by that name.
            registerCache(filename, cache);
            cacheSaver.putExtra("com.mivorio.dev230101.app214417.extra.FILENAME", filename);
            savingFileName = filename;
            // Recorded so that a confirmed SAVED can set lastSaveTime to the moment the save
            // began.
            saveStartTime = System.currentTimeMillis();
            // On Oreo and later ContextCompat uses startForegroundService, which lets the saver
            // start from the background; on older versions it uses startService.
            ContextCompat.startForegroundService(this, cacheSaver);
        }
    }

    final void loadFile(String filename) {
        // A second load of the name already loading is dropped. The result comes back through
        // AudioCacheLoaderReceiver.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            // Start the loading service
            Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
            cacheLoader.putExtra("com.mivorio.dev230101.app214417.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(cacheLoader);
            // Clears the queue when the queued file is the one being loaded here, so the saver
            // receiver does not load it a second time.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. download() resets the content text to "", and PROGRESS updates
        // fill in the file name and the bar. setOnlyAlertOnce keeps those updates silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext()
                , "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These setters do nothing once onDestroy has cleared the map.
     */
    public final void setPriority(String key, int priority) {
        if (cache != null) {
            cache.setPriority(key, priority);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.Status newStatus) {
        if (cache != null) {
            cache.setProgress(key, progress, newStatus);
        }
    }

    public final void setStatus(String key, CacheItem.Status newStatus) {
        if (cache != null) {
            cache.setStatus(key, newStatus);
        }
    }

    public final void setDownloaded(String key, boolean completed) {
        if (cache != null) {
            cache.setDownloaded(key, completed);
        }
    }

    /**
     * A plain request with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String url) {
        return download(url, false, false, null);
    }

    public final boolean delete(final String url) {
        // Needs an active map, a non-empty url, connectivity and a map entry already marked
        // downloaded; otherwise it returns false. Once these hold it returns true, even when the
        // path is empty or the deletion later fails. The outcome is reported only through
        // broadcasts.
        if ((cache != null) && (url != null) && (url.length() > 0) && ConnectivityChecker.isAvailable() && cache.isDownloaded(url)) {
            final String filePath = cache.getFilePath(url);
            if ((filePath != null) && (filePath.length() > 0)) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The map is updated only after a successful deletion, so a failed delete
                    // leaves the entry marked downloaded and only the ERROR broadcast reports it.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onDeleteFinished(boolean success) {
                            if (success) {
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, filePath);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    fileDeleteTask.execute(filePath);
                } else {
                    // A file already gone is treated as deleted at once: the entry becomes not
                    // downloaded and READY, but no DELETED broadcast is sent.
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map, it returns a fresh default item instead of null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.createDefault();
    }

    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before any count is taken, so a repeated request for a url already queued or
        // downloading neither takes a second count nor starts a second download.
        if (isPending(url)) {
            // Already downloading
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count is taken up front. Each path that does not queue a download releases it again:
        // the file already cached, no connectivity, or an unusable url or map. Only the queued
        // path keeps it until a receiver reports the outcome. For example, two different urls
        // queued give a count of 2; the first DOWNLOADED drops it to 1 and keeps the notification,
        // and the second drops it to 0, saves and stops.
        startDownloadForeground(notification);
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            // The shortcut is taken only when the map says downloaded and the file really exists.
            // If the map says downloaded but the file is gone, the url is downloaded again.
            if (!overwrite && cache.isDownloaded(url)) {
                String filePath = cache.getFilePath(url);
                if ((new File(filePath)).exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, filePath);
                    stopDownloadForeground();
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // Consider it queued until downloading
                cache.setStatus(url, CacheItem.Status.QUEUED);
                File directory = new File(cache.getDirectory());
                directory.mkdirs();
                // The file name is stored in the map before getFilePath is called below, so
                // TO_PATH already includes it.
                String filename = cache.generateFileName(url);
                cache.setFileName(url, filename);
                // Start the downloader service
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", url);
                downloader.putExtra("com.mivorio.dev230101.app214417.extra.TO_PATH", cache.getFilePath(url));
                downloader.putExtra("com.mivorio.dev230101.app214417.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that was current when it was requested.
                // FileDownloaderReceiver compares this tag with currentFileName, and if the
                // current file has changed by then, the result goes through the updater.
                downloader.putExtra("com.mivorio.dev230101.app214417.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.mivorio.dev230101.app214417.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the already-in-cache shortcut above
                // is skipped. The downloader itself always receives false.
                downloader.putExtra("com.mivorio.dev230101.app214417.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMediaTypes = new ArrayList<String>();
                unacceptableMediaTypes.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev230101.app214417.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMediaTypes);

                // Queue up for downloading
                startService(downloader);
                // Marking the url pending makes later download() calls for it return early until a
                // receiver removes it.
                addPendingDownload(url);
                return true;
            }
        }
        stopDownloadForeground();
        return false;
    }

    final boolean isPending(String url) {
        // False when nothing is pending or the url is null.
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * These queries return false or "" once the map has been cleared in onDestroy.
     */
    public final boolean contains(String url) {
        if (cache != null) {
            return cache.contains(url);
        }
        return false;
    }

    public final boolean isDownloaded(String url) {
        if (cache != null) {
            return cache.isDownloaded(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public final String getCachedFileName(String url) {
        if (cache != null) {
            return cache.getCachedFileName(url);
        }
        return "";
    }

    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Both values are epoch millis. For example, a change at 1000 and a confirmed save that
     * started at 1500 give false; a further change at 1600 gives true.
     */
    private boolean hasChanged() {
        // Time comparison for unsaved changes.
        return lastChangeTime > lastSaveTime;
    }

    final void selectCache(String filename, boolean merge) {
        // If no map is registered under the name, an empty one is created, registered, made
        // active, and the file's load is started. Otherwise the registered map becomes active with
        // this service's listeners attached. With merge set, it first takes in the entries of the
        // previously active map. For example, with map A active for "x" and map B registered for
        // "y", selectCache("y", true) calls B.merge(A) and makes B active.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            this.cache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, this.cache);
            loadFile(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;
            if (merge && (this.cache != null) && (cache != this.cache)) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // The current file name changes in both branches, which also retags later downloads and
        // decides isCurrent for incoming download results.
        currentFileName = filename;
    }

    private static String getFileName(String path) {
        // Keeps the text after the last '/', or after the last '\\' when there is no '/'. For
        // example "/data/files/a.mp3" gives "a.mp3", "C:\\music\\b.mp3" gives "b.mp3", "a.mp3"
        // stays "a.mp3" and null gives "".
        String fileName = path;
        if (fileName == null) {
            fileName = "";
        } else {
            int i = fileName.lastIndexOf('/');
            if (i < 0) {
                i = fileName.lastIndexOf('\\');
            }
            if (i >= 0) {
                fileName = fileName.substring(i + 1);
            }
        }
        return fileName;
    }

    private void saveIfChanged() {
        // Saves under currentFileName. Nothing starts when the name is empty or a save of that
        // name is already running.
        if (hasChanged()) {
            startSave(currentFileName, cache);
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download into a saved cache file
     * other than the current one. KEY carries the url and PATH the file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214417.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    String fullPath = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download is still
                                // broadcast below.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // fall through
                            }
                        }
                    }
                    // Only a url still pending gives back a foreground count, so one download is
                    // released at most once here. A url no longer pending is only broadcast.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, fullPath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, fullPath);
                    }
                }
            } else if ("com.mivorio.dev230101.app214417.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.KEY");
                // Cancel and error results for urls not pending are ignored entirely.
                if ((url != null) && (url.length() > 0) && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev230101.app214417.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.KEY");
                if ((url != null) && (url.length() > 0) && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. Results tagged with currentFileName are always applied
     * to the active map. Results tagged with another file are applied only when the active map
     * already contains the url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The AUDIO_CACHE_FILENAME tag was set by download() when the request was made.
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null) && filename.equals(currentFileName);
            // DOWNLOADING is checked in its own if; the chain below then matches nothing more for
            // that action.
            if ("com.mivorio.dev230101.app214417.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cache.contains(url)) {
                        String fullPath = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // A url that starts downloading becomes pending even when it was queued
                        // for another file, so its later result can release a count.
                        addPendingDownload(url);
                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);

                        downloading.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", url);
                        downloading.putExtra("com.mivorio.dev230101.app214417.extra.TO_PATH", fullPath);

                        broadcaster.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.mivorio.dev230101.app214417.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cache.contains(url)) {
                        String fullPath = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.TO_PATH");
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // fall through
                                }
                            }
                        }
                        // Downloads for the current file always give back a count; others only if
                        // their url was still pending.
                        boolean wasActive = isCurrent;
                        if (!wasActive) {
                            wasActive = isPending(url);
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, fullPath);

                        if (wasActive) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another file is also handed to AudioCacheUpdater, even
                    // when the active map already took it above, so the saved cache file of that
                    // name records the download too.
                    if (!isCurrent) {
                        // Not the current cache: have the updater record the download in its saved file
                        String fullPath = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) && (url != null) && (url.length() > 0) && (fullPath != null) && (fullPath.length() > 0)) {
                            Intent updateIntent = new Intent("com.mivorio.dev230101.app214417.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Forward all received extras to the updater intent
                            if (intent != null) {
                                // getExtras() returns a copy, so the updater gets the downloader's
                                // extras, including AUTOPLAY and AUTOPLAY_INTENT, and the three
                                // extras below are then set.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev230101.app214417.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev230101.app214417.extra.KEY", url);
                            updateIntent.putExtra("com.mivorio.dev230101.app214417.extra.PATH", fullPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app214417.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cache.contains(url)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app214417.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app214417.extra.TOTAL_BYTES", 0);
                        String fullPath = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.TO_PATH");
                        String fileNameOnly = getFileName(fullPath);
                        // The bar uses totalBytes as maximum and progressBytes as position.
                        // Posting with the foreground notification's id updates the single
                        // download notification in place.
                        Notification notification = getNotificationBuilder().setContentText(fileNameOnly).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev230101.app214417.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cache.contains(url)) {
                        // The map shows CANCELLED even when no count is held for the url; the
                        // count is released only for current-file or pending downloads.
                        cache.setStatus(url, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app214417.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cache.contains(url)) {
                        cache.setStatus(url, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the url in FILE. Without one, the
                        // generic error carries no file.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra("com.mivorio.dev230101.app214417.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.mivorio.dev230101.app214417.extra.FILE", url);

                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFileName; results for any other name are ignored.
     * Each handled outcome clears savingFileName and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Stamped with the time the save started, so changes made while it ran are
                    // saved again.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev230101.app214417.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);

                    saved.putExtra("com.mivorio.dev230101.app214417.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(saved);

                    savingFileName = "";

                    // Load the file that was queued while saving
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
                // A cancelled or failed save leaves lastSaveTime unchanged, so hasChanged() stays
                // true and the next saveIfChanged tries again.
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    // Load the file that was queued while saving
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Load the file that was queued while saving
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal load replaces or merges the active map. A MERGE_AND_DELETE
     * load folds another file's map into the active one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214417.extra.MERGE_AND_DELETE", false);
                    // For a file other than the current one: its registered map takes in the
                    // active map's entries, becomes the active map and is registered under
                    // currentFileName. Then the file in app storage is deleted, the name is marked
                    // not found and its registry entry is removed. For example, with "main"
                    // current and "old" loaded this way, old's map merges main's entries, is
                    // registered as "main", and "notfound_old" becomes true.
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = mapListener;
                                cache.statusListener = statusListener;
                                if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                registerCache(currentFileName, AudioCacheService.this.cache);
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is not used; the name is marked not
                                    // found whether or not the delete succeeds.
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    fileDeleteTask.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // The merged map differs from the saved current file, so it is marked
                            // changed for the next save. LOADED goes out only when the merge took
                            // place.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only when its name is still the current file.
                        // The loaded map is merged with the previous one through selectCache.
                        if (filename.equals(currentFileName)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // After the merge the map counts as changed, so the next saveIfChanged
                            // writes it back under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214417.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge-and-delete load only sets the not-found flag. A
                // missing file in a normal load reports an error only when it is the load in
                // progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214417.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast, and
                // loadingFileName is left as it is.
                if (!mergeAndDelete && (filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
