package com.mivorio.dev230101.app214417;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written by the audio cache work.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
