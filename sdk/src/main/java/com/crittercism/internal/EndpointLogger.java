package com.crittercism.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

/**
 * Turns reported HTTP calls into EndpointEvents and hands them to the dispatcher.
 */
public final class EndpointLogger {

    public SessionManager eventSink;
    public Context context;

    //region Constructor(s)

    public EndpointLogger(@NonNull SessionManager eventSink, @NonNull Context context) {
        this.eventSink = eventSink;
        this.context = context;
    }

    //endregion

    //region Event Recording

    /**
     * Log an endpoint instance.
     *
     * @param method
     *            The request's HTTP method. Required.
     * @param url
     *            The request's URL. Required.
     * @param latencyMillis
     *            The end-to-end latency of the request, in milliseconds.
     * @param bytesReceived
     *            The number of response bytes received. Required.
     * @param bytesSent
     *            The number of request bytes sent. Required.
     * @param statusCode
     *            The HTTP status code of the response. Required.
     * @param errorStatus
     *            If {@code null}, indicates that no error occurred. Otherwise, an
     *            {@link ErrorStatus} representing a particular failure category
     */
    public final void logEndpoint(String method, String url, long latencyMillis, long bytesReceived, long bytesSent,
                     int statusCode, ErrorStatus errorStatus) {
        // Start time is backed out from now. For example, now 10,000 with latency 250 gives start
        // 9,750 and end 10,000.
        long timestampMillis = System.currentTimeMillis() - latencyMillis;

        // Validation runs after the stamp is computed, and any rejected input drops the call with
        // only a warning.
        if (method == null) {
            Logger.warn("Null HTTP request method provided; endpoint will not be logged");
            return;
        }
        if (url == null) {
            Logger.warn("Null url provided; endpoint will not be logged");
            return;
        }
        if (bytesSent < 0 || bytesReceived < 0) {
            Logger.warn("Invalid byte values; bytes must be non-negative; endpoint will not be logged");
            return;
        }
        // The timestamp goes negative only when latency exceeds the current epoch time.
        if (latencyMillis < 0 || timestampMillis < 0) {
            Logger.warn("Invalid latency '" + latencyMillis + "'; endpoint will not be logged");
            return;
        }

        ConnectivityManager connectivityManager = null;

        Context appContext = this.context;
        if (null == appContext) {
            Logger.warn("Given a null Context.");
        } else {
            PackageManager packageManager = appContext.getPackageManager();
            String permissionName = Manifest.permission.ACCESS_NETWORK_STATE;
            String packageName = appContext.getPackageName();
            // The network state is only queried when ACCESS_NETWORK_STATE is granted. Otherwise
            // connectivityManager stays null and the type falls to UNKNOWN.
            int permission = packageManager.checkPermission(permissionName, packageName);
            if (PackageManager.PERMISSION_GRANTED == permission) {
                connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            } else {
                Logger.warn("Add " + permissionName + " to AndroidManifest.xml to get more detailed OPTMZ data");
            }
        }

        final EndpointEvent event = new EndpointEvent();
        // The method is stored upper-cased, so "get" and "GET" record alike.
        event.method = method.toUpperCase();
        event.url = url;
        event.bytesSent = bytesSent;
        event.bytesReceived = bytesReceived;
        event.statusCode = statusCode;
        // the network type is determined but not stored on the event
        final NetworkType networkType;
        if (null == connectivityManager) {
            networkType = NetworkType.UNKNOWN;

        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (null == activeNetwork || !activeNetwork.isConnected()) {
                networkType = NetworkType.NOT_CONNECTED;
            } else {
                final int typeCode = activeNetwork.getType();
                // Type codes missing from byCode map to UNKNOWN.
                final NetworkType aliasType = NetworkType.byCode.get(typeCode);
                if (null == aliasType) {
                    networkType = NetworkType.UNKNOWN;
                } else {
                    networkType = aliasType;
                }
            }
        }

        event.startTimeMillis = timestampMillis;
        event.endTimeMillis = timestampMillis + latencyMillis;
        // A null errorStatus leaves the event's own default in place.
        if (null != errorStatus) {
            event.errorStatus = errorStatus;
        }

        final boolean lastLocationIsSet;
        // lastLocation is read under the LastLocation.class monitor. Without a fix, the event
        // carries no location.
        synchronized (LastLocation.class) {
            lastLocationIsSet = null != LastLocation.lastLocation;
        }
        if (lastLocationIsSet) {
            final Location location;
            synchronized (LastLocation.class) {
                location = LastLocation.lastLocation;
            }
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            // Stored as latitude first, then longitude.
            event.location = new double[]{latitude, longitude};
        }

        eventSink.dispatch(event, 12);
    }
    //endregion
}
