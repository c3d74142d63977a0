/*
 * Models a crash or handled-exception record and how it is built, stored and restored. Builder
 * turns a Throwable, device info and settings into a report with a root-cause name, message,
 * printed and structured traces, a suspect frame index and optional thread dumps. Parser reads the
 * 2.0.0, 2.1.0 and 2.1.1 stored JSON forms, each newer reader building on the 2.0.0 one, and
 * writes reports back out. Three static factories hand out repositories of these reports, in
 * memory for tests or file-backed otherwise.
 */
package com.crittercism.internal;

import android.content.Context;

import com.crittercism.app.AppSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A crash report.
 *
 */
public final class CrashReport extends SessionRecord {

    /**
     * Each instance gets a fresh sequence id and a random UUID. The arguments land in the
     * inherited fields: name to errorName, reason to errorReason, suspect to suspectLine, tenant
     * flag to tenantOnly.
     */
    public CrashReport(long timestampMillis,
    						  ClientState clientState,
    						  String name,
    						  String reason,
    						  String stacktraceStr,
    						  StackTraceReport exception,
    						  Integer suspect,
    						  Long erredThread,
    						  List<ThreadInfo> backgroundThreads,
    						  boolean tenant) {

    	this.name = IdGenerator.INSTANCE.nextId();
    	this.uuid = UUID.randomUUID();
    	this.timestamp = timestampMillis;
    	this.clientState = clientState;
    	this.errorName = name;
    	this.errorReason = reason;
    	this.stacktraceStr = stacktraceStr;
    	this.throwable = exception;
    	this.suspectLine = suspect;
    	this.errorThreadId = erredThread;
    	this.threads = backgroundThreads;
    	this.tenantOnly = tenant;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Used by Parser, which then overwrites name with the stored sequence number, so the id drawn
     * here is replaced.
     */
    public CrashReport() {
        name = IdGenerator.INSTANCE.nextId();
    }

	public static final class Parser extends CrashEventCodec<CrashReport> {

		@Override
		public final CrashReport parseV200Event(JSONObject data) throws JSONException, IOException {
			final CrashReport event = new CrashReport();
			event.name = data.getString("sequenceNumber");
			event.uuid = UUID.fromString(data.getString("eventId"));
			event.timestamp = data.getLong("timestampMillis");
			event.rate = (float) data.getDouble("rate");
			event.clientState = ClientState.parse(data.getString("clientState"));
			event.errorName = data.getString("name");
			event.errorReason = data.getString("reason");
			event.suspectLine = data.getInt("suspect");
			// errorThreadId is restored from the "erredThread" key.
			event.errorThreadId = data.getLong("erredThread");
			// The base fields are read here; populateV201Fields reads the rest, and its result is
			// what is returned.
			return populateV201Fields(data, event);
		}

		@Override
		public final CrashReport parseV211Event(JSONObject data) throws JSONException, IOException {
			// Builds on the 2.0.0 reader; stacktraceStr falls back to null when absent, but a
			// missing tenant key throws JSONException.
			final CrashReport event = parseV200Event(data);
			event.stacktraceStr = data.optString("stacktraceStr", null);
			event.tenantOnly = data.getBoolean("tenant");
			return event;
		}

		@Override
		public final CrashReport parseV210Event(JSONObject data) throws JSONException, IOException {
			// The 2.1.0 form has no tenant flag, so tenantOnly keeps its default.
			final CrashReport event = parseV200Event(data);
			event.stacktraceStr = data.optString("stacktraceStr", null);
			return event;
		}

		@Override
		public final void write(Identifiable event, OutputStream out) throws IOException {
			final CrashReport report = (CrashReport) event;
			final JSONObject data;
			try {
				data = new JSONObject();
				// Only suspect is put here; writeEventFields writes the remaining fields and the
				// output to out.
				data.put("suspect", report.suspectLine);
				writeEventFields(report, out, data);
			} catch (JSONException ex) {
				// Wrapped so callers handle a single exception type; only the message is carried
				// over.
				throw new IOException(ex.getMessage());
			}
		}
	}

    /**
     * Use the Builder to create a {@link CrashReport}
     */
    public static final class Builder extends BaseEvent<CrashReport> {

		public final Builder withDeviceInfo(final DeviceInfo deviceInfo) {
			this.deviceInfo = deviceInfo;
			return this;
		}

		public final Builder withSettings(final AppSettings settings) {
			this.settings = settings;
			return this;
		}

		public final Builder withThrowable(final Throwable throwable) {
			this.throwable = throwable;
			return this;
		}

		/**
		 * Fills the erred-thread slot, which its callers in the start feed with the session start time.
		 */
		public final Builder withErredThread(final long erredThread) {
			this.sessionStartMillis = erredThread;
			return this;
		}

		public final Builder withThreads(final Map<Thread, StackTraceElement[]> threads) {
			this.threadStackTraces = threads;
			return this;
		}

		public final Builder withTimestamp(final long timestampMillis) {
			this.timestampMillis = timestampMillis;
			return this;
		}

		@Override
		public final CrashReport createEvent() {
            // The client state, including a battery reading, is captured at creation time from the
            // device info and settings set on the builder.
            final ClientState.Builder stateBuilder = new ClientState.Builder();
            stateBuilder.deviceInfo = this.deviceInfo;
            stateBuilder.settings = this.settings;
            final ClientState clientState = stateBuilder.buildWithBattery();
    		return build(clientState);
    	}

    	public final CrashReport build(ClientState clientState) {
    		// The default timestamp is written back into the builder, so a second build from the
    		// same builder reuses it.
    		if (this.timestampMillis == null) {
				this.timestampMillis = IsoClock.INSTANCE.currentMillis();
			}
    		// throwable must have been set, since a null fails at getMessage. A null message
    		// becomes an empty reason.
    		final Throwable throwable = this.throwable;
			final String name = ThrowableUtils.getRootCauseName(throwable);
			String reason = throwable.getMessage();
			if (null == reason) {
				reason = "";
			}

			final StackTraceElement[] stackTrace = throwable.getStackTrace();
			// 1-based index of the first frame whose class is not loaded by the system class loader, or -1
			int i = 0;
			int suspectLine = -1;
			// Frames whose class cannot be loaded are skipped. A class counts as system when its
			// loader is the system class loader or one of its parents. Example: frames [system
			// class, unloadable class, app class] give suspectLine 3; if every frame is system or
			// unloadable it stays -1.
			for (; i < stackTrace.length; i++) {
				final StackTraceElement e = stackTrace[i];
				final String className = e.getClassName();
				final Class<?> cls;
				try {
					cls = Class.forName(className);
				} catch (ClassNotFoundException ignore) {
					continue;
				}
				boolean found = false;
				ClassLoader cl = ClassLoader.getSystemClassLoader();
				while (cl != null) {
					if (cls.getClassLoader() == cl) {
						found = true;
						break;
					}
					cl = cl.getParent();
		        }

				// suspectLine is still -1 whenever this test runs, so the !found part decides.
				if (!found || suspectLine >= 0) {
					suspectLine = i + 1;
					break;
				}
			}

			final String stacktraceStr;
			{
				// The printed trace, with its causes, is kept as text next to the structured
				// report.
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				throwable.printStackTrace(printWriter);
				stacktraceStr = result.toString();
			}

			final StackTraceReport exception = ThrowableUtils.toStackTraceReport(throwable);

			final List<ThreadInfo> backgroundThreads;
			// Without thread dumps the report carries null, not an empty list.
			if (null == this.threadStackTraces) {
				backgroundThreads = null;
			} else {
				backgroundThreads = toThreadInfoList(this.threadStackTraces);
			}

			// sessionStartMillis is passed in the erred-thread position, and tenant comes from the
			// inherited builder state.
			return new CrashReport(
					this.timestampMillis,
					clientState,
					name,
					reason,
					stacktraceStr,
					exception,
					Integer.valueOf(suspectLine),
					this.sessionStartMillis,
					backgroundThreads,
					this.tenant
					);
		}
    }

    /**
     * Tests get an in-memory store with capacity 1; otherwise a file store named generic_crashes
     * with a limit of 5 reads and writes reports through Parser.
     */
    public static Repository<CrashReport> crashesQueue(Context context, boolean test) {
        final Repository<CrashReport> repository;
        if (test) {
            final int capacity = 1;
            repository = new InMemoryEventStore<>(capacity);
        } else {
            final String storeName = "generic_crashes";
            final Parser parser = new Parser();
            final int max = 5;
            repository = new FileEventStore<>(context, storeName, parser, max);
        }
        return repository;
    }

    /**
     * Same setup as crashesQueue under the generic_exceptions name, so handled exceptions are
     * stored apart from crashes.
     */
    public static Repository<CrashReport> exceptionsQueue(Context context, boolean test) {
        final Repository<CrashReport> repository;
        if (test) {
            final int capacity = 1;
            repository = new InMemoryEventStore<>(capacity);
        } else {
            final String storeName = "generic_exceptions";
            final Parser parser = new Parser();
            final int max = 5;
            repository = new FileEventStore<>(context, storeName, parser, max);
        }
        return repository;
    }

    /**
     * Same setup again under the tenant_crashes name.
     */
    public static Repository<CrashReport> tenantCrashesQueue(Context context, boolean test) {
        final Repository<CrashReport> repository;
        if (test) {
            final int capacity = 1;
            repository = new InMemoryEventStore<>(capacity);
        } else {
            final String storeName = "tenant_crashes";
            final Parser parser = new Parser();
            final int max = 5;
            repository = new FileEventStore<>(context, storeName, parser, max);
        }
        return repository;
    }
}
