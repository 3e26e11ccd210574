package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * False when the app has not registered its context yet or no network is connected.
     */
    public static boolean isNetworkAvailable() {
        Context context = AppHelper.context;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
