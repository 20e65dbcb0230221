/*
 * Supplies the server's base address to RetrofitUtil and checks whether the device has a usable
 * network.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils {

    /**
     * The server's address: the system property "haifu.baseUrl", read once; by default the stand-in
     * server on this machine.
     */
    private static final String BASE_URL = System.getProperty("haifu.baseUrl", "http://localhost:8090");

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static boolean isNetworkConnected(Context context) {
        // Any Context that can reach system services works, whether an activity or the
        // application.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; otherwise availability decides.
        return networkInfo != null && networkInfo.isAvailable();
    }
}
