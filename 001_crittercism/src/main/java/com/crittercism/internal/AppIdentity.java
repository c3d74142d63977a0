package com.crittercism.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Identity of the running app. The three ids are declared never to be null.
 */
public interface AppIdentity {

  @NotNull
  String getAppId();

  @NotNull
  String getSessionId();

  @NotNull
  String getDeviceId();

  boolean isEnabled();

}
