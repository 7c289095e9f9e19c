package com.tordenex.mayada.hanawi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. AudioCacheService hands it the application context
 * when it is created; before that every answer is false.
 */
final class ConnectivityChecker {

    private static Context appContext;

    private ConnectivityChecker() {}

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * Downloads start on their own only on a network that is not metered.
     */
    static boolean isAutoDownloadAllowed() {
        return isConnected() && !getManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getManager() {
        Context context = appContext;
        return (context != null)
                ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)
                : null;
    }
}
