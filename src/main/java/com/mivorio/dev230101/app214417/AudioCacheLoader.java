package com.mivorio.dev230101.app214417;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link AudioCacheWorker} that reads a cache file from the app's private files and registers its
 * map with {@link AudioCacheService#registerCache}. The reply is LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED, carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.FILENAME");
        String action;
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(this, filename);
            if (cancelled) {
                action = "com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                action = "com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev230101.app214417.AudioCacheLoader.broadcast.ERROR";
        }

        reply(action, intent);
    }
}
