package com.mivorio.dev230101.app214417;

import android.content.Intent;

import java.io.IOException;

/**
 * An {@link AudioCacheWorker} that writes the map registered under FILENAME with
 * {@link AudioCacheService#registerCache} to that file in the app's private files. The reply is
 * SAVED, ERROR (also when no map is registered) or CANCELLED, carrying the request's extras.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        return super.onStartCommand(intent, flags, startId);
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

        reply(action, intent);
    }
}
