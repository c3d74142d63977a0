// Stand-in for the telemetry SDK itself: start and stop, reported through the delegate, and the
// attribute pull from the registered providers. It sends nothing anywhere.
package com.vmware.ws1.telemetrysdk;

import android.content.Context;

import com.vmware.ws1.telemetrysdk.data.analytics.Analytic;
import com.vmware.ws1.telemetrysdk.providers.info.PullableAttributeProvider;
import com.vmware.ws1.telemetrysdk.shim.TelemetrySDKDelegate;

import java.util.ArrayList;
import java.util.List;

public final class TelemetrySDK {

    private static TelemetrySDKDelegate delegate;
    private static List<PullableAttributeProvider> providers = new ArrayList<PullableAttributeProvider>();
    private static boolean running;

    private TelemetrySDK() {
    }

    /** Starts with the given providers; the delegate hears bootComplete (with an error if already running). */
    public static void start(Context context, TelemetrySDKDelegate sdkDelegate,
                             List<PullableAttributeProvider> attributeProviders,
                             boolean dex, boolean zeroTrust) {
        Exception error = null;
        synchronized (TelemetrySDK.class) {
            if (running) {
                error = new IllegalStateException("TelemetrySDK already started");
            } else {
                delegate = sdkDelegate;
                providers = new ArrayList<PullableAttributeProvider>(attributeProviders);
                running = true;
            }
        }
        sdkDelegate.bootComplete(error);
    }

    /** Stops; the delegate of the last start hears sdkStopped (with an error if not running). */
    public static void stop() {
        TelemetrySDKDelegate d;
        Exception error = null;
        synchronized (TelemetrySDK.class) {
            d = delegate;
            if (!running) {
                error = new IllegalStateException("TelemetrySDK not started");
            }
            running = false;
        }
        if (d != null) {
            d.sdkStopped(error);
        }
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    /** Pulls an attribute from the first provider that serves it; null if none does. */
    public static Analytic pullAttribute(String attributeName) {
        List<PullableAttributeProvider> current;
        synchronized (TelemetrySDK.class) {
            current = providers;
        }
        for (PullableAttributeProvider provider : current) {
            if (provider.servesAttribute(attributeName)) {
                return provider.get(attributeName);
            }
        }
        return null;
    }
}
