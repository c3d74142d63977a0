package com.crittercism.internal;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * Keeps the most recently resumed activity at the front of a stack and mirrors that front into
 * deviceInfo.currentActivity.
 */
public final class ActivityTracker
  extends LifecycleCallbacks
{
  public ArrayDeque<String> activityStack;
  public DeviceInfo deviceInfo;
  
  public ActivityTracker(@NonNull Application application, @NonNull DeviceInfo deviceInfo)
  {
    super(application);
    activityStack = new ArrayDeque<>();
    this.deviceInfo = deviceInfo;
    register();
  }
  
  @Override
  public final void activityPaused(Activity activity)
  {
    // Short name without slashes, e.g. "com.example/.MainActivity" becomes
    // "com.example.MainActivity".
    String name = activity.getComponentName().flattenToShortString().replace("/", "");
    if (name == null) {
      return;
    }
    // Only one entry is removed. The current activity becomes the new front, or null when the
    // stack is empty.
    activityStack.removeFirstOccurrence(name);
    deviceInfo.currentActivity = activityStack.peekFirst();
  }
  
  @Override
  public final void activityResumed(Activity activity)
  {
    // Caps the stack at 10000 by dropping the oldest entry before pushing.
    if (activityStack.size() >= 10000) {
      activityStack.removeLast();
    }
    String name = activity.getComponentName().flattenToShortString().replace("/", "");
    if (name == null) {
      return;
    }
    activityStack.addFirst(name);
    deviceInfo.currentActivity = activityStack.peekFirst();
  }
  
  @Override
  public final void onReset() {}
}
