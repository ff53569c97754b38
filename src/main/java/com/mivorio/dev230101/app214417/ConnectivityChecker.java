package com.mivorio.dev230101.app214417;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class ConnectivityChecker {
    /**
     * The application context, set by AudioCacheService.onCreate. Every caller is that service or
     * works through it once it is bound, so the context is there before the first check.
     */
    static Context context;

    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.isConnected();
    }
}
