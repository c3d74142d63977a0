package com.crittercism.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Base for the SDK's activity lifecycle listeners. It turns the platform callbacks into a few
 * hooks, all no-ops here: activity resumed, paused and loaded (created), and the app moving to
 * the foreground (first started activity) or the background (last one stopped).
 */
public abstract class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

  public final Application application;

  /**
   * Activities started and not yet stopped.
   */
  public int startedCount = 0;

  /**
   * Set when the last activity stopped only to be recreated (e.g. rotation), so neither
   * background nor the following foreground is reported.
   */
  public boolean changingConfigurations = false;

  public LifecycleCallbacks(Application application) {
    this.application = application;
  }

  /**
   * The application holds the listener from here on. Subclasses call this last in their
   * constructors.
   */
  public final void register() {
    application.registerActivityLifecycleCallbacks(this);
  }

  public void activityResumed(Activity activity) {}

  public void activityPaused(Activity activity) {}

  public void onActivityLoaded(Activity activity) {}

  public void onForeground() {}

  public void onBackground() {}

  /**
   * Called when the count of started activities went out of step (a stop without a start, as
   * for an activity started before registration); the count starts again from 0.
   */
  public void onReset() {}

  @Override
  public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    onActivityLoaded(activity);
  }

  @Override
  public final void onActivityStarted(Activity activity) {
    startedCount++;
    if (startedCount == 1) {
      if (changingConfigurations) {
        changingConfigurations = false;
      } else {
        onForeground();
      }
    }
  }

  @Override
  public final void onActivityResumed(Activity activity) {
    activityResumed(activity);
  }

  @Override
  public final void onActivityPaused(Activity activity) {
    activityPaused(activity);
  }

  @Override
  public final void onActivityStopped(Activity activity) {
    startedCount--;
    if (startedCount < 0) {
      startedCount = 0;
      onReset();
      return;
    }
    if (startedCount == 0) {
      changingConfigurations = activity.isChangingConfigurations();
      if (!changingConfigurations) {
        onBackground();
      }
    }
  }

  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public final void onActivityDestroyed(Activity activity) {}
}
