package com.mivorio.dev230101.app214417;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does for the app and Robolectric leaves to the caller: creating a bound service.
 */
final class Host {
    private Host() {
    }

    /**
     * Clears what the app keeps in static fields, which outlive a test in Robolectric's reused
     * sandbox: the broadcast manager with its receivers, the registered cache maps, the running
     * players and the playlist manager's current playlist.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ((List<?>) ReflectionHelpers.getStaticField(AudioService.class, "services")).clear();
        Audio20781_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Creates the service and hands its binder to whoever binds with an intent equal to this one.
     */
    static <T extends Service> T bind(Intent intent, Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    static SoundboardService bindPlayer() {
        return bind(new Intent("com.mivorio.dev230101.app214417.soundboard.action.START", null,
                RuntimeEnvironment.getApplication(), SoundboardService.class), SoundboardService.class);
    }

    /**
     * Creates the services that the screen binds: the player, which is returned, and the audio cache.
     */
    static SoundboardService bindScreenServices() {
        bind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class), AudioCacheService.class);
        return bindPlayer();
    }
}
