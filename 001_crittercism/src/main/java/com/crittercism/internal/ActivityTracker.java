package com.crittercism.internal;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * Keeps the most recently resumed activity at the front of a stack and mirrors that front into
 * sessionState.currentActivity.
 */
public final class ActivityTracker
  extends LifecycleCallbacks
{
  public ArrayDeque activityStack;
  public DeviceInfo sessionState;
  
  public ActivityTracker(@NonNull Application paramApplication, @NonNull DeviceInfo paramSessionState)
  {
    super(paramApplication);
    activityStack = new ArrayDeque();
    sessionState = paramSessionState;
    register();
  }
  
  @Override
  public final void activityPaused(Activity paramActivity)
  {
    // Short name without slashes, e.g. "com.example/.MainActivity" becomes
    // "com.example.MainActivity".
    String str = paramActivity.getComponentName().flattenToShortString().replace("/", "");
    if (str == null) {
      return;
    }
    // Only one entry is removed. The current activity becomes the new front, or null when the
    // stack is empty.
    activityStack.removeFirstOccurrence(str);
    sessionState.currentActivity = ((String)activityStack.peekFirst());
  }
  
  @Override
  public final void activityResumed(Activity paramActivity)
  {
    // Caps the stack at 10000 by dropping the oldest entry before pushing.
    if (activityStack.size() >= 10000) {
      activityStack.removeLast();
    }
    String str = paramActivity.getComponentName().flattenToShortString().replace("/", "");
    if (str == null) {
      return;
    }
    activityStack.addFirst(str);
    sessionState.currentActivity = ((String)activityStack.peekFirst());
  }
  
  @Override
  public final void onReset() {}
}
