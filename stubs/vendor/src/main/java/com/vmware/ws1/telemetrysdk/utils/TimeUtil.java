// Stand-in for the telemetry SDK's TimeUtil.
package com.vmware.ws1.telemetrysdk.utils;

public final class TimeUtil {

    private TimeUtil() {
    }

    public static long getTimestampInSeconds() {
        return System.currentTimeMillis() / 1000L;
    }
}
