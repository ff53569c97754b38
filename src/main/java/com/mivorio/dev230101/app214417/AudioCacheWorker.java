package com.mivorio.dev230101.app214417;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the {@link IntentService}s that read and write cache files for AudioCacheService. Each
 * replies with a local broadcast carrying the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * Set by onDestroy; work that has not written yet is dropped and replies CANCELLED.
     */
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * For a worker started with startForegroundService, which must go to the foreground at once:
     * on the "audio_cache" channel that AudioCacheService creates. The notification goes when the
     * service stops.
     */
    final void startForeground() {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    final void reply(String action, Intent request) {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
