package com.mivorio.dev230101.app214417;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written by the audio cache work.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
