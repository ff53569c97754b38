package com.mivorio.dev230101.app214417;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link AudioCacheWorker} that records a finished download in a cache file other than the one
 * AudioCacheService has selected. SET_DOWNLOADED marks KEY downloaded at PATH in the file
 * AUDIO_CACHE_FILENAME and saves it. The reply is SAVED, ERROR or CANCELLED, carrying the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        if ("com.mivorio.dev230101.app214417.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.KEY");
            String path = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.PATH");
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            String action;
            try {
                try {
                    cache.load(this, filename);
                } catch (FileNotFoundException e) {
                    // a cache file not saved yet starts empty
                }
                // The same marks the service sets on its own map for a finished download.
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                if (cancelled) {
                    action = "com.mivorio.dev230101.app214417.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    cache.save(this, filename);
                    action = "com.mivorio.dev230101.app214417.AudioCacheUpdater.broadcast.SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev230101.app214417.AudioCacheUpdater.broadcast.ERROR";
            }

            reply(action, intent);
        }
    }
}
