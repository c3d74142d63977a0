package com.crittercism.internal;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

    /**
     * True when the app holds the given permission, e.g. android.permission.ACCESS_NETWORK_STATE.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName())
            == PackageManager.PERMISSION_GRANTED;
    }
}
