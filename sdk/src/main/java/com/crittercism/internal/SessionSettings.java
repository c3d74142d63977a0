/*
 * Opens the private "com.crittercism.usersettings" preferences and makes sure a session ID entry
 * exists, starting it at 0.
 */
package com.crittercism.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

public final class SessionSettings
{
  /**
   * Static, so the notice below is shown once per process, not once per instance.
   */
  public static boolean firstRun = true;
  public SharedPreferences prefs;
  
  public SessionSettings(Context context)
  {
    if (firstRun)
    {
      firstRun = false;
      // Logged only for the first instance, and only when built on the main thread
      if (Looper.getMainLooper() == Looper.myLooper()) {
        Logger.info(ErrorCode.STRICT_MODE_SESSION_ID.describe());
      }
    }
    prefs = context.getSharedPreferences("com.crittercism.usersettings", Context.MODE_PRIVATE);
    if (!prefs.contains("sessionIDSetting")) {
      // Only a missing key is written, so an existing session ID is kept; commit writes
      // synchronously.
      prefs.edit().putInt("sessionIDSetting", 0).commit();
    }
  }
}
