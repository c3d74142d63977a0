/*
 * Captures one Java stack frame (class, method, file, line) and moves it to and from a versioned
 * JSON string. Frames come either from the constructor or from the builder, which reads a
 * StackTraceElement. toJson writes a dataVersion of "2.0.0". fromJson checks that version before
 * handing the object to fromJsonObject.
 */
package com.crittercism.internal;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one stack frame. The constructor never stores a negative line number, so a null line means
 * the number was unknown.
 * Value object for one frame. equals and hashCode cover all five fields, dataVersion included.
 */
public final class StackFrame
{
	public String className;
	public String methodName;
	public String fileName;
	public Integer lineNumber;

	/**
	 * Matches DATA_VERSION, so frames built here and frames read back from JSON compare equal.
	 */
	private String dataVersion = "2.0.0";

	public StackFrame(final String className, final String methodName,
			final String fileName, final Integer lineNumber) {
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
		// StackTraceElement reports a negative number when the line is unknown or the method is
		// native (-1 or -2), and both become null.
		if (lineNumber == null || lineNumber >= 0) {
			this.lineNumber = lineNumber;
		} else {
			this.lineNumber = null;
		}
	}

	public StackFrame()
	{

	}

	public interface StackFrameBuilderBase {

	}

	public interface StackFrameStep extends StackFrameBuilderBase {
		StackFrameBuilder setStackTraceElement(
				final StackTraceElement stackTraceElement);
	}

	/**
	 * Returns the step interface so the only call offered is setStackTraceElement; code holding
	 * the concrete builder, as ThreadInfo does by casting, may use setElement instead.
	 */
	public static StackFrameStep newBuilder() {
		return new StackFrameBuilder();
	}

	public static final class StackFrameBuilder implements StackFrameStep {
		private StackTraceElement stackTraceElement;

		private StackFrameBuilder() {
		}

		public final StackFrameBuilder setElement(StackTraceElement element) {
			return setStackTraceElement(element);
		}

		@Override
		public final StackFrameBuilder setStackTraceElement(
				final StackTraceElement stackTraceElement) {
			this.stackTraceElement = stackTraceElement;
			return this;
		}

		/**
		 * Needs an element set first, otherwise stackTraceElement is null and this throws
		 * NullPointerException.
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

	private static final String DATA_VERSION = "2.0.0";
	public static String toJson(StackFrame source)
	{
		try
		{
			final JSONObject jsonObject = new JSONObject();

			jsonObject.put("dataVersion", DATA_VERSION);

			jsonObject.put("class", source.className);
			jsonObject.put("method", source.methodName);
			jsonObject.put("file", source.fileName);
			// A null line removes the key, since org.json's put drops the mapping for a null
			// value; fromJsonObject then reads the missing line as -1 and turns it back into null.
			jsonObject.put("line", source.lineNumber);

			return jsonObject.toString();
		}
		catch (final JSONException e)
		{
			throw sneakyThrow(new IOException(e.getMessage()));
		}
	}

	public static StackFrame fromJson(String jsonString)
	{
		try
		{
			final JSONObject jsonObject = new JSONObject(jsonString);
			final String dataVersion = jsonObject.getString("dataVersion");
			if (!DATA_VERSION.equals(dataVersion))
			{
				throw sneakyThrow(new IOException(
						"unsupported data version: stack frame " + dataVersion));
			}
			return fromJsonObject(jsonObject);
		}
		catch (final JSONException e)
		{
			throw sneakyThrow(new IOException(e.getMessage()));
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			final Throwable throwable) throws T {
		// At each call site T is inferred as RuntimeException and the cast is erased, so the
		// checked IOException escapes unchanged; the RuntimeException return type lets callers
		// write throw sneakyThrow(...) so the compiler sees the path end.
		throw (T) throwable;
	}

	/**
	 * Reads fields without checking dataVersion; a missing class, method or file stays null.
	 */
	public static StackFrame fromJsonObject(JSONObject jsonObject) throws JSONException {
		final StackFrame instance = new StackFrame();
		instance.className = jsonObject.optString("class", null);
		instance.methodName = jsonObject.optString("method", null);
		instance.fileName = jsonObject.optString("file", null);
		int line = jsonObject.optInt("line", -1);
		instance.lineNumber = (line == -1) ? null : line;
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

	@Override
	public final int hashCode() {
		// Folds the same five fields as equals with multiplier 31, each null counting as 0.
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
		// %d accepts a null Integer and prints null, so frames without a line still format.
		return String.format(
				"[GenericStackFrame: className=%s, methodName=%s, fileName=%s, lineNumber=%d]",
				className, methodName, fileName, lineNumber);
	}

}
