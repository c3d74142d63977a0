package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.util.concurrent.ExecutorService;

/**
 * Adds a new NdkCrashEvent each time it runs, but only while NDK_CRASH_SENDING_ENABLED is true.
 */
public final class NdkCrashSender extends SendTask {

  public NdkCrashSender(final DeviceInfo context,
                        final Repository store, final ExecutorService executor,
                        final AppSettings config) {
    super(context, store, executor, config, AppSettings.NDK_CRASH_SENDING_ENABLED);
  }

  @Override
  @NonNull
  public final Identifiable createEvent(@NonNull final DeviceInfo context) {
    // The session state is not used here.
    return new NdkCrashEvent2();
  }
}
