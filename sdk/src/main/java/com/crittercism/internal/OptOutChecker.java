package com.crittercism.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the SDK must not send anything: the app opted out (kept in the user settings, so it
 * lasts across starts), or the process is isolated and has no network or storage of its own.
 */
public final class OptOutChecker {

  public final Context context;

  public OptOutChecker(Context context) {
    this.context = context;
  }

  public final boolean isOptedOut() {
    if (ProcessUtils.isIsolatedProcess()) {
      return true;
    }
    return prefs().getBoolean("optOutStatus", false);
  }

  /**
   * Stores the app's choice; it is read at the next start of the reporters.
   */
  public final void setOptedOut(boolean optedOut) {
    prefs().edit().putBoolean("optOutStatus", optedOut).commit();
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences("com.crittercism.usersettings", Context.MODE_PRIVATE);
  }
}
