/*
 * Turns a Userflow into a UserFlowEvent and stores such events as versioned JSON. Both builders
 * read the userflow's mode, state, times, counter and active time, map mode and state onto
 * TypeKind and StateKind numbers, and wrap device info and settings in a ClientState.
 * UserFlowSerializer writes the 2.0.2 layout and reads 2.0.0 through 2.0.2;
 * UserFlowEventSerializer writes and reads only 2.0.0 and encodes type and state as value minus
 * one. genericQueue and tenantQueue return an in-memory or file-backed repository of these events.
 */
package com.crittercism.internal;

import android.content.Context;

import com.crittercism.app.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded userflow that a FileEventStore persists through UserFlowSerializer, not through
 * toJson.
 */
public final class UserFlowEvent extends BaseEvent2 implements Record {

    /**
     * Userflow type constants; serialized as their index in {@link #values()}.
     */
    public static final class TypeKind {
        public static final int TYPE_1 = 1;
        public static final int TYPE_2 = 2;
        public static final int TYPE_3 = 3;
        public static final int TYPE_4 = 4;
        public static final int TYPE_5 = 5;

        private static final int[] allValues = {TYPE_1, TYPE_2, TYPE_3, TYPE_4, TYPE_5};

        /**
         * Returns a copy, so writing into the result leaves the shared table unchanged; index i
         * holds the type numbered i+1, so index 2 is TYPE_3.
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

        private static final int[] allValues = {STATE_1, STATE_2, STATE_3, STATE_4, STATE_5, STATE_6, STATE_7, STATE_8, STATE_9};

        /**
         * Same copy rule as TypeKind.values(); index i holds the state numbered i+1, so index 7 is
         * STATE_8.
         */
        public static int[] values() {
            return allValues.clone();
        }
    }

    /**
     * optional; null if not present
     */
    public Long activeTime;
    public long endTime;
    /**
     * required
     */
    public int state;
    public long startTime;
    public long timeout;
    /**
     * optional; null if not present
     */
    public UUID crashId;
    /**
     * optional; null if not present
     */
    public Integer value;
    /**
     * Copied into the dataVersion key by UserFlowSerializer.write; events read from disk keep this
     * initializer value, so rewriting a 2.0.0 event produces a 2.0.2 file.
     */
    public String dataVersion = "2.0.2";
    /**
     * Returned by isTenant; it stays false for events read from 2.0.0 files, which carry no tenant
     * key.
     */
    public boolean tenant = false;
    /**
     * Written under userFlowFailureReason but read back only from 2.0.2 files; events from older
     * files keep this empty value.
     */
    public String userFlowFailureReason = "";
    /**
     * required
     */
    public int type;
    /**
     * required
     */
    public String flowName;

    /**
     * The returned type offers only withClientState, and its result offers only withSession, so
     * callers must supply device info and then settings before they can reach build.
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
        // name holds the next sequence number from IdGenerator and uuid a fresh random id;
        // timestamp is set to endTime, so the event is dated by when the flow ended.
        this.name = IdGenerator.instance.nextId();
        uuid = UUID.randomUUID();
        this.clientState = clientState;
        this.type = type;
        this.flowName = name;
        this.state = state;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timestamp = endTime;
        this.timeout = timeout;
        this.activeTime = activeTime;
        this.value = value;
        this.crashId = crashId;
    }

    public interface ClientStateStep {
        /**
         * Set up this builder with stuff from the client.
         */
        SessionStep withClientState(
                final DeviceInfo deviceInfo
        );
    }

    public interface SessionStep {
        /**
         * Set up this builder with stuff from the applicable session.
         */
        Builder withSession(
                final AppSettings settings
        );
    }

    /**
     * Collects device info, settings, userFlow and an optional crashId; build dereferences
     * userFlow without a null check, so userFlow must be set before build is called.
     */
    public static final class Builder implements SessionStep, ClientStateStep {

        private DeviceInfo deviceInfo;
        private AppSettings settings;
        /**
         * Required fields
         */
        public Userflow userFlow;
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
                final DeviceInfo deviceInfo
        ) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        /**
         * Set up this builder with stuff from the applicable session.
         */
        @Override
        public final Builder withSession(
                final AppSettings settings
        ) {
            this.settings = settings;
            return this;
        }

        /**
         * Builds a UserFlowEvent from deviceInfo, settings and userFlow.
         */
        public final UserFlowEvent build() {
            ClientState clientState = new ClientState.Builder()
                    .withDeviceInfo(deviceInfo)
                    .withConfig(settings)
                    .build();

            // A mode of 0 maps to type 0, and only TYPE_1 and TYPE_3 are accepted otherwise; any
            // other mode is logged and throws IllegalArgumentException that reports mode minus
            // one, so mode 2 gives "unused userflow type: 1".
            int type;
            if (userFlow.mode == 0) {
                type = 0;
            } else {
                switch (userFlow.mode) {
                    case TypeKind.TYPE_1:
                        type = TypeKind.TYPE_1;
                        break;
                    case TypeKind.TYPE_3:
                        type = TypeKind.TYPE_3;
                        break;
                    default:
                        String message = "unused userflow type: " + (userFlow.mode - 1);
                        Logger.debug(message);
                        throw new IllegalArgumentException(message);
                }
            }

            String name = userFlow.name;
            int state;
            // State follows the same scheme: 0 stays 0 and only STATE_3, STATE_5, STATE_6, STATE_7
            // and STATE_8 pass, so state 4 throws with "unused userflow state: 3".
            if (userFlow.state == 0) {
                state = 0;
            } else {
                switch (userFlow.state) {
                    case StateKind.STATE_3:
                        state = StateKind.STATE_3;
                        break;
                    case StateKind.STATE_5:
                        state = StateKind.STATE_5;
                        break;
                    case StateKind.STATE_6:
                        state = StateKind.STATE_6;
                        break;
                    case StateKind.STATE_7:
                        state = StateKind.STATE_7;
                        break;
                    case StateKind.STATE_8:
                        state = StateKind.STATE_8;
                        break;
                    default:
                        String message = "unused userflow state: " + (userFlow.state - 1);
                        Logger.debug(message);
                        throw new IllegalArgumentException(message);
                }
            }
            long startTime = userFlow.startTime;
            long endTime = userFlow.endTime;
            long timeout = userFlow.timeout;

            long activeTime = userFlow.computeActiveTime();
            // A counter of -1 means no value and becomes null, which write then leaves out of the
            // JSON; activeTime is always set on this path.
            Integer value = userFlow.counter != -1 ? userFlow.counter : null;
            return new UserFlowEvent(clientState, type, name, state, startTime, endTime, timeout, activeTime,
                    value, crashId);
        }
    }

    /**
     * userflow must be assigned before build, which reads it without a null check. crashId may stay
     * null.
     */
    public static final class UserFlowEventBuilder {
        public AppSettings settings;
        public DeviceInfo deviceInfo;
        public UUID crashId = null;
        public boolean tenant = false;
        public Userflow userflow;

        /**
         * Maps userflow enums to this event's values. A zero mode or state means unset and leaves 0.
         * Any other unmapped ordinal is logged and throws IllegalArgumentException.
         */
        public final UserFlowEvent build() {
            ClientState.Builder mdBuilder = new ClientState.Builder();
            mdBuilder.deviceInfo = this.deviceInfo;
            mdBuilder.settings = this.settings;
            ClientState metadata = mdBuilder.build();
            int type = 0;
            if (this.userflow.mode != 0) {
                // Ordinal 0 gives type 1 and ordinal 2 gives type 3, the same TYPE_1/TYPE_3 pair
                // that Builder accepts.
                int typeOrdinal = EventTypes.ordinal(this.userflow.mode);
                if (typeOrdinal == 0) {
                    type = 1;
                } else if (typeOrdinal == 2) {
                    type = 3;
                } else {
                    String message = "unused userflow type: " + EventTypes.ordinal(this.userflow.mode);
                    Logger.error(message);
                    throw new IllegalArgumentException(message);
                }
            }
            String name = this.userflow.name;
            int state = 0;
            if (this.userflow.state != 0) {
                // Ordinals 2, 4, 5, 6 and 7 give states 3, 5, 6, 7 and 8, each one higher than its
                // ordinal; ordinal 7 reaches the final else and becomes state 8, while ordinal 3
                // throws.
                int stateOrdinal = EventTypes.ordinal(this.userflow.state);
                if (stateOrdinal == 2) {
                    state = 3;
                } else if (stateOrdinal == 4) {
                    state = 5;
                } else if (stateOrdinal == 5) {
                    state = 6;
                } else if (stateOrdinal == 6) {
                    state = 7;
                } else if (stateOrdinal != 7) {
                    String message = "unused userflow state: " + EventTypes.ordinal(this.userflow.state);
                    Logger.error(message);
                    throw new IllegalArgumentException(message);
                } else {
                    state = 8;
                }
            }
            long startTime = this.userflow.startTime;
            long endTime = this.userflow.endTime;
            long timeout = this.userflow.timeout;
            // Unlike Builder, this path carries the failure reason, the tenant flag and the
            // userflow's own uuid into the event.
            String failureReason = this.userflow.failureReason;
            UUID eventId = this.userflow.uuid;
            // Without a userflow uuid, every build creates a new random id.
            if (eventId == null) {
                eventId = UUID.randomUUID();
            }
            long activeTime = this.userflow.computeActiveTime();
            // A counter of -1 becomes a null value, and crashId and tenant come from this
            // builder's fields.
            return new UserFlowEvent(metadata, type, name, state, startTime, endTime, timeout, Long.valueOf(activeTime), this.userflow.counter == -1 ? null : Integer.valueOf(this.userflow.counter), this.crashId, this.tenant, failureReason, eventId);
        }
    }

    /**
     * Used by the readers, which fill the remaining fields from JSON; dataVersion, tenant and
     * userFlowFailureReason keep their initializers unless the reader overwrites them.
     */
    public UserFlowEvent() {
        this.name = IdGenerator.INSTANCE.nextId();
    }

    /**
     * Sets timestamp to endTime, as the private constructor does, but takes uuid from the caller
     * instead of generating one.
     */
    public UserFlowEvent(ClientState metadata, int type, String flowName, int state, long startTime, long endTime, long timeout, Long activeTime, Integer counter, UUID crashId, boolean tenant, String userFlowFailureReason, UUID eventId) {
        this.name = IdGenerator.INSTANCE.nextId();
        this.uuid = eventId;
        this.clientState = metadata;
        this.type = type;
        this.flowName = flowName;
        this.state = state;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timestamp = endTime;
        this.timeout = timeout;
        this.activeTime = activeTime;
        this.value = counter;
        this.crashId = crashId;
        this.tenant = tenant;
        this.userFlowFailureReason = userFlowFailureReason;
    }

    @Override // com.crittercism.internal.BaseEvent2
    public final boolean isTenant() {
        return this.tenant;
    }

    /**
     * Always throws; use UserFlowSerializer.write to persist an event.
     */
    @Override
    public final Object toJson() {
        throw new UnsupportedOperationException("remove toJSON");
    }

    public static final class UserFlowSerializer implements FileEventStore.EventSerializer {
        public UserFlowSerializer() {
        }

        @Override // com.crittercism.internal.FileEventStore.EventSerializer
        public final Identifiable read(File eventStream) throws IOException {
            try {
                JSONObject json = new JSONObject(FileUtils.readFileText(eventStream));
                String dataVersion = json.getString("dataVersion");
                if ("2.0.0".equals(dataVersion)) {
                    return fromJson(json);
                }
                // Later versions add the tenant flag and then the failure reason.
                if ("2.0.1".equals(dataVersion)) {
                    UserFlowEvent event = fromJson(json);
                    boolean tenant = json.getBoolean("tenant");
                    event.tenant = tenant;
                    return event;
                } else if ("2.0.2".equals(dataVersion)) {
                    UserFlowEvent event = fromJson(json);
                    boolean tenant = json.getBoolean("tenant");
                    event.tenant = tenant;
                    String failureReason = json.getString("userFlowFailureReason");
                    event.userFlowFailureReason = failureReason;
                    return event;
                } else {
                    throw new IOException("unsupported data version: generic user flow " + dataVersion);
                }
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }

        public static UserFlowEvent fromJson(JSONObject json) throws JSONException, IOException {
            UserFlowEvent e = new UserFlowEvent();
            // Restores the sequence number that write stored, replacing the new one drawn by the
            // no-arg constructor.
            e.name = json.getString("sequenceNumber");
            e.uuid = UUID.fromString(json.getString("eventId"));
            // Files from the v1 writer carry no timestampMillis; their timestamp is the end time.
            e.timestamp = json.has("timestampMillis") ? json.getLong("timestampMillis") : json.getLong("endTime");
            e.rate = (float) json.getDouble("rate");
            e.clientState = ClientState.parse(json.getString("clientState"));
            // type and state are stored as ordinals, the inverse of EventTypes.ordinal in write().
            // 0, no type or state, is stored as -1 and read back as 0.
            e.type = json.getInt("type") < 0 ? 0 : EventTypes.values(5)[json.getInt("type")];
            e.flowName = json.getString("name");
            e.state = json.getInt("state") < 0 ? 0 : EventTypes.values(9)[json.getInt("state")];
            e.startTime = json.getLong("startTime");
            e.endTime = json.getLong("endTime");
            e.timeout = json.getLong("timeout");
            // activeTime and value are missing when write received null for them, and are read
            // back as null.
            e.activeTime = json.has("activeTime") ? Long.valueOf(json.getLong("activeTime")) : null;
            e.value = json.has("value") ? Integer.valueOf(json.getInt("value")) : null;
            // optString with a null fallback gives null for a missing crashId, which write leaves
            // out when the event has none.
            String crashId = json.optString("crashId", null);
            e.crashId = crashId == null ? null : UUID.fromString(crashId);
            return e;
        }

        @Override // com.crittercism.internal.FileEventStore.EventSerializer
        public final void write(Identifiable item, OutputStream stream) throws IOException {
            UserFlowEvent event = (UserFlowEvent) item;
            try {
                JSONObject json = new JSONObject();
                json.put("dataVersion", event.dataVersion);
                json.put("sequenceNumber", event.name);
                json.put("eventId", event.uuid.toString());
                // Stored so that fromJson restores the timestamp directly instead of falling back
                // to endTime.
                json.put("timestampMillis", event.timestamp);
                json.put("rate", event.rate);
                json.put("clientState", ClientState.toJson(event.clientState));
                json.put("name", event.flowName);
                json.put("type", EventTypes.ordinal(event.type));
                json.put("state", EventTypes.ordinal(event.state));
                json.put("startTime", event.startTime);
                json.put("endTime", event.endTime);
                json.put("timeout", event.timeout);
                // JSONObject.put removes the key when the value is null, so a null activeTime or
                // value leaves no key, and fromJson's has check yields null.
                json.put("activeTime", event.activeTime);
                json.put("value", event.value);
                UUID crashId = event.crashId;
                if (crashId != null) {
                    json.put("crashId", crashId.toString());
                }
                json.put("tenant", event.tenant);
                json.put("userFlowFailureReason", event.userFlowFailureReason);
                // Only the JSON text is written, as UTF-8 bytes; the stream is not closed here.
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Reads and writes the 2.0.0 layout: type and state are stored as value minus one, and there
     * is no timestampMillis, tenant or failure reason.
     */
    public static final class UserFlowEventSerializer implements FileEventStore.EventSerializer {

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
                JSONObject obj = new JSONObject(FileUtils.readFileText(file));
                String dataVersion = obj.getString(dataVersionKey);
                // Only 2.0.0 is accepted, so files in UserFlowSerializer's 2.0.1 or 2.0.2 layout
                // fail here with IOException.
                if (!"2.0.0".equals(dataVersion)) {
                    throw new IOException("unsupported data version: generic app error " + dataVersion);
                }

                UserFlowEvent event = new UserFlowEvent();
                event.name = obj.getString(sequenceNumberKey);
                event.uuid = UUID.fromString(obj.getString(eventIdKey));
                event.rate = (float)obj.getDouble(rateKey);
                event.clientState = ClientState.parse(obj.getString(clientStateKey));
                // Adds one to the stored index, so 0 reads back as TYPE_1.
                // -1, no type or state, reads back as 0.
                event.type = obj.getInt(typeKey) < 0 ? 0 : TypeKind.values()[obj.getInt(typeKey)];
                event.flowName = obj.getString(nameKey);
                // State uses the same offset, so a stored 7 reads back as STATE_8.
                event.state = obj.getInt(stateKey) < 0 ? 0 : StateKind.values()[obj.getInt(stateKey)];
                event.startTime = obj.getLong(startTimeKey);
                event.endTime = obj.getLong(endTimeKey);
                // The v1 format has no timestamp of its own; it is the end time.
                event.timestamp = event.endTime;
                event.timeout = obj.getLong(timeoutKey);
                // Missing activeTime or value keys, left out because the fields were null at write
                // time, read back as null.
                event.activeTime = obj.has(activeTimeKey) ? obj.getLong(activeTimeKey) : null;
                event.value = obj.has(valueKey) ? obj.getInt(valueKey) : null;
                String crashIdString = obj.optString(crashIdKey, null);
                event.crashId = crashIdString == null ? null : UUID.fromString(crashIdString);
                return event;
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public void write(Identifiable record, OutputStream out) throws IOException {
            UserFlowEvent event = (UserFlowEvent)record;
            try {
                JSONObject obj = new JSONObject();
                // The v1 layout below, whatever dataVersion the event carries.
                obj.put(dataVersionKey, "2.0.0");
                obj.put(sequenceNumberKey, event.name);
                obj.put(eventIdKey, event.uuid.toString());
                obj.put(rateKey, event.rate);
                String clientStateString = ClientState.toJson(event.clientState);
                obj.put(clientStateKey, clientStateString);
                obj.put(nameKey, event.flowName);
                // Stores value minus one: TYPE_3 becomes 2 and STATE_8 becomes 7, while 0, no type
                // or state, becomes -1, which parseFile maps back to 0.
                obj.put(typeKey, event.type - 1);
                obj.put(stateKey, event.state - 1);
                obj.put(startTimeKey, event.startTime);
                obj.put(endTimeKey, event.endTime);
                obj.put(timeoutKey, event.timeout);
                obj.put(activeTimeKey, event.activeTime);
                obj.put(valueKey, event.value);
                if (event.crashId != null) {
                    obj.put(crashIdKey, event.crashId.toString());
                }
                // Encodes with the UTF8 charset name; the stream is not closed here.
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

    /**
     * useMemory selects an InMemoryEventStore; otherwise events persist as files under
     * generic_userflows through UserFlowSerializer.
     */
    public static Repository<UserFlowEvent> genericQueue(Context context, boolean useMemory) {
        return useMemory ? new InMemoryEventStore<>(5) : new FileEventStore<>(context, "generic_userflows", new UserFlowSerializer(), 50);
    }

    /**
     * Same as genericQueue but uses the tenant_userflows directory, so tenant events are stored
     * apart from generic ones on disk.
     */
    public static Repository<UserFlowEvent> tenantQueue(Context context, boolean useMemory) {
        return useMemory ? new InMemoryEventStore<>(5) : new FileEventStore<>(context, "tenant_userflows", new UserFlowSerializer(), 50);
    }
}
