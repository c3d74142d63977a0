package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.util.concurrent.ExecutorService;

public abstract class SendTask<T extends Identifiable> implements Runnable {

  public DeviceInfo context;
  public Repository<T> store;
  public ExecutorService executor;
  public AppSettings config;
  public AppSettings.Setting setting;

  public SendTask(@NonNull final DeviceInfo context,
                  @NonNull final Repository<T> store,
                  @NonNull final ExecutorService executor,
                  @NonNull final AppSettings config,
                  @NonNull final AppSettings.Setting setting) {
    this.context = context;
    this.store = store;
    this.executor = executor;
    this.config = config;
    this.setting = setting;
  }

  @Override
  public final void run() {
    // The setting is read on every run. When it is off, nothing is created or stored.
    if ((Boolean) setting.get(this.config.getStore())) {
      final T event = createEvent(context);
      store.add(event);
    }
  }

  /**
   * The result must not be null, because it goes straight into the store.
   */
  @NonNull
  public abstract T createEvent(@NonNull final DeviceInfo context);
}
