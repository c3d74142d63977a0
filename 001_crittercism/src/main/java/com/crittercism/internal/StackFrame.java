package com.crittercism.internal;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one stack frame. The constructor never stores a negative line number, so a null line means
 * the number was unknown.
 */
public final class StackFrame
{
	public String className;
	public String methodName;
	public String fileName;
	public Integer lineNumber;

	public StackFrame(final String className, final String methodName, final String fileName, final Integer lineNumber)
	{
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
		// Negative line numbers, which StackTraceElement reports when no line is known, are stored
		// as null. A null argument stays null.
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
		StackFrameBuilder setStackTraceElement(final StackTraceElement stackTraceElement);
	}

	public static StackFrameStep newBuilder() {
		return new StackFrameBuilder();
	}

	public static final class StackFrameBuilder implements StackFrameStep {
		public StackTraceElement element;

		public final StackFrameBuilder setElement(StackTraceElement element) {
			this.element = element;
			return this;
		}

		@Override
		public final StackFrameBuilder setStackTraceElement(final StackTraceElement stackTraceElement) {
			return setElement(stackTraceElement);
		}

		/**
		 * setElement must be called first. A null element throws NullPointerException here.
		 */
		public final StackFrame build() {
			final String className = this.element.getClassName();
			final String methodName = this.element.getMethodName();
			final String fileName = this.element.getFileName();
			final Integer lineNumber = this.element.getLineNumber();

			return new StackFrame(className , methodName, fileName, lineNumber);
		}
	}

	private static final String DATA_VERSION = "2.0.0";
	/**
	 * org.json drops a key whose value is null, so null fields are left out of the output and read
	 * back as null by fromJsonObject.
	 */
	public static String toJson(StackFrame source)
	{
		try
		{
			final JSONObject jsonObject = new JSONObject();

			jsonObject.put("dataVersion", DATA_VERSION);

			jsonObject.put("class", source.className);
			jsonObject.put("method", source.methodName);
			jsonObject.put("file", source.fileName);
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
			// Only an exact "2.0.0" is accepted. A missing dataVersion makes getString throw, and
			// that surfaces as IOException.
			if (!DATA_VERSION.equals(dataVersion))
			{
				throw sneakyThrow(new IOException("unsupported data version: stack frame " + dataVersion));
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
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
		throw (T) throwable;
	}

	public static StackFrame fromJsonObject(JSONObject jsonObject) throws JSONException {
		final StackFrame instance = new StackFrame();
		instance.className = jsonObject.optString("class", null);
		instance.methodName = jsonObject.optString("method", null);
		instance.fileName = jsonObject.optString("file", null);
		// An absent line and a stored -1 both become null, in line with the constructor's rule.
		int line = jsonObject.optInt("line", -1);
		instance.lineNumber = (line == -1) ? null : line;
		return instance;
	}

	@Override
	public final boolean equals(final Object that) {
		if (this == that) {
			return true;
		}

		if (that == null) {
			return false;
		}

		if (!(that instanceof StackFrame)) {
			return false;
		}

		final StackFrame other = (StackFrame) that;

		// A null field equals only a null field.
		return ((this.className == null) ? other.className == null : this.className.equals(other.className)) &&
				((this.methodName == null) ? other.methodName == null : this.methodName.equals(other.methodName)) &&
				((this.fileName == null) ? other.fileName == null : this.fileName.equals(other.fileName)) &&
				((this.lineNumber == null) ? other.lineNumber == null : this.lineNumber.equals(other.lineNumber));

	}

	@Override
	public final int hashCode()
	{
		final int prime = 31;

		// Hashes the same four fields as equals, so equal frames get equal hashes.
		int hash = 47594038;

		hash = (hash * prime) + ((this.className == null) ? 0 : this.className.hashCode());
		hash = (hash * prime) + ((this.methodName == null) ? 0 : this.methodName.hashCode());
		hash = (hash * prime) + ((this.fileName == null) ? 0 : this.fileName.hashCode());
		hash = (hash * prime) + ((this.lineNumber == null) ? 0 : this.lineNumber.hashCode());

		return hash;
	}

	@Override
	public final String toString()
	{
		// A null line number prints as "null" under %d.
		return String.format("[GenericStackFrame: className=%s, methodName=%s, fileName=%s, lineNumber=%d]",
				this.className, this.methodName, this.fileName, this.lineNumber);
	}

}
