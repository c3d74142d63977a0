/*
 * Snapshot of one thread: its name, id, state and stack. The stack is kept both as StackFrame
 * objects and as each element's toString text. The builder takes a Thread and a stack array and
 * feeds them to the constructor. toJson writes version "2.1.0" with each frame as a nested JSON
 * string. fromJson accepts "2.0.0" or "2.1.0", rebuilds frames through fromJsonObject and then
 * fills the text list.
 */
package com.crittercism.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThreadInfo {

	public String name;

	public long id;

	public String state;

	/**
	 * May hold null entries where the source array had nulls, so its indices follow the input
	 * array, not stacktraceList.
	 */
	public List<StackFrame> stackTrace;

	/**
	 * One line per non-null element, in StackTraceElement.toString form; equals and hashCode
	 * ignore it.
	 */
	public List<String> stacktraceList;

	public ThreadInfo(String name, long id, String state, StackTraceElement[] stackTraceElements) {
		this.name = name;
		this.id = id;
		this.state = state;

		ArrayList<StackFrame> stacktrace = new ArrayList<StackFrame>();
		ArrayList<String> stacktraceList = new ArrayList();
		// Example: elements [a, null, b] give stackTrace [frameA, null, frameB] and stacktraceList
		// [a, b]; a null array gives two empty lists.
		if (stackTraceElements != null) {
			for (int i = 0; i < stackTraceElements.length; i++) {
				final StackTraceElement element = stackTraceElements[i];
				if (element == null) {
					stacktrace.add(null);
				} else {
					// newBuilder returns only the step interface, so the cast is needed to reach
					// setElement.
					stacktrace.add(
							((StackFrame.StackFrameBuilder) StackFrame.newBuilder())
							.setElement(element)
							.build()
					);
					stacktraceList.add(element.toString());
				}
			}
		}

		this.stackTrace = stacktrace;
		this.stacktraceList = stacktraceList;
	}

	public ThreadInfo() {

	}

	public static ThreadInfoBuilder builder() {
		return new ThreadInfoBuilder();
	}

	/**
	 * Step order: setThread, then setStackTrace.
	 * withThread/withStackTrace/build for direct use.
	 */
	public interface ThreadStep {
		StackTraceStep setThread(final Thread thread);
	}

	public interface StackTraceStep {
		ThreadInfoBuilder setStackTrace(
				final StackTraceElement[] stackTraceElements);
	}

	public static final class ThreadInfoBuilder implements StackTraceStep,
			ThreadStep {
		Thread thread;

		StackTraceElement[] stackTraceElements;

		ThreadInfoBuilder() {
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

		public final ThreadInfoBuilder withThread(final Thread thread) {
			this.thread = thread;
			return this;
		}

		public final ThreadInfoBuilder withStackTrace(final StackTraceElement[] stackTraceElements) {
			return setStackTrace(stackTraceElements);
		}

		/**
		 * Needs a thread, else NullPointerException; a missing stack array is fine and yields
		 * empty lists. The state is the Thread.State constant name, e.g. RUNNABLE.
		 */
		public final ThreadInfo build() {
			return new ThreadInfo(thread.getName(), thread.getId(), thread.getState().name(), stackTraceElements);
		}
	}

	private static final String DATA_VERSION = "2.1.0";

	/**
	 * Same value as DATA_VERSION, so instances from the constructor and from JSON agree in equals.
	 */
	private String dataVersion = DATA_VERSION;

	public static String toJson(final ThreadInfo source) throws IOException {
		try {
			final JSONObject jsonObject = new JSONObject();

			jsonObject.put("dataVersion", ThreadInfo.DATA_VERSION);

			jsonObject.put("name", source.name);
			jsonObject.put("id", source.id);
			jsonObject.put("state", source.state);

			final JSONArray stacktrace = new JSONArray();
			for (StackFrame sf : source.stackTrace) {
				if (sf == null) {
					// JSONObject.NULL keeps the slot, so frame positions survive the round trip.
					stacktrace.put(JSONObject.NULL);
				} else {
					// Each frame is stored as a JSON string inside the array rather than as an
					// object, which is why fromJsonObject reads entries with getString and parses
					// them again.
					stacktrace.put(StackFrame.toJson(sf));
				}
			}
			jsonObject.put("stacktrace", stacktrace);

			final JSONArray stacktraceList = new JSONArray();
			for (String element : source.stacktraceList) {
				stacktraceList.put(element);
			}
			jsonObject.put("stacktraceList", stacktraceList);

			return jsonObject.toString();
		} catch (final JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Reads "2.0.0" (frames only) and "2.1.0" (frames and stacktraceList); other versions throw
	 * IOException, undeclared.
	 */
	public static ThreadInfo fromJson(final String json) {
		try {
			JSONObject data = new JSONObject(json);

			String dataVersion = data.getString("dataVersion");
			if (!"2.0.0".equals(dataVersion) && !DATA_VERSION.equals(dataVersion)) {
				throw sneakyThrow(new IOException(
						"unsupported data version: thread info " + dataVersion));
			}

			final ThreadInfo instance = fromJsonObject(data);
			final JSONArray stacktraceList = data.optJSONArray("stacktraceList");
			// Data of version 2.0.0 has no stacktraceList, so the list stays empty; the loop
			// condition also covers a present but empty array.
			for (int i = 0; stacktraceList != null && i < stacktraceList.length(); i++) {
				instance.stacktraceList.add(stacktraceList.getString(i));
			}
			return instance;
		} catch (JSONException e) {
			throw sneakyThrow(new IOException(e.getMessage()));
		} catch (final IOException e) {
			throw sneakyThrow(e);
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			final Throwable throwable) throws T {
		// Relies on T being inferred as RuntimeException and on the erased cast, as in StackFrame.
		throw (T) throwable;
	}

	public static ThreadInfo fromJsonObject(final JSONObject jsonObject) throws JSONException, IOException {
		final ThreadInfo instance = new ThreadInfo();
		instance.name = jsonObject.optString("name", null);
		// -1 when no id is stored
		instance.id = jsonObject.optLong("id", -1);
		instance.state = jsonObject.optString("state", null);

		final JSONArray jStackFrames = jsonObject.optJSONArray("stacktrace");
		final ArrayList<StackFrame> stackFrames = new ArrayList<StackFrame>();

		if (jStackFrames != null) {
			for (int i = 0; i < jStackFrames.length(); i++) {
				// getString turns a stored JSONObject.NULL into the text "null", which is how null
				// frames are recognised.
				final String sf = jStackFrames.getString(i);
				if (JSONObject.NULL.toString().equals(sf)) {
					stackFrames.add(null);
				} else {
					stackFrames.add(StackFrame.fromJson(sf));
				}
			}
		}

		instance.stackTrace = stackFrames;
		// Left empty here; fromJson fills it from the JSON, so a caller of this method alone gets
		// no text lines.
		instance.stacktraceList = new ArrayList();
		return instance;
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
		// Folds the 64-bit id into an int by XORing its high and low halves, the same as
		// Long.hashCode.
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


}
