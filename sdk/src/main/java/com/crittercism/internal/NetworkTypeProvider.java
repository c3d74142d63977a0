/*
 * Reports the current connection type from the active network and falls back to UNKNOWN when it
 * cannot tell. The ConnectivityManager is looked up once, at construction, and only when
 * ACCESS_NETWORK_STATE is granted. A null context or a missing permission leaves it null for the
 * provider's lifetime.
 */
package com.crittercism.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Determines the current network connection type.
 */
public final class NetworkTypeProvider {

    public ConnectivityManager connectivityManager;

    public NetworkTypeProvider(Context context) {
        if (context == null) {
            Logger.error("Given a null Context.");
            return;
        }
        if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } else {
            Logger.error("Add android.permission.ACCESS_NETWORK_STATE to AndroidManifest.xml to get more detailed OPTMZ data");
        }
    }

    public final NetworkType getConnectionType() {
        if (connectivityManager == null) {
            // No manager gives UNKNOWN, which differs from NOT_CONNECTED, the result when a
            // manager exists but the active network is absent or disconnected.
            return NetworkType.UNKNOWN;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return NetworkType.NOT_CONNECTED;
        }

        int type = activeNetwork.getType();
        // Android type codes with no entry in byCode also map to UNKNOWN.
        NetworkType resultType = NetworkType.byCode.get(type);
        return (resultType != null) ? resultType : NetworkType.UNKNOWN;
    }
}
