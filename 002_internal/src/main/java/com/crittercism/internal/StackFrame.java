package com.crittercism.internal;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value object for one frame. equals and hashCode cover all five fields, dataVersion included.
 */
public final class StackFrame {
  public static StackFrameStep newBuilder() {
    return new StackFrameBuilder();
  }

  /**
   * Null-safe comparison, field by field; two null fields count as equal.
   */
  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof StackFrame)) {
      return false;
    }

    boolean equal = true;

    StackFrame that = (StackFrame) obj;
    if (dataVersion == null) {
      equal = equal && that.dataVersion == null;
    } else {
      equal = equal && dataVersion.equals(that.dataVersion);
    }
    if (className == null) {
      equal = equal && that.className == null;
    } else {
      equal = equal && className.equals(that.className);
    }
    if (methodName == null) {
      equal = equal && that.methodName == null;
    } else {
      equal = equal && methodName.equals(that.methodName);
    }
    if (fileName == null) {
      equal = equal && that.fileName == null;
    } else {
      equal = equal && fileName.equals(that.fileName);
    }
    if (lineNumber == null) {
      equal = equal && that.lineNumber == null;
    } else {
      equal = equal && lineNumber.equals(that.lineNumber);
    }

    return equal;
  }

  /**
   * Uses the same fields as equals so equal frames hash alike.
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 0;
    result =
        prime * result
            + (dataVersion == null ? 0 : dataVersion.hashCode());
    result = prime * result + (className == null ? 0 : className.hashCode());
    result = prime * result + (methodName == null ? 0 : methodName.hashCode());
    result = prime * result + (fileName == null ? 0 : fileName.hashCode());
    result = prime * result + (lineNumber == null ? 0 : lineNumber.hashCode());
    return result;
  }

  @Override
  public final String toString() {
    // A null lineNumber prints as "null"; %d accepts a null argument.
    return String.format(
        "[GenericStackFrame: className=%s, methodName=%s, fileName=%s, lineNumber=%d]",
        className, methodName, fileName, lineNumber);
  }

  /**
   * Null fields are left out, because org.json drops a key when put with a null value. fromJson
   * reads the missing keys back as null.
   */
  public static String toJson(final StackFrame stackFrame) {
    try {
      JSONObject data = new JSONObject();
      data.put("dataVersion", stackFrame.dataVersion);
      data.put("class", stackFrame.className);
      data.put("method", stackFrame.methodName);
      data.put("file", stackFrame.fileName);
      data.put("line", stackFrame.lineNumber);
      return data.toString();
    } catch (final JSONException e) {
      throw sneakyThrow(new IOException(e.getMessage()));
    }
  }

  public static StackFrame fromJson(final String json) {
    try {
      JSONObject data = new JSONObject(json);

      String dataVersion = data.getString("dataVersion");
      // Rejects any version other than "2.0.0" with IOException.
      if (!"2.0.0".equals(dataVersion)) {
        throw sneakyThrow(new IOException(
            "unsupported data version: stack frame " + dataVersion));
      }

      StackFrame stackFrame = new StackFrame();
      // The null default turns keys omitted by toJson back into null fields.
      stackFrame.className = data.optString("class", null);
      stackFrame.methodName = data.optString("method", null);
      stackFrame.fileName = data.optString("file", null);
      // -1 cannot be a real stored line, because the constructor turns negatives into null. It
      // therefore only marks a missing key.
      int lineNumber = data.optInt("line", -1);
      stackFrame.lineNumber = lineNumber == -1 ? null : lineNumber;

      return stackFrame;
    } catch (JSONException e) {
      throw sneakyThrow(new IOException(e.getMessage()));
    }
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      final Throwable throwable) throws T {
    throw (T) throwable;
  }

  private String dataVersion = "2.0.0";

  public String className;

  public String methodName;

  public String fileName;

  public Integer lineNumber;

  /**
   * Negative line numbers become null, such as StackTraceElement's -1 (unknown) or -2 (native
   * method).
   */
  public StackFrame(final String className, final String methodName,
      final String fileName, final Integer lineNumber) {
    this.className = className;
    this.methodName = methodName;
    this.fileName = fileName;

    if (lineNumber == null || lineNumber.intValue() >= 0) {
      this.lineNumber = lineNumber;
    } else {
      this.lineNumber = null;
    }
  }

  private StackFrame() {
  }

  public static final class StackFrameBuilder implements StackFrameStep {
    private StackTraceElement stackTraceElement;

    private StackFrameBuilder() {
    }

    @Override
    public final StackFrameBuilder setStackTraceElement(
        final StackTraceElement stackTraceElement) {
      this.stackTraceElement = stackTraceElement;
      return this;
    }

    /**
     * Throws NullPointerException if no element was set. fileName may be null when the source file
     * is unknown.
     */
    public final StackFrame build() {
      final String className = stackTraceElement.getClassName();
      final String methodName = stackTraceElement.getMethodName();
      final String fileName = stackTraceElement.getFileName();
      final int lineNumber = stackTraceElement.getLineNumber();

      return new StackFrame(className, methodName, fileName,
          Integer.valueOf(lineNumber));
    }
  }

  public interface StackFrameStep {
    StackFrameBuilder setStackTraceElement(
        final StackTraceElement stackTraceElement);
  }
}
