package com.mivorio.dev230101.app214417;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link IntentService} that writes the map registered under FILENAME with
 * {@link AudioCacheService#registerCache} to that file in the app's private files. The reply is
 * SAVED, ERROR (also when no map is registered) or CANCELLED, carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy; a save that has not written yet is dropped and replies CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start goes to the foreground at once, on the
     * "audio_cache" channel that AudioCacheService creates. The notification goes when the
     * service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action;
        if (cache == null) {
            action = "com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.ERROR";
        } else if (cancelled) {
            action = "com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                cache.save(this, filename);
                action = "com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev230101.app214417.AudioCacheSaver.broadcast.ERROR";
            }
        }

        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
