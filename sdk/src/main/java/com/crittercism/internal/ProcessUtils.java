package com.crittercism.internal;

import android.os.Build;

/**
 * Utility methods relating to the current process
 */
public final class ProcessUtils {

    /**
     * @return true if the process is isolated, eg. service running in a separate privilege sandbox.
     */
    public static boolean isIsolatedProcess() {
        // From API 28 the platform answers directly. Older releases fall back to checking the uid
        // range.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return android.os.Process.isIsolated();
        }

        // app id within the user's uid range
        final long appId =  android.os.Process.myUid() % 100000;

        // isolated app ids lie between 99000 and 99999
        return appId >= 99000 && appId <= 99999;
    }

}
