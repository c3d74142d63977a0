package com.crittercism.app;

import android.content.Context;

import com.crittercism.internal.LogLevelMap;
import com.crittercism.internal.Logger;

import java.net.URL;

/**
 * The SDK's public entry point. Until {@link #initialize} has run, every call logs and does
 * nothing.
 */
public final class Crittercism {

    public enum LoggingLevel {
        SILENT, ERROR, WARNING, INFO, DEBUG, VERBOSE
    }

    private static volatile Agent agent;

    private Crittercism() {
    }

    /** Starts the SDK once; later calls are ignored. */
    public static synchronized void initialize(final Context context, final String appId,
                                              final CrittercismConfig config) {
        if (agent != null) {
            Logger.warn("initialize: already initialized");
            return;
        }
        agent = new Agent(context, appId, config);
        Logger.info("initialized app " + appId);
    }

    public static void setLoggingLevel(final LoggingLevel level) {
        Logger.currentLevel = LogLevelMap.loggingLevelCodes[level.ordinal()];
    }

    public static void logNetworkRequest(final String method, final URL url, final long latencyMillis,
                                         final long bytesRead, final long bytesSent,
                                         final int responseCode, final Exception error) {
        initialized("logNetworkRequest");
    }

    public static void leaveBreadcrumb(final String breadcrumb) {
        initialized("leaveBreadcrumb");
    }

    public static void beginUserFlow(final String name) {
        initialized("beginUserFlow");
    }

    public static void endUserFlow(final String name) {
        initialized("endUserFlow");
    }

    public static void failUserFlow(final String name) {
        initialized("failUserFlow");
    }

    /** Logs the call and returns false when the SDK is not started. */
    private static boolean initialized(final String call) {
        if (agent == null) {
            Logger.warn(call + ": not initialized");
            return false;
        }
        return true;
    }
}
