/*
 * Captures a throwable's stack trace, cause and suppressed throwables as a tree, and converts it
 * to and from JSON text tagged with dataVersion "2.0.0". toJson recurses into the cause and each
 * suppressed entry, storing each as a nested JSON string. fromJson reverses this by sending those
 * strings back through itself, so every nested level has its version checked. Null list entries
 * survive the round trip as JSON nulls. build turns a throwable's stack trace into StackFrame
 * entries and pairs it with builtCause and the stored suppressed list.
 */
package com.crittercism.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThrowableInfo {
  public static ThrowableStep newBuilder() {
    return new ThrowableInfoBuilder();
  }

  private ThrowableInfo(final List<StackFrame> stackTrace,
      final ThrowableInfo cause, final List<ThrowableInfo> suppressed) {
    this.stackTrace = stackTrace;
    this.cause = cause;
    this.suppressed = suppressed;
  }

  private ThrowableInfo() {
  }

  public static String toJson(final ThrowableInfo throwable) {
    try {
      JSONObject data = new JSONObject();
      data.put("dataVersion", throwable.dataVersion);

      // A null list omits the key entirely, and fromJsonObject reads a missing key back as null
      // rather than as an empty list.
      if (throwable.stackTrace != null) {
        JSONArray stackTrace = new JSONArray();
        for (final StackFrame stackFrame : throwable.stackTrace) {
          if (stackFrame == null) {
            stackTrace.put(JSONObject.NULL);
          } else {
            stackTrace.put(StackFrame.toJson(stackFrame));
          }
        }
        data.put("stacktrace", stackTrace);
      }

      if (throwable.cause != null) {
        // The cause is stored as the string toJson returns, not as a JSON object. That is why
        // fromJsonObject reads it with optString and parses it again.
        data.put("cause", toJson(throwable.cause));
      }

      if (throwable.suppressed != null) {
        JSONArray suppressed = new JSONArray();
        for (final ThrowableInfo throwableInfo : throwable.suppressed) {
          if (throwableInfo == null) {
            suppressed.put(JSONObject.NULL);
          } else {
            suppressed.put(toJson(throwableInfo));
          }
        }
        data.put("suppressed", suppressed);
      }

      return data.toString();
    } catch (final JSONException e) {
      // The IOException escapes unchecked, even though toJson declares no throws.
      throw sneakyThrow(new IOException(e.getMessage()));
    }
  }

  public static ThrowableInfo fromJson(final String json) {
    try {
      JSONObject data = new JSONObject(json);

      String dataVersion = data.getString("dataVersion");
      // This check covers the top level, and also each nested cause and suppressed entry, because
      // those go back through fromJson.
      if (!"2.0.0".equals(dataVersion)) {
        throw sneakyThrow(new IOException(
            "unsupported data version: client state " + dataVersion));
      }

      return fromJsonObject(data);
    } catch (JSONException e) {
      throw sneakyThrow(new IOException(e.getMessage()));
    }
  }

  private static ThrowableInfo fromJsonObject(final JSONObject data)
      throws JSONException {
    ThrowableInfo throwableInfo = new ThrowableInfo();

    JSONArray stackTraceArray = data.optJSONArray("stacktrace");
    if (stackTraceArray != null) {
      final List<StackFrame> stackTrace = new ArrayList<StackFrame>();
      for (int i = 0; i < stackTraceArray.length(); i++) {
        final String frameJson = stackTraceArray.getString(i);
        // An entry whose string form equals that of JSONObject.NULL becomes a null frame, matching
        // the NULL that toJson writes for a null frame.
        if (JSONObject.NULL.toString().equals(frameJson)) {
          stackTrace.add(null);
        } else {
          stackTrace.add(StackFrame.fromJson(frameJson));
        }
      }

      throwableInfo.stackTrace = stackTrace;
    } else {
      throwableInfo.stackTrace = null;
    }

    // With a null fallback, this yields null when the key is absent, which is how toJson leaves a
    // throwable without a cause.
    final String cause = data.optString("cause", null);
    if (cause != null) {
      throwableInfo.cause = fromJson(cause);
    } else {
      throwableInfo.cause = null;
    }

    JSONArray suppressedArray = data.optJSONArray("suppressed");
    if (suppressedArray != null) {
      final List<ThrowableInfo> suppressed = new ArrayList<ThrowableInfo>();
      for (int i = 0; i < suppressedArray.length(); i++) {
        final String suppressedJson = suppressedArray.getString(i);
        if (JSONObject.NULL.toString().equals(suppressedJson)) {
          suppressed.add(null);
        } else {
          suppressed.add(fromJson(suppressedJson));
        }
      }

      throwableInfo.suppressed = suppressed;
    } else {
      throwableInfo.suppressed = null;
    }

    return throwableInfo;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      final Throwable throwable) throws T {
    throw (T) throwable;
  }

  private String dataVersion = "2.0.0";

  public List<StackFrame> stackTrace;

  public ThrowableInfo cause;

  public List<ThrowableInfo> suppressed;

  public static final class ThrowableInfoBuilder implements ThrowableStep {
    private Throwable throwable;

    public ThrowableInfo builtCause;

    private List<ThrowableInfo> suppressedThrowables;

    private ThrowableInfoBuilder() {
    }

    @Override
    public final ThrowableInfoBuilder setThrowable(final Throwable throwable) {
      this.throwable = throwable;
      return this;
    }

    public final ThrowableInfo build() {
      List<StackFrame> frames = null;
      // setThrowable must have been called first; build reads the throwable without a null check.
      final StackTraceElement[] stackTraceElements = throwable.getStackTrace();
      if (stackTraceElements != null) {
        frames = new ArrayList<StackFrame>();
        // Frames keep the stack trace's order, top of the stack first, with one StackFrame per
        // element.
        for (int i = 0; i < stackTraceElements.length; ++i) {
          StackFrame stackFrame =
              StackFrame.newBuilder()
                  .setStackTraceElement(stackTraceElements[i]).build();
          frames.add(stackFrame);
        }
      }

      // builtCause is whatever a caller assigned to the public field before build; it is not
      // derived from throwable.getCause().
      return new ThrowableInfo(frames, builtCause,
          suppressedThrowables);
    }
  }

  public interface ThrowableStep {
    ThrowableInfoBuilder setThrowable(final Throwable throwable);
  }
}
