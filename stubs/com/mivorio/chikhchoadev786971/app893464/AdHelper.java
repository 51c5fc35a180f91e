package com.mivorio.chikhchoadev786971.app893464;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads, so the ad layout stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
