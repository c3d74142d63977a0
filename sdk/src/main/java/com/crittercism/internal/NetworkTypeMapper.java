package com.crittercism.internal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Maps the active network to a ConnectivityManager TYPE_* code and a readable name.
 */
public final class NetworkTypeMapper {

    /**
     * Stands for no known type: no active network, or one that is not connected.
     */
    public static final int NONE = 6;

    public static int getNetworkType(final NetworkInfo networkInfo) {
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NONE;
        }
        return networkInfo.getType();
    }

    public static String getTypeName(final int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "bluetooth";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_VPN:
                return "vpn";
            default:
                return "unknown";
        }
    }
}
