/*
 * Static helper that reports whether the device's active network is connected.
 */
package com.prinemex.bdube;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isConnected() {
        // The running Application serves as the Context, so callers need not pass one.
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network yields null, which counts as disconnected.
        return info != null && info.isConnected();
    }
}
