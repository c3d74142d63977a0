package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * Adds a new NdkCrashEvent2 each time it runs, but only while NDK_CRASH_SENDING_ENABLED is true.
 */
public final class NdkCrashSender extends SendTask {

  /**
   * The folder the native crash handler writes its dump into.
   */
  public File dumpDirectory;

  public NdkCrashSender(final DeviceInfo deviceInfo,
                        final Repository store, final ExecutorService executor,
                        final AppSettings settings) {
    super(deviceInfo, store, executor, settings, AppSettings.NDK_CRASH_SENDING_ENABLED);
  }

  @Override
  @NonNull
  public final Identifiable createEvent(@NonNull final DeviceInfo deviceInfo) {
    // Reads, then deletes, the one dump in dumpDirectory.
    final NdkCrashEvent2.NdkCrashBuilder builder = new NdkCrashEvent2.NdkCrashBuilder();
    builder.dumpDirectory = dumpDirectory;
    builder.deviceInfo = deviceInfo;
    builder.settings = settings;
    return builder.build();
  }
}
