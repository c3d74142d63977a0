package com.crittercism.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.crittercism.app.CrashData;

public final class CrashPreferences {
    public static CrashData lastCrash;

    /**
     * A null crashData writes only crashedOnLastLoad=false. Name, reason and date from an earlier
     * crash stay in place.
     */
    public static void saveLastCrash(Context ctx, CrashData crashData) {
        final SharedPreferences prefs = ctx.getSharedPreferences("com.crittercism.usersettings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        final boolean crashed = crashData != null;
        editor.putBoolean("crashedOnLastLoad", crashed);
        if (crashed) {
            editor.putString("crashName", crashData.getName());
            editor.putString("crashReason", crashData.getReason());
            editor.putLong("crashDate", crashData.getTimeOccurred().getTime());
        }
        // commit writes synchronously and blocks until the values are stored.
        editor.commit();
    }
}
