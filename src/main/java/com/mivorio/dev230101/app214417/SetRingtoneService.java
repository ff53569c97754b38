package com.mivorio.dev230101.app214417;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written by the ringtone work.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
