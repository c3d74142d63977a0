/*
 * Joins two strings by plain concatenation.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

public final class StringConcat {

  @NonNull
  public static String concat(@NonNull final String s0, @NonNull final String s1) {
    return s0 + s1;
  }

}
