package com.crittercism.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.crittercism.app.CrashData;

import java.util.Date;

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

    /**
     * Reads the crash saved by the previous run into lastCrash (null when that run did not crash),
     * then clears the flag, so each crash is the last crash for one start only.
     */
    public static CrashData loadLastCrash(Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences("com.crittercism.usersettings", Context.MODE_PRIVATE);
        lastCrash = !prefs.getBoolean("crashedOnLastLoad", false) ? null
            : new CrashData(prefs.getString("crashName", null), prefs.getString("crashReason", null),
                new Date(prefs.getLong("crashDate", 0L)));
        saveLastCrash(ctx, null);
        return lastCrash;
    }
}
