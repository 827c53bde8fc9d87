/*
 * Reports whether the device has a connected active network, using the ConnectivityManager from
 * the application context.
 */
package com.nortania.nobali.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortania.nobali.BaseApplication;

/**
 * 网络状态
 */
public class NetworkTypeUtils {

    public static boolean isNetWorkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) BaseApplication.getBaseApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, and that case counts as
        // unavailable.
        return info != null && info.isConnected();
    }
}
