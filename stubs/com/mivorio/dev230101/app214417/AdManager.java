/*
 * Stand-in for the ad network, which is not rebuilt here: it shows no ads. loadBanner leaves the
 * ad area empty and refresh does nothing.
 */
package com.mivorio.dev230101.app214417;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
