package com.lormelix.mydu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network and storage state for the cache. The services that use it give it the application
 * context with init before their first call.
 */
public final class NetworkState {

    static Context context;

    private NetworkState() {
    }

    public static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Downloads nobody asked for just now run only on a connected network that is not metered.
     */
    public static boolean isAutoDownloadAllowed() {
        return isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(getManager());
    }

    /**
     * True while external storage, which holds the downloaded files, is usable.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
