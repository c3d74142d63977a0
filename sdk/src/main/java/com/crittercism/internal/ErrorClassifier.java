/*
 * Maps a throwable to an error type: 4 for CRXMLHttpRequestException and its subclasses, otherwise
 * 3.
 */
package com.crittercism.internal;

import com.crittercism.error.CRXMLHttpRequestException;

public final class ErrorClassifier {

  public static int classify(final Throwable cause) {
    if (cause instanceof CRXMLHttpRequestException) {
      return 4;
    } else {
      return 3;
    }
  }
}
