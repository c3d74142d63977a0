/*
 * Wraps a JavaScript error as a Java Throwable, giving it a display name and a stack trace built
 * from the script's stack text, one element per line.
 */
package com.crittercism.internal;

/** This exception type represents a JavaScript exception. */

public class JavaScriptException extends Throwable {
  private static final long serialVersionUID = -1947260712494608235L;

  public String errorName = null;

  /**
   * A null name becomes empty and then falls back to the default "JavaScript Exception". A null
   * stack yields an empty stack trace.
   */
  public JavaScriptException(String errorName, String message, String stack) {
    super(message);
    errorName = nullToEmpty(errorName);
    setErrorName(errorName);
    String[] frames = splitLines(stack);
    setStackTrace(buildStackTrace(frames));
  }

  public static String nullToEmpty(String str) {
    return (str == null)? "" : str;
  }

  public static String[] splitLines(String stack) {
    if (stack == null) {
      return new String[0];
    }
    // Splits on LF or CRLF, so "a\r\nb" gives two frames.
    return stack.split("\\r?\\n");
  }

  public final void setErrorName(String errorName) {
    if (errorName.length() > 0) {
      this.errorName = errorName;
    } else {
      this.errorName = "JavaScript Exception";
    }
  }

  @Override
  public final String toString() {
    String message = getLocalizedMessage();
    String name = errorName;
    return (message == null)? name: name + ": " + message;
  }

  /**
   * When the first two lines are identical, the first is dropped and the rest shift down one slot:
   * frames ["x","x","y"] give elements "x","y". Each element stores the whole line as its method
   * name, with empty class and file names and line number -1.
   */
  public final StackTraceElement[] buildStackTrace(String[] frames) {
    boolean safariFixup = false;
    StackTraceElement[] stackTrace = null;
    if (frames.length >= 2) {
      // Strip the first frame if it is repeated.
      if (frames[0] != null && frames[1] != null && frames[0].equals(frames[1])) {
        safariFixup = true;
        stackTrace = new StackTraceElement[frames.length - 1];
      }
    }
    if (!safariFixup) {
      stackTrace = new StackTraceElement[frames.length];
    }
    for (int i = 0; i < frames.length; ++i) {
      if (i == 0 && safariFixup) {
        continue;
      }
      stackTrace[(safariFixup ? i - 1 : i)] = (new StackTraceElement("",
          frames[i], "", -1));
    }
    return stackTrace;
  }
}
