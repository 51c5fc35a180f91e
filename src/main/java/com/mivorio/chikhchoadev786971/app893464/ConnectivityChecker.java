/*
 * Reports whether the device has a usable network by asking ConnectivityManager for the active
 * network. init must run first; until then appContext is null, so both checks answer false.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's ConnectivityManager; init hands it the application context.
 */
final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // Keeping the application context rather than the caller's context avoids holding on to an
        // activity after it is gone.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = appContext == null ? null :
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * Available means a connection to the network can be set up. It does not mean data can pass
     * now.
     */
    static boolean isAvailable() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Stricter than isAvailable: true only when the active network can carry data at this moment.
     */
    static boolean isConnected() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }
}
