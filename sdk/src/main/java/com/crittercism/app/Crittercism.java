package com.crittercism.app;

import android.content.Context;
import android.location.Location;

import com.crittercism.internal.LogLevelMap;
import com.crittercism.internal.Logger;

import com.crittercism.uemprovider.UemInfo;

import java.net.URL;
import java.util.Date;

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
        if (initialized("logNetworkRequest")) {
            agent.logNetworkRequest(method, url, latencyMillis, bytesRead, bytesSent, responseCode, error);
        }
    }

    public static void leaveBreadcrumb(final String breadcrumb) {
        if (initialized("leaveBreadcrumb")) {
            agent.leaveBreadcrumb(breadcrumb);
        }
    }

    public static void beginUserFlow(final String name) {
        if (initialized("beginUserFlow")) {
            agent.beginUserFlow(name);
        }
    }

    public static void endUserFlow(final String name) {
        if (initialized("endUserFlow")) {
            agent.endUserFlow(name);
        }
    }

    public static void failUserFlow(final String name) {
        if (initialized("failUserFlow")) {
            agent.failUserFlow(name);
        }
    }

    /** Records a user flow that began and ended at the given times. */
    public static void recordUserFlow(final String name, final Date start, final Date end) {
        if (initialized("recordUserFlow")) {
            agent.recordUserFlow(name, start, end);
        }
    }

    /** Uploads what is stored now, without waiting for the send intervals. */
    public static void sendNow() {
        if (initialized("sendNow")) {
            agent.sendNow();
        }
    }

    /** While opted out nothing is uploaded; the choice is kept across starts. */
    public static void setOptOutStatus(final boolean optOut) {
        if (initialized("setOptOutStatus")) {
            agent.setOptOutStatus(optOut);
        }
    }

    public static boolean getOptOutStatus() {
        return initialized("getOptOutStatus") && agent.getOptOutStatus();
    }

    /** Sent with every event from now on. */
    public static void setUsername(final String username) {
        if (initialized("setUsername")) {
            agent.setUsername(username);
        }
    }

    /** Sent with the network calls recorded from now on; null clears it. */
    public static void setLastLocation(final Location location) {
        if (initialized("setLastLocation")) {
            agent.setLastLocation(location);
        }
    }

    public static void logHandledException(final Throwable throwable) {
        if (initialized("logHandledException")) {
            agent.logHandledException(throwable);
        }
    }

    /**
     * Reports a crash of a script or another platform (the platform code tells which) by its
     * error name, message and stack text, one frame per line.
     */
    public static void logPluginCrash(final String errorName, final String message, final String stack,
                                      final int platformCode) {
        if (initialized("logPluginCrash")) {
            agent.logPluginCrash(errorName, message, stack, platformCode);
        }
    }

    /** The crash of the previous run, or null when it did not crash. */
    public static CrashData getLastCrash() {
        return initialized("getLastCrash") ? agent.lastCrash : null;
    }

    /** Instruments OkHttp clients so that their calls are recorded. */
    public static NetworkInstrumentation getNetworkInstrumentation() {
        return initialized("getNetworkInstrumentation") ? agent.okHttpInstrumentation : null;
    }

    /** The device-management details the telemetry attributes report. */
    public static void setUemInfo(final UemInfo uemInfo) {
        if (initialized("setUemInfo")) {
            agent.setUemInfo(uemInfo);
        }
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
