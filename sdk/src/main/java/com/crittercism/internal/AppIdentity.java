package com.crittercism.internal;

import org.jetbrains.annotations.NotNull;

/**
 * What the telemetry SDK reads about the running app. The three texts are declared never to be
 * null.
 */
public interface AppIdentity {

  @NotNull
  String getAccessToken();

  @NotNull
  String getAppId();

  @NotNull
  String getEventProxyHost();

  boolean isInUnauthMode();

}
