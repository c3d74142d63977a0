/*
 * Holds what ClientState.Builder reads from the device and app: the context, the current activity
 * name, the app key and version, a device-ID store and a StorageStats helper. The constructor
 * wires these up and marks the platform as unity when a Unity player class can be loaded.
 */
package com.crittercism.internal;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.math.BigInteger;

public final class DeviceInfo {
  public Context context;

  public String currentActivity;

  public DeviceIdStore deviceIds;

  public String platform = "android";

  public String appKey;

  public AppVersion appVersion;

  public StorageStats storageStats;

  public DeviceInfo(final AppVersion appVersion,
      final Context context,
      final String appId) {
    this.appVersion = appVersion;
    this.context = context;
    this.appKey = appId;
    this.deviceIds = new DeviceIdStore(context);
    new SessionSettings(context);
    storageStats = new StorageStats();

    try {
      // Loading succeeds only when that class is on the class path; otherwise platform keeps its
      // default of android.
      Class.forName("UnityPlayerActivity");
      this.platform = "unity";
    }
    catch (ClassNotFoundException e) {
      // do nothing. Ignore exception here.
    }
  }

  public final String getDeviceIdString() {
    // Gives an empty string when no ID store is set.
    return this.deviceIds != null ? this.deviceIds.getDeviceId() : "";
  }

  public static final class StorageStats {
    public StorageStats() { }

    public final String getAvailableInternalStorage() {
      // The size in bytes is block count times block size. BigInteger keeps the product exact,
      // e.g. 1000 blocks of 4096 bytes give 4096000, and it is returned as a decimal string.
      final StatFs dirStats = new StatFs(Environment.getDataDirectory().getPath());
      BigInteger availableSpace = BigInteger.valueOf(dirStats.getAvailableBlocksLong())
        .multiply(BigInteger.valueOf(dirStats.getBlockSizeLong()));
      return availableSpace.toString();
    }

    public final String getTotalInternalStorage() {
      final StatFs dirStats = new StatFs(Environment.getDataDirectory().getPath());
      BigInteger totalSpace = BigInteger.valueOf(dirStats.getBlockCountLong())
        .multiply(BigInteger.valueOf(dirStats.getBlockSizeLong()));
      return totalSpace.toString();
    }

    /**
     * The external methods repeat this on the external storage directory.
     */
    public final String getAvailableExternalStorage() {
      final StatFs dirStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
      BigInteger availableSpace = BigInteger.valueOf(dirStats.getAvailableBlocksLong())
        .multiply(BigInteger.valueOf(dirStats.getBlockSizeLong()));
      return availableSpace.toString();
    }

    public final String getTotalExternalStorage() {
      final StatFs dirStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
      BigInteger totalSpace = BigInteger.valueOf(dirStats.getBlockCountLong())
        .multiply(BigInteger.valueOf(dirStats.getBlockSizeLong()));
      return totalSpace.toString();
    }

  }
}
