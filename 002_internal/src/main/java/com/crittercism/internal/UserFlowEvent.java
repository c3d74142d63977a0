package com.crittercism.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded userflow that a FileRecordStore persists through UserFlowEventSerializer, not through
 * toJson.
 */
public final class UserFlowEvent implements Record {

    /**
     * Userflow type constants; serialized as their index in {@link #values()}.
     */
    public static final class TypeKind {
        public static final int TYPE_1 = 1;
        public static final int TYPE_2 = 2;
        public static final int TYPE_3 = 3;
        public static final int TYPE_4 = 4;
        public static final int TYPE_5 = 5;

        /**
         * Position in this array is the stored form. TYPE_1 is written as 0 and read back as
         * values()[0].
         */
        private static final int[] allValues = {TYPE_1, TYPE_2, TYPE_3, TYPE_4, TYPE_5};

        /**
         * Returns a copy so callers cannot reorder the table that decoding indexes into.
         */
        public static int[] values() {
            return allValues.clone();
        }
    }

    /**
     * Userflow state constants; serialized as their index in {@link #values()}.
     */
    public static final class StateKind {
        public static final int STATE_1 = 1;
        public static final int STATE_2 = 2;
        public static final int STATE_3 = 3;
        public static final int STATE_4 = 4;
        public static final int STATE_5 = 5;
        public static final int STATE_6 = 6;
        public static final int STATE_7 = 7;
        public static final int STATE_8 = 8;
        public static final int STATE_9 = 9;

        /**
         * Uses the same index scheme as TypeKind, so STATE_5 is stored as 4.
         */
        private static final int[] allValues = {STATE_1, STATE_2, STATE_3, STATE_4, STATE_5, STATE_6, STATE_7, STATE_8, STATE_9};

        public static int[] values() {
            return allValues.clone();
        }
    }

    String uniqueId;
    /**
     * Must equal the version parseFile accepts, or files written from this event cannot be read
     * back.
     */
    String dataVersion = "2.0.0";
    /**
     * required
     */
    public UUID eventId;
    public float rate = 1.f;
    /**
     * required
     */
    public ClientState clientState;
    /**
     * required
     */
    public int type;
    /**
     * required
     */
    public String name;
    /**
     * required
     */
    public int state;
    public long startTime;
    public long endTime;
    public long timeout;
    /**
     * optional; null if not present
     */
    public Long activeTime;
    /**
     * optional; null if not present
     */
    public Integer value;
    /**
     * optional; null if not present
     */
    public UUID crashId;

    /**
     * The step interfaces make callers supply the client state and then the session before build
     * becomes reachable.
     */
    public static ClientStateStep newBuilder() {
        return new Builder();
    }

    /**
     * private constructor; use {@link Builder} instead.
     */
    private UserFlowEvent(
            ClientState clientState,
            int type,
            String name,
            int state,
            long startTime,
            long endTime,
            long timeout,
            Long activeTime,
            Integer value,
            final UUID crashId
    ) {
        // Every built event gets a fresh sequence id and a random eventId.
        uniqueId = IdGenerator.instance.nextId();
        eventId = UUID.randomUUID();
        this.clientState = clientState;
        this.type = type;
        this.name = name;
        this.state = state;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeout = timeout;
        this.activeTime = activeTime;
        this.value = value;
        this.crashId = crashId;
    }

    /**
     * Used only by parseFile, which replaces this generated uniqueId with the stored one and sets
     * every other field.
     */
    private UserFlowEvent() {
        uniqueId = IdGenerator.instance.nextId();
    }

    @Override
    public final String getUniqueId() {
        return uniqueId;
    }

    /**
     * Always throws; use UserFlowEventSerializer.write to persist an event.
     */
    @Override
    public final Object toJson() {
        throw new UnsupportedOperationException("remove toJSON");
    }

    public interface ClientStateStep {
        /**
         * Set up this builder with stuff from the client.
         */
        SessionStep withClientState(
                final AppConfig appConfig
        );
    }

    public interface SessionStep {
        /**
         * Set up this builder with stuff from the applicable session.
         */
        Builder withSession(
                final AppState appState
        );
    }

    /**
     * userFlow must be assigned before build, which reads it without a null check. crashId may
     * stay null.
     */
    public static final class Builder implements SessionStep, ClientStateStep {

        private AppConfig clientState;
        private AppState session;
        /**
         * Required fields
         */
        public NetworkTransactionEvent userFlow;
        /**
         * Optional; may stay null.
         */
        public UUID crashId = null;

        private Builder() {}

        /**
         * Set up this builder with stuff from the client.
         */
        @Override
        public final SessionStep withClientState(
                final AppConfig clientState
        ) {
            this.clientState = clientState;
            return this;
        }

        /**
         * Set up this builder with stuff from the applicable session.
         */
        @Override
        public final Builder withSession(
                final AppState session
        ) {
            this.session = session;
            return this;
        }

        /**
         * Builds a UserFlowEvent from clientState, session and userFlow.
         */
        public final UserFlowEvent build() {
            // Merges the config and session from the two earlier steps into one ClientState.
            ClientState yadaYada = new ClientState.Builder()
                    .withAppConfig(clientState)
                    .withAppState(session)
                    .build();

            int type;
            // Zero passes through as 0. Among non-zero values only TYPE_1 and TYPE_3 are accepted.
            if (userFlow.type == 0) {
                type = 0;
            } else {
                switch (userFlow.type) {
                    case NetworkTransactionEvent.TransactionType.TYPE_1:
                        type = TypeKind.TYPE_1;
                        break;
                    case NetworkTransactionEvent.TransactionType.TYPE_3:
                        type = TypeKind.TYPE_3;
                        break;
                    default:
                        // Logged and thrown with the value minus one, which is its zero-based
                        // form.
                        String message = "unused userflow type: " + (userFlow.type - 1);
                        Log.d(message);
                        throw new IllegalArgumentException(message);
                }
            }

            String name = userFlow.name;
            int state;
            // Zero passes through as 0. Only STATE_3, 5, 6, 7 and 8 are accepted; any other value
            // is logged and thrown.
            if (userFlow.state == 0) {
                state = 0;
            } else {
                switch (userFlow.state) {
                    case NetworkTransactionEvent.TransactionState.STATE_3:
                        state = StateKind.STATE_3;
                        break;
                    case NetworkTransactionEvent.TransactionState.STATE_5:
                        state = StateKind.STATE_5;
                        break;
                    case NetworkTransactionEvent.TransactionState.STATE_6:
                        state = StateKind.STATE_6;
                        break;
                    case NetworkTransactionEvent.TransactionState.STATE_7:
                        state = StateKind.STATE_7;
                        break;
                    case NetworkTransactionEvent.TransactionState.STATE_8:
                        state = StateKind.STATE_8;
                        break;
                    default:
                        String message = "unused userflow state: " + (userFlow.state - 1);
                        Log.d(message);
                        throw new IllegalArgumentException(message);
                }
            }
            long startTime = userFlow.startTime;
            long endTime = userFlow.endTime;
            long timeout = userFlow.timeout;

            // Always boxed from a long, so events from the builder never have a null activeTime.
            long activeTime = userFlow.getActiveTime();
            // -1 marks "no value" and becomes null, which write then leaves out of the file.
            Integer value = userFlow.value != -1 ? userFlow.value : null;
            return new UserFlowEvent(yadaYada, type, name, state, startTime, endTime, timeout, activeTime,
                    value, crashId);
        }
    }

    public static final class UserFlowEventSerializer implements FileRecordStore.Serializer {

        public static String dataVersionKey = "dataVersion";
        public static String sequenceNumberKey = "sequenceNumber";
        public static String eventIdKey = "eventId";
        public static String rateKey = "rate";
        public static String clientStateKey = "clientState";
        public static String nameKey = "name";
        public static String typeKey = "type";
        public static String stateKey = "state";
        public static String startTimeKey = "startTime";
        public static String endTimeKey = "endTime";
        public static String timeoutKey = "timeout";
        public static String activeTimeKey = "activeTime";
        public static String valueKey = "value";
        public static String crashIdKey = "crashId";

        private UserFlowEventSerializer() {
        }

        private static UserFlowEvent parseFile(final File file) throws IOException {
            try {
                JSONObject obj = new JSONObject(FileUtils.readString(file));
                String dataVersion = obj.getString(dataVersionKey);
                // Any other version ends in IOException. A missing key raises JSONException, which
                // is also turned into IOException.
                if (!"2.0.0".equals(dataVersion)) {
                    throw new IOException("unsupported data version: generic app error " + dataVersion);
                }

                UserFlowEvent event = new UserFlowEvent();
                event.uniqueId = obj.getString(sequenceNumberKey);
                event.eventId = UUID.fromString(obj.getString(eventIdKey));
                event.rate = (float)obj.getDouble(rateKey);
                event.clientState = ClientState.parse(obj.getString(clientStateKey));
                // Adds one to the stored index, so 0 reads back as TYPE_1.
                event.type = TypeKind.values()[obj.getInt(typeKey)];
                event.name = obj.getString(nameKey);
                event.state = StateKind.values()[obj.getInt(stateKey)];
                event.startTime = obj.getLong(startTimeKey);
                event.endTime = obj.getLong(endTimeKey);
                event.timeout = obj.getLong(timeoutKey);
                // Absent keys mean null. This matches write, where putting a null drops the key.
                event.activeTime = obj.has(activeTimeKey) ? obj.getLong(activeTimeKey) : null;
                event.value = obj.has(valueKey) ? obj.getInt(valueKey) : null;
                // The null fallback yields null when crashId was never written.
                String crashIdString = obj.optString(crashIdKey, null);
                event.crashId = crashIdString == null ? null : UUID.fromString(crashIdString);
                return event;
            } catch (JSONException e) {
                // Only the message is kept, so callers see every JSON error as IOException.
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public void write(Record record, OutputStream out) throws IOException {
            UserFlowEvent event = (UserFlowEvent)record;
            try {
                JSONObject obj = new JSONObject();
                obj.put(dataVersionKey, event.dataVersion);
                obj.put(sequenceNumberKey, event.uniqueId);
                obj.put(eventIdKey, event.eventId.toString());
                obj.put(rateKey, event.rate);
                String clientStateString = ClientState.toJsonString(event.clientState);
                obj.put(clientStateKey, clientStateString);
                obj.put(nameKey, event.name);
                // Written as a zero-based index into TypeKind/StateKind.values(); parseFile
                // reverses this.
                obj.put(typeKey, event.type - 1);
                obj.put(stateKey, event.state - 1);
                obj.put(startTimeKey, event.startTime);
                obj.put(endTimeKey, event.endTime);
                obj.put(timeoutKey, event.timeout);
                // org.json removes the key when the value is null, so a null activeTime or value
                // is absent from the file.
                obj.put(activeTimeKey, event.activeTime);
                obj.put(valueKey, event.value);
                if (event.crashId != null) {
                    obj.put(crashIdKey, event.crashId.toString());
                }
                // The whole record is a single JSON object encoded as UTF-8.
                out.write(obj.toString().getBytes("UTF8"));
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public Record read(File file) throws IOException {
            return UserFlowEventSerializer.parseFile(file);
        }
    }
}
