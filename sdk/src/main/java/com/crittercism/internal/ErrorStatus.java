package com.crittercism.internal;

/**
 * Outcome of a network call: type 3 is a connection-level failure, type 4 an HTTP-level one.
 */
public final class ErrorStatus {

  /**
   * Defaults are type 3 with code 0, which isSuccess treats as success.
   */
  public int type = 3;
  public int code = 0;

  public ErrorStatus(int errorCode) {
    // Always type 4, so isSuccess is false even for code 0.
    type = 4;
    code = errorCode;
  }

  public ErrorStatus(Throwable cause) {
    // A null cause keeps the defaults and counts as success.
    if (cause != null) {
      type = ErrorClassifier.classify(cause);
      if (type == 3) {
        code = NetworkErrorCode.fromThrowable(cause).getCode();
      } else {
        code = NetworkErrorCode.CRXMLHTTPREQUEST_EXCEPTION.getCode();
      }
    }
  }

  public final boolean isSuccess() {
    // Only type 3 with code 0 counts as success.
    return type == 3 && code == 0;
  }
}
