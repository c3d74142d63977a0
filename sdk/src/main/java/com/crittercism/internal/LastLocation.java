/*
 * Keeps a process-wide copy of the last location. The setter stores a fresh copy, so later changes
 * to the caller's object don't show here; null clears it.
 */
package com.crittercism.internal;

import android.location.Location;

public final class LastLocation {

  public static Location lastLocation;

  public static synchronized void setLastLocation(final Location location) {
    final Location locationClone;
    if (location != null) {
      locationClone = new Location(location);
    } else {
      locationClone = null;
    }
    LastLocation.lastLocation = locationClone;
  }
}
