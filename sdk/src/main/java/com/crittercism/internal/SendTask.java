/*
 * Creates one event per run and adds it to a repository. The boolean setting passed in is checked
 * on every run, so turning it off stops new events without the task being removed. Subclasses
 * supply createEvent, and run decides when it is called.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.util.concurrent.ExecutorService;

public abstract class SendTask<T extends Identifiable> implements Runnable {

  public DeviceInfo deviceInfo;
  public Repository<T> store;
  public ExecutorService executor;
  public AppSettings settings;
  public AppSettings.Setting setting;

  public SendTask(@NonNull final DeviceInfo deviceInfo,
                  @NonNull final Repository<T> store,
                  @NonNull final ExecutorService executor,
                  @NonNull final AppSettings settings,
                  @NonNull final AppSettings.Setting setting) {
    this.deviceInfo = deviceInfo;
    this.store = store;
    this.executor = executor;
    this.settings = settings;
    this.setting = setting;
  }

  @Override
  public final void run() {
    // The setting's value is cast to Boolean; a non-boolean setting throws ClassCastException.
    if ((Boolean) setting.get(this.settings.getStore())) {
      final T event = createEvent(deviceInfo);
      store.add(event);
    }
  }

  @NonNull
  public abstract T createEvent(@NonNull final DeviceInfo deviceInfo);
}
