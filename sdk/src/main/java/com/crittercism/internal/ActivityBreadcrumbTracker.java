/*
 * Records lifecycle breadcrumbs for the application: when it is foregrounded, when it is
 * backgrounded, and when each activity loads. Each callback only submits work to the executor. The
 * submitted task reads the settings when it runs and does nothing unless breadcrumbs are enabled.
 * Foreground and background breadcrumbs go to the hook and are also stored in breadcrumbStore,
 * except when dedup and caching are both on. Activity-loaded breadcrumbs skip the hook and are
 * always stored locally.
 */
package com.crittercism.internal;

import android.app.Activity;
import android.app.Application;

import com.crittercism.app.AppSettings;

import java.util.concurrent.ExecutorService;

public final class ActivityBreadcrumbTracker extends LifecycleCallbacks {

  /**
   * Receives only the foreground and background builders; activity-loaded breadcrumbs never reach
   * it.
   */
  public final TenantController hook;
  public DeviceInfo deviceInfo;
  public ExecutorService executor;
  public Repository<Breadcrumb> breadcrumbStore;
  public AppSettings config;

  public ActivityBreadcrumbTracker(final Application application, final DeviceInfo deviceInfo,
                                   final ExecutorService executor,
                                   final Repository<Breadcrumb> breadcrumbStore,
                                   final AppSettings config, final TenantController hook) {
    super(application);
    this.deviceInfo = deviceInfo;
    this.executor = executor;
    this.breadcrumbStore = breadcrumbStore;
    this.config = config;
    this.hook = hook;
    // Comes after every field is assigned, because the callbacks below read these fields.
    register();
  }

  private void recordForegrounded() {
    // Settings are read when the task runs on the executor, not when the callback fired, so a
    // change made in between takes effect.
    final boolean cachingEnabled = AppSettings.CACHING_ENABLED.get(config.getStore());
    final boolean dedupEnabled =
        AppSettings.BREADCRUMB_DEDUP_ENABLED.get(config.getStore());
    final Breadcrumb.Builder builder = new Breadcrumb.Builder();
    builder.deviceInfo = deviceInfo;
    builder.appConfig = config;
    builder.breadcrumbType = 2;
    final Breadcrumb.Builder event = builder.setMessage("Application foregrounded");
    if (AppSettings.BREADCRUMBS_ENABLED.get(config.getStore())) {
      // The hook gets the unbuilt builder. With dedup and caching both on, the hook is the only
      // destination and no local copy is stored.
      hook.persistBreadcrumb(event);
      if (dedupEnabled && cachingEnabled) {
        return;
      }
      final Breadcrumb breadcrumb = event.build();
      breadcrumb.rate = AppSettings.BREADCRUMB_RATE.get(config.getStore());
      breadcrumbStore.add(breadcrumb);
      Logger.debug("persisted: generic breadcrumb: \"" + breadcrumb.message + "\", " + breadcrumb
          .uuid);
    }
  }

  private void recordBackgrounded() {
    final boolean cachingEnabled = AppSettings.CACHING_ENABLED.get(config.getStore());
    final boolean dedupEnabled =
        AppSettings.BREADCRUMB_DEDUP_ENABLED.get(config.getStore());
    final Breadcrumb.Builder builder = new Breadcrumb.Builder();
    builder.deviceInfo = deviceInfo;
    builder.appConfig = config;
    builder.breadcrumbType = 2;
    final Breadcrumb.Builder event = builder.setMessage("Application backgrounded");
    if (AppSettings.BREADCRUMBS_ENABLED.get(config.getStore())) {
      hook.persistBreadcrumb(event);
      if (dedupEnabled && cachingEnabled) {
        return;
      }
      final Breadcrumb breadcrumb = event.build();
      breadcrumb.rate = AppSettings.BREADCRUMB_RATE.get(config.getStore());
      breadcrumbStore.add(breadcrumb);

      Logger.debug("persisted: generic breadcrumb: \"" + breadcrumb.message + "\", " + breadcrumb
          .uuid);
    }
  }

  private void recordActivityLoaded(final Activity activity) {
    final String name = activity.getClass().getName();
    String message = StringConcat.concat(name, ": loaded");
    // breadcrumb messages are capped at 255 characters
    if (message.length() > 255) {
      // For example, a 300-character class name gives a 308-character message, which is cut to its
      // first 255 characters, so the ": loaded" suffix is lost.
      final String truncated = message.substring(0, 255);
      Logger.debug("breadcrumb exceeded max chars");
      Logger.verbose("truncating a breadcrumb of length " + message.length()
          + " which exceeded max chars " + 255);
      message = truncated;
    }
    // Truncation happens even when breadcrumbs are disabled; this check only gates storing.
    if (AppSettings.BREADCRUMBS_ENABLED.get(config.getStore())) {
      final ClientState.Builder stateBuilder = new ClientState.Builder();
      stateBuilder.deviceInfo = deviceInfo;
      stateBuilder.settings = config;
      final ClientState clientState = stateBuilder.build();
      // Built directly from a fresh client state and the current time, with no builder, hook or
      // dedup step.
      final Long timestamp = IsoClock.INSTANCE.currentMillis();
      final Breadcrumb breadcrumb = new Breadcrumb(clientState, 2, message, null,
          timestamp.longValue(), false);
      breadcrumb.rate = AppSettings.BREADCRUMB_RATE.get(config.getStore());
      breadcrumbStore.add(breadcrumb);
      Logger.debug("persisted: generic breadcrumb: \"" + breadcrumb.message + "\", " + breadcrumb
          .uuid);
    }
  }

  @Override
  public final void onForeground() {
    // Recording runs on the executor thread rather than on the thread that delivered the lifecycle
    // callback.
    executor.submit(this::recordForegrounded);
  }

  @Override
  public final void onBackground() {
    executor.submit(this::recordBackgrounded);
  }

  @Override
  public final void onActivityLoaded(final Activity activity) {
    executor.submit(() -> recordActivityLoaded(activity));
  }
}
