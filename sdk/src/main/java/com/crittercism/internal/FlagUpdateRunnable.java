/*
 * Turns on five switches in the controller's settings in one pass: app-load, breadcrumb and
 * user-flow tracking, network errors and crashes, each set to true.
 */
package com.crittercism.internal;

import com.crittercism.app.AppSettings;

public final class FlagUpdateRunnable implements Runnable {
  public final TenantController client;
  public FlagUpdateRunnable(final TenantController client) {
    this.client = client;
  }

  @Override
  public final void run() {
    client.settings.set(AppSettings.shouldTrackAppLoad, true);
    client.settings.set(AppSettings.shouldTrackBreadcrumbs, true);
    client.settings.set(AppSettings.shouldTrackUserFlows, true);
    client.settings.set(AppSettings.netErrorsEnabled, true);
    client.settings.set(AppSettings.crashesEnabled, true);
  }
}
