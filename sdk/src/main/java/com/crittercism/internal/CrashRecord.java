/*
 * Holds a crash until it is uploaded, as a Record whose name is its sequence number. Records are
 * made through newBuilder, whose step interfaces require a session, app settings, a throwable and
 * the erred thread id in that order before build can be called. build takes the crash name,
 * reason, suspect and throwable details from the throwable and adds a thread list when a stack map
 * was set. DataSerializer writes a record as one UTF-8 JSON object and reads it back through
 * fromJson, accepting only data version "2.0.0".
 */
package com.crittercism.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.crittercism.app.AppSettings;

/**
 * A crash kept on disk until it is sent: the throwable, the erred thread and, optionally, every
 * thread's stack.
 */
@SuppressWarnings("unchecked")
public final class CrashRecord implements Record {
    /**
     * Writes events as JSON and reads them back from files.
     */
    public final static class DataSerializer implements Repository.EventSerializer {
        /**
         * write and fromJson both look up the JSON names through these fields, so changing one
         * changes both the key written and the key expected when reading.
         */
        public static String dataVersionKey = "dataVersion";
        public static String sequenceNumberKey = "sequenceNumber";
        public static String eventIdKey = "eventId";
        public static String timestampMillisKey = "timestampMillis";
        public static String rateKey = "rate";
        public static String clientStateKey = "clientState";
        public static String nameKey = "name";
        public static String reasonKey = "reason";
        public static String throwableKey = "throwable";
        public static String suspectKey = "suspect";
        public static String erredThreadKey = "erredThread";
        public static String threadsKey = "threads";

        private DataSerializer() {}

        @Override
        public final void write(final Identifiable record, final OutputStream outputStream) throws IOException {
            // Only CrashRecord records are accepted here; any other Record type throws
            // ClassCastException from this cast.
            final CrashRecord event = (CrashRecord) record;
            try {
                final JSONObject jsonObject = new JSONObject();
                // The field starts as "2.0.0" and readFile rejects any other value, so the two
                // must change together or stored crashes stop being readable.
                jsonObject.put(dataVersionKey, event.dataVersion);
                jsonObject.put(sequenceNumberKey, event.sequenceNumber);
                jsonObject.put(eventIdKey, event.eventId.toString());
                jsonObject.put(timestampMillisKey, event.timestampMillis);
                jsonObject.put(rateKey, event.rate);
                // ClientState, ThrowableInfo and ThreadInfo each handle their own JSON, and
                // fromJson reads each of them back through getString and the matching parse or
                // fromJson method.
                jsonObject.put(clientStateKey, ClientState.toJson(event.clientState));
                jsonObject.put(nameKey, event.name);
                jsonObject.put(reasonKey, event.reason);
                // On the builder path, suspect comes from an int and erredThread from the required
                // withErredThread step. fromJson reads both with getInt and getLong, so a file
                // without either key fails to load.
                jsonObject.put(suspectKey, event.suspect);
                jsonObject.put(erredThreadKey, event.erredThread);
                jsonObject.put(throwableKey, ThrowableInfo.toJson(event.throwable));
                // include "threads" only if they are present
                if (event.threads != null) {
                    final JSONArray threadArray = new JSONArray();
                    for (final ThreadInfo thread : event.threads)
                        threadArray.put(ThreadInfo.toJson(thread));
                    jsonObject.put(threadsKey, threadArray);
                }
                // The whole object is converted to a string first, so a JSONException thrown while
                // building it leaves the stream untouched.
                outputStream.write(jsonObject.toString().getBytes("UTF8"));
            } catch (final JSONException e) {
                // Callers see only IOException, which keeps the JSON error's message but not its
                // cause.
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public final Record read(final File file) throws IOException {
            return readFile(file);
        }

        private static CrashRecord readFile(final File file) throws IOException {
            try {
                final JSONObject jsonObject = new JSONObject(FileUtils.readFileText(file));
                final String dataVersion = jsonObject.getString(dataVersionKey);
                // A file without a dataVersion key throws JSONException from getString, and the
                // catch below turns it into an IOException as well.
                if (!"2.0.0".equals(dataVersion))
                    throw new IOException("unsupported data version: generic app error " + dataVersion);
                return fromJson(jsonObject);
            } catch (final JSONException e) {
                throw new IOException(e.getMessage());
            }
        }

        private static CrashRecord fromJson(final JSONObject jsonObject) throws JSONException, IOException {
            // The no-argument constructor draws a fresh sequence number from IdGenerator, which
            // the next line replaces, so each read uses up one id.
            final CrashRecord event = new CrashRecord();
            // Restoring the stored sequence number keeps getName the same across a write and
            // read.
            event.sequenceNumber = jsonObject.getString(sequenceNumberKey);
            event.eventId = UUID.fromString(jsonObject.getString(eventIdKey));
            event.timestampMillis = jsonObject.getLong(timestampMillisKey);
            // rate is stored as a double once it is put into JSON, so it is narrowed back to float
            // here.
            event.rate = (float) jsonObject.getDouble(rateKey);
            event.clientState = ClientState.parse(jsonObject.getString(clientStateKey));
            event.name = jsonObject.getString(nameKey);
            event.reason = jsonObject.getString(reasonKey);
            event.suspect = jsonObject.getInt(suspectKey);
            event.erredThread = jsonObject.getLong(erredThreadKey);
            event.throwable = ThrowableInfo.fromJson(jsonObject.getString(throwableKey));
            // "threads" might not be present
            if (!jsonObject.isNull(threadsKey)) {
                final List<ThreadInfo> list = new ArrayList<ThreadInfo>();
                final JSONArray threadArray = jsonObject.getJSONArray(threadsKey);
                for (int i = 0; i < threadArray.length(); i++)
                    list.add(ThreadInfo.fromJson(threadArray.getString(i)));
                event.threads = list;
            } else {
                event.threads = null;
            }
            return event;
        }
    }

    /**
     * The return type is the first step interface, so Builder's later methods are reachable only
     * after withSession, withAppState, withThrowable and withErredThread have been called.
     */
    public static SessionStep newBuilder() {
        return new Builder();
    }

    public interface SessionStep {
        public AppStateStep withSession(DeviceInfo session);
    }

    public interface AppStateStep {
        public ThrowableStep withAppState(AppSettings appState);
    }

    public interface ThrowableStep {
        ErredThreadStep withThrowable(Throwable throwable);
    }

    public interface ErredThreadStep {
        Builder withErredThread(long erredThread);
    }

    public static final class Builder implements ThrowableStep, AppStateStep, SessionStep, ErredThreadStep {
        private DeviceInfo session;
        private AppSettings appState;
        private Throwable throwable;
        private Long timestampMillis;
        private Long erredThread = null;
        /**
         * Set directly after the steps when all thread stacks are to be kept; left null, the
         * record carries no thread list.
         */
        public Map<Thread, StackTraceElement[]> threads = null;

        private Builder() {}

        /**
         * Each map entry becomes a ThreadInfo with the thread's name, id, state name and stack, in
         * the map's iteration order.
         */
        private static List<ThreadInfo> toThreadList(final Map<Thread, StackTraceElement[]> threadStackMap) {
            final List<ThreadInfo> threadList = new ArrayList<ThreadInfo>();
            for (final Map.Entry<Thread, StackTraceElement[]> entry : threadStackMap.entrySet()) {
                final ThreadInfo.ThreadInfoBuilder builder = new ThreadInfo.ThreadInfoBuilder();
                builder.setThread(entry.getKey());
                builder.setStackTrace(entry.getValue());
                final ThreadInfo threadInfo = new ThreadInfo(
                        builder.thread.getName(),
                        builder.thread.getId(),
                        builder.thread.getState().name(),
                        builder.stackTraceElements);
                threadList.add(threadInfo);
            }
            return threadList;
        }

        public final CrashRecord build() {
            final ClientState clientState = new ClientState.Builder().withDeviceInfo(session).withConfig(appState).build();
            // Without withTimestamp the crash time is taken from IsoClock when build runs; after
            // withTimestamp(1000L) the record's timestampMillis is 1000.
            if (timestampMillis == null)
                timestampMillis = IsoClock.INSTANCE.currentMillis();
            final String name = ThrowableUtils.getRootCauseName(throwable);
            final String reason = ThrowableUtils.getReason(throwable);
            final int suspect = ThrowableUtils.getSuspect(throwable);
            final ThrowableInfo throwableInfo = ThrowableUtils.getThrowableInfo(throwable);
            List<ThreadInfo> threadList = null;
            // The list is built during build, so later changes to the map do not change this
            // record.
            if (threads != null) threadList = toThreadList(threads);
            return new CrashRecord(timestampMillis, clientState, name, reason, throwableInfo, suspect, erredThread, threadList);
        }

        @Override
        public final AppStateStep withSession(final DeviceInfo session) {
            this.session = session;
            return this;
        }

        @Override
        public final ThrowableStep withAppState(final AppSettings appState) {
            this.appState = appState;
            return this;
        }

        @Override
        public final ErredThreadStep withThrowable(final Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

        @Override
        public final Builder withErredThread(final long erredThread) {
            this.erredThread = erredThread;
            return this;
        }

        public final Builder withTimestamp(final long timestampMillis) {
            this.timestampMillis = timestampMillis;
            return this;
        }
    }

    String dataVersion = "2.0.0";
    /**
     * Both constructors take a new value from IdGenerator, and getName returns it.
     */
    String sequenceNumber;
    public UUID eventId;
    public long timestampMillis;
    public float rate = 1.0f;
    public ClientState clientState;
    public String name;
    public String reason;
    public ThrowableInfo throwable;
    public Integer suspect;
    public Long erredThread;
    public List<ThreadInfo> threads;

    private CrashRecord() {
        sequenceNumber = IdGenerator.instance.nextId();
    }

    private CrashRecord(final long timestampMillis, final ClientState clientState, final String name, final String reason,
            final ThrowableInfo throwable, final Integer suspect, final Long erredThread, final List<ThreadInfo> threads) {
        sequenceNumber = IdGenerator.instance.nextId();
        // Each built record gets a random event id, while fromJson restores the id that was
        // stored.
        eventId = UUID.randomUUID();
        this.timestampMillis = timestampMillis;
        this.clientState = clientState;
        this.name = name;
        this.reason = reason;
        this.throwable = throwable;
        this.suspect = suspect;
        this.erredThread = erredThread;
        this.threads = threads;
    }

    @Override
    public final String getName() {
        return sequenceNumber;
    }

    @Override
    public final Object toJson() {
        // Serialization goes only through DataSerializer; calling this always throws.
        throw new UnsupportedOperationException("remove toJSON");
    }
}
