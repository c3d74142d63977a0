package com.crittercism.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of one thread: name, id, state and its frames.
 */
public final class ThreadInfo {
  /**
   * A null trace becomes an empty list. Null elements stay as null entries so frame positions are
   * kept.
   */
  public ThreadInfo(final String name, final long id, final String state,
      final StackTraceElement[] stackTrace) {
    this.name = name;
    this.id = id;
    this.state = state;

    List<StackFrame> stackFrames = new ArrayList<StackFrame>();
    if (stackTrace != null) {
      for (int i = 0; i < stackTrace.length; i++) {
        final StackTraceElement stackFrame = stackTrace[i];

        if (stackFrame == null) {
          stackFrames.add(null);
        } else {
          stackFrames.add(StackFrame.newBuilder()
              .setStackTraceElement(stackFrame).build());
        }
      }
    }

    this.stackTrace = stackFrames;
  }

  /**
   * Used only by fromJsonObject, which fills the fields directly.
   */
  private ThreadInfo() {
  }

  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof ThreadInfo)) {
      return false;
    }

    boolean equal = true;

    ThreadInfo that = (ThreadInfo) obj;
    if (dataVersion == null) {
      equal = equal && that.dataVersion == null;
    } else {
      equal = equal && dataVersion.equals(that.dataVersion);
    }
    if (name == null) {
      equal = equal && that.name == null;
    } else {
      equal = equal && name.equals(that.name);
    }
    equal = equal && id == that.id;
    if (state == null) {
      equal = equal && that.state == null;
    } else {
      equal = equal && state.equals(that.state);
    }
    if (stackTrace == null) {
      equal = equal && that.stackTrace == null;
    } else {
      // List.equals compares element by element with StackFrame.equals and handles null entries.
      equal = equal && stackTrace.equals(that.stackTrace);
    }

    return equal;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 0;
    result =
        prime * result
            + (dataVersion == null ? 0 : dataVersion.hashCode());
    result = prime * result + (name == null ? 0 : name.hashCode());
    // Folds the high and low 32 bits of the long id into one int.
    result = prime * result + (int) (id ^ (id >>> 32));
    result = prime * result + (state == null ? 0 : state.hashCode());
    result = prime * result + (stackTrace == null ? 0 : stackTrace.hashCode());
    return result;
  }

  @Override
  public final String toString() {
    return String.format(
        "[GenericThreadInfo: name=%s, id=%d, state=%s, stacktrace=%s]", name,
        id, state, stackTrace);
  }

  /**
   * Expects a non-null stackTrace; the public constructor and fromJsonObject always set a list.
   */
  public static String toJson(final ThreadInfo threadInfo) {
    try {
      JSONObject data = new JSONObject();
      data.put("dataVersion", threadInfo.dataVersion);
      data.put("name", threadInfo.name);
      data.put("id", threadInfo.id);
      data.put("state", threadInfo.state);

      JSONArray stackTrace = new JSONArray();
      for (final StackFrame stackFrame : threadInfo.stackTrace) {
        if (stackFrame == null) {
          stackTrace.put(JSONObject.NULL);
        } else {
          // Each frame is stored as a nested JSON string, not as an object; fromJsonObject reads
          // it with getString.
          stackTrace.put(StackFrame.toJson(stackFrame));
        }
      }
      data.put("stacktrace", stackTrace);

      return data.toString();
    } catch (final JSONException e) {
      throw sneakyThrow(new IOException(e.getMessage()));
    }
  }

  public static ThreadInfo fromJson(final String json) {
    try {
      JSONObject data = new JSONObject(json);

      String dataVersion = data.getString("dataVersion");
      if (!"2.0.0".equals(dataVersion)) {
        throw sneakyThrow(new IOException(
            "unsupported data version: client state " + dataVersion));
      }

      return fromJsonObject(data);
    } catch (JSONException e) {
      throw sneakyThrow(new IOException(e.getMessage()));
    }
  }

  private static ThreadInfo fromJsonObject(final JSONObject data)
      throws JSONException {
    ThreadInfo threadInfo = new ThreadInfo();
    threadInfo.name = data.optString("name", null);
    long threadId = data.optLong("id", -1);
    threadInfo.id = threadId == -1 ? null : threadId;
    threadInfo.state = data.optString("state", null);

    JSONArray array = data.optJSONArray("stacktrace");
    final List<StackFrame> stackTrace = new ArrayList<StackFrame>();
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        // A stored JSONObject.NULL reads back as the text "null" and becomes a null entry again.
        final String stackTraceObj = array.getString(i);
        if (JSONObject.NULL.toString().equals(stackTraceObj)) {
          stackTrace.add(null);
        } else {
          // Each frame checks its own dataVersion and throws IOException on a mismatch.
          final StackFrame stackFrame = StackFrame.fromJson(stackTraceObj);
          stackTrace.add(stackFrame);
        }
      }
    }

    threadInfo.stackTrace = stackTrace;

    return threadInfo;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      final Throwable throwable) throws T {
    throw (T) throwable;
  }

  private String dataVersion = "2.0.0";

  public String name;

  public long id;

  public String state;

  public List<StackFrame> stackTrace;

  public static final class ThreadInfoBuilder implements StackTraceStep,
      ThreadStep {
    Thread thread;

    StackTraceElement[] stackTraceElements;

    private ThreadInfoBuilder() {
    }

    @Override
    public final ThreadInfoBuilder setStackTrace(
        final StackTraceElement[] stackTraceElements) {
      this.stackTraceElements = stackTraceElements;
      return this;
    }

    @Override
    public final StackTraceStep setThread(final Thread thread) {
      this.thread = thread;
      return this;
    }
  }

  /**
   * Step order: setThread, then setStackTrace.
   */
  public interface ThreadStep {
    StackTraceStep setThread(final Thread thread);
  }

  public interface StackTraceStep {
    ThreadInfoBuilder setStackTrace(
        final StackTraceElement[] stackTraceElements);
  }
}
