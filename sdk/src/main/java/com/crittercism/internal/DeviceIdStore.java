package com.crittercism.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

/**
 * Keeps the device id: a random UUID made on first use and kept in the same preferences file as
 * SessionSettings, so it stays the same across app starts.
 */
public final class DeviceIdStore {

  /**
   * Shared by every instance, so only the first construction in the process logs.
   */
  public static boolean firstRun = true;
  public SharedPreferences prefs;
  public String deviceId;

  public DeviceIdStore(Context context) {
    if (firstRun) {
      firstRun = false;
      // Reading the preferences is disk access, which strict mode flags on the main thread.
      if (Looper.getMainLooper() == Looper.myLooper()) {
        Logger.info(ErrorCode.STRICT_MODE_DEVICE_ID.describe());
      }
    }
    prefs = context.getSharedPreferences("com.crittercism.usersettings", Context.MODE_PRIVATE);
    deviceId = prefs.getString("deviceId", null);
    if (deviceId == null) {
      deviceId = UUID.randomUUID().toString();
      prefs.edit().putString("deviceId", deviceId).commit();
    }
  }

  /**
   * A UUID string, never null.
   */
  public final String getDeviceId() {
    return deviceId;
  }
}
