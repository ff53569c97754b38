package com.mivorio.dev230101.app214417;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app and Robolectric leaves to the caller: creating a bound service.
 */
final class Host {
    private Host() {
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
}
