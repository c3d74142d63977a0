package com.crittercism.internal;

import android.content.Context;

/**
 * Storage the error script loader holds; it keeps the context it was made with.
 */
public final class EventStorage {
  public final Context context;

  public EventStorage(Context context) {
    this.context = context;
  }
}
