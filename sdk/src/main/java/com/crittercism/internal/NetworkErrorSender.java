package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.util.concurrent.ExecutorService;

/**
 * Adds a new NetErrorRecord each time it runs, but only while NETWORK_ERROR_SENDING_ENABLED is
 * true.
 */
public final class NetworkErrorSender extends SendTask {

  public NetworkErrorSender(final DeviceInfo deviceInfo,
                            final Repository store, final ExecutorService executor,
                            final AppSettings settings) {
    super(deviceInfo, store, executor, settings, AppSettings.NETWORK_ERROR_SENDING_ENABLED);
  }

  @NonNull
  @Override
  public final Identifiable createEvent(@NonNull final DeviceInfo deviceInfo) {
    // The device info is not used here.
    return new NetErrorRecord();
  }
}
