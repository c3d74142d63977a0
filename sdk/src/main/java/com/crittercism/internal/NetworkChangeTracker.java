/*
 * Watches internet-capable networks appear and disappear and records moves between two known
 * connection types as breadcrumbs. The constructor registers a callback only when
 * ACCESS_NETWORK_STATE is granted and a ConnectivityManager exists; otherwise nothing is observed.
 * On each onAvailable or onLost, onNetworkChanged compares the active network type with
 * lastNetworkType. When the change is between two non-NONE types, it submits the breadcrumb to the
 * executor. persistBreadcrumb always gives the breadcrumb to the tenant controller. It also adds
 * the breadcrumb to the generic queue unless both caching and breadcrumb dedup are enabled.
 */
package com.crittercism.internal;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import com.crittercism.app.AppSettings;

/**
 * Captures network change events by registering a listener. Also turns detected connection changes into breadcrumbs.
 */
public final class NetworkChangeTracker {
    public DeviceInfo deviceInfo;
    public ExecutorService executor;
    public Repository<Breadcrumb> breadcrumbQueue;
    public AppSettings appSettings;
    public final TenantController tenantController;
    public ConnectivityManager connectivityManager;
    // No known type; changes from or to it are not reported.
    public int lastNetworkType = NetworkTypeMapper.NONE;

    public NetworkChangeTracker(@NonNull Context context,
                         @NonNull DeviceInfo deviceInfo,
                         @NonNull ExecutorService executor,
                         @NonNull Repository<Breadcrumb> breadcrumbQueue,
                         @NonNull AppSettings appSettings,
                         @NonNull TenantController tenantController) {
        this.deviceInfo = deviceInfo;
        this.executor = executor;
        this.breadcrumbQueue = breadcrumbQueue;
        this.appSettings = appSettings;
        this.tenantController = tenantController;

        // Both early returns leave connectivityManager null, and onNetworkChanged dereferences it,
        // so it must only be reached through the registered callback.
        if (!PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        this.connectivityManager = connectivityManager;

        // Only networks with the internet capability trigger the callback.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // As an inner class, the callback holds a reference to this tracker while it is
        // registered.
        ConnectivityManager.NetworkCallback networkCallback = new NetworkStateCallback();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public final void onAvailable(Network network) {
            // This has the same effect as onLost at the moment.
            onNetworkChanged();
        }

        @Override
        public final void onLosing(Network network, int maxMsToLive) {
            // ignored
        }

        @Override
        public final void onLost(Network network) {
            // This has the same effect as onAvailable at the moment.
            onNetworkChanged();
        }

        @Override
        public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // ignored
        }

        @Override
        public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            // ignored
        }
    }

    public final void onNetworkChanged() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        int networkType = NetworkTypeMapper.getNetworkType(networkInfo);
        // Repeated callbacks for the same type, such as two onAvailable calls while on wifi, do
        // nothing.
        if (lastNetworkType == networkType) return;

        ChangeEvent event;
        Breadcrumb.Builder breadcrumbBuilder;
        // A change to or from NONE yields no event, but lastNetworkType is still updated below. So
        // wifi, then NONE, then another type records nothing at all.
        if (lastNetworkType != NetworkTypeMapper.NONE && networkType != NetworkTypeMapper.NONE) {
            // Leaving wifi gives change code 3 with the new type's name. Entering wifi gives code
            // 4 with the old type's name.
            if (lastNetworkType == ConnectivityManager.TYPE_WIFI) {
                String newType = NetworkTypeMapper.getTypeName(networkType);
                event = ChangeEvent.create(3, newType);
                breadcrumbBuilder = Breadcrumb.createConnectionChange(deviceInfo, appSettings, 3, newType);
            } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                String oldType = NetworkTypeMapper.getTypeName(lastNetworkType);
                event = ChangeEvent.create(4, oldType);
                breadcrumbBuilder = Breadcrumb.createConnectionChange(deviceInfo, appSettings, 4, oldType);
            } else {
                // A move between two non-wifi types puts change 4 and both type names in the event
                // data. It builds a type-2 breadcrumb whose message reads "Switching from <old> to
                // <new>".
                String newType = NetworkTypeMapper.getTypeName(networkType);
                String oldType = NetworkTypeMapper.getTypeName(lastNetworkType);
                Map data = new HashMap();
                data.put("change", 4);
                data.put("oldType", oldType);
                data.put("newType", newType);
                JSONObject dataJson = new JSONObject(data);
                String eventId = IdGenerator.INSTANCE.nextId();
                event = new ChangeEvent(eventId, dataJson);
                String msg = "Switching from " + oldType + " to " + newType;
                Breadcrumb.Builder builder = new Breadcrumb.Builder();
                builder.deviceInfo = deviceInfo;
                builder.appConfig = appSettings;
                builder.breadcrumbType = 2;
                breadcrumbBuilder = builder.setMessage(msg);
            }
        } else {
            event = null;
            breadcrumbBuilder = null;
        }

        // The type is updated before the task is submitted, so the next callback compares against
        // the new type even if persistence has not run yet.
        lastNetworkType = networkType;
        // Only breadcrumbBuilder reaches the executor; the ChangeEvent only decides whether
        // anything is submitted.
        if (event != null) {
            executor.submit(() -> {
                persistBreadcrumb(breadcrumbBuilder);
            });
        }
    }

    public void persistBreadcrumb(Breadcrumb.Builder builder) {
        // This runs on the executor, so the settings are read when the breadcrumb is persisted,
        // not when the change was seen.
        boolean breadcrumbEnabled = AppSettings.BREADCRUMBS_ENABLED.get(appSettings.getStore());
        if (!breadcrumbEnabled) return;

        boolean tenantEnabled = AppSettings.CACHING_ENABLED.get(appSettings.getStore());
        boolean tenantBreadcrumbsEnabled = AppSettings.BREADCRUMB_DEDUP_ENABLED.get(appSettings.getStore());

        // The tenant controller gets the builder before the dedup check, so it receives every
        // breadcrumb while breadcrumbs are enabled.
        tenantController.persistBreadcrumb(builder);

        // With both flags on, the generic queue is skipped and only the tenant path keeps the
        // breadcrumb.
        if (tenantBreadcrumbsEnabled && tenantEnabled) return;
        Breadcrumb event = builder.build();
        // The rate is taken from the current settings at persist time.
        event.rate = AppSettings.BREADCRUMB_RATE.get(appSettings.getStore());
        breadcrumbQueue.add(event);

        Logger.debug("persisted: generic breadcrumb: \"" + event.message + "\", " + event.uuid);
    }
}
