/*
 * Static helpers report whether the device has a connected active network, and whether the
 * foreground network uses Wi-Fi or cellular transport. isWifiConnection and isMobileConnection
 * both rely on getNetworkType, which returns one of the two type constants or -1.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public class Connectivity {

    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_MOBILE = 0;


    /**
     * Uses the active network's NetworkInfo; returns false when the connectivity service is
     * unavailable or no network is active.
     */
    public static boolean isConnected(final Context context) {
        boolean connected = false;

        final ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
        }

        return connected;
    }

    public static boolean isWifiConnection(final Context context) {
        boolean result = false;
        if (getNetworkType(context) == NETWORK_TYPE_WIFI) {
            result = true;
        }
        return result;
    }

    public static boolean isMobileConnection(final Context context) {
        boolean result = false;
        if (getNetworkType(context) == NETWORK_TYPE_MOBILE) {
            result = true;
        }
        return result;
    }

    /**
     * Scans every network and keeps the capabilities of the last one with the foreground
     * capability. Wi-Fi is checked first, so a network with both transports counts as Wi-Fi. No
     * foreground network, or one with neither transport, gives -1, which makes both public checks
     * false.
     */
    private static int getNetworkType(final Context context) {
        int result = -1;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        NetworkCapabilities nc = null;
        // The last foreground network wins
        for (int i = 0; i < networks.length; i++) {
            NetworkCapabilities nc_temp = cm.getNetworkCapabilities(networks[i]);
            if (nc_temp != null && nc_temp.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)) {
                nc = nc_temp;
            }
        }
        if (nc != null) {
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                result = NETWORK_TYPE_WIFI;
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                result = NETWORK_TYPE_MOBILE;
            }
        }
        return result;
    }
}
