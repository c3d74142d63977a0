package com.crittercism.internal;

import com.crittercism.app.AppSettings;

public final class FlagUpdateRunnable implements Runnable {
  public final TenantManager client;
  public FlagUpdateRunnable(final TenantManager _client) {
    client = _client;
  }

  /**
   * Sets the app-load, breadcrumb, user-flow, network and crash flags to true; nothing here clears
   * them.
   */
  @Override
  public final void run() {
    client.settings.set(AppSettings.APPLOADS_FLAG, true);
    client.settings.set(AppSettings.BREADCRUMBS_FLAG, true);
    client.settings.set(AppSettings.USERFLOWS_FLAG, true);
    client.settings.set(AppSettings.NET_FLAG, true);
    client.settings.set(AppSettings.CRASH_FLAG, true);
  }
}
