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

    public Long activeTime;
    public long endTime;
    public int state;
    public long startTime;
    public long timeout;
    public UUID crashId;
    public Integer value;
    public String dataVersion = "2.0.2";
    public boolean tenant = false;
    public String userFlowFailureReason = "";
    public int type;
    public String flowName;

    /**
     * The step interfaces make callers supply the client state and then the session before build
     * becomes reachable.
     */
    public static ClientStateStep newBuilder() {
        return new UserFlowEventBuilder();
    }

    public interface ClientStateStep {
        /**
         * Set up this builder with stuff from the client.
         */
        SessionStep withClientState(final DeviceInfo appConfig);
    }

    public interface SessionStep {
        /**
         * Set up this builder with stuff from the applicable session.
         */
        UserFlowEventBuilder withSession(final AppSettings appState);
    }

    /**
     * proto must be assigned before build, which reads it without a null check. crashId may stay
     * null.
     */
    public static final class UserFlowEventBuilder implements SessionStep, ClientStateStep {
        public AppSettings appInfo;
        public DeviceInfo config;
        public UUID crashId = null;
        public boolean tenant = false;
        public Userflow proto;

        @Override
        public final SessionStep withClientState(final DeviceInfo clientState) {
            this.config = clientState;
            return this;
        }

        @Override
        public final UserFlowEventBuilder withSession(final AppSettings session) {
            this.appInfo = session;
            return this;
        }

        /**
         * Maps proto enums to this event's values. A zero mode or state means unset and leaves 0.
         * Any other unmapped ordinal is logged and throws IllegalArgumentException.
         */
        public final UserFlowEvent build() {
            ClientState.Builder mdBuilder = new ClientState.Builder();
            mdBuilder.deviceInfo = this.config;
            mdBuilder.settings = this.appInfo;
            ClientState metadata = mdBuilder.build();
            int type = 0;
            if (this.proto.mode != 0) {
                // Mode ordinal 0 becomes type 1, and ordinal 2 becomes type 3.
                int typeOrdinal = EventTypes.ordinal(this.proto.mode);
                if (typeOrdinal == 0) {
                    type = 1;
                } else if (typeOrdinal == 2) {
                    type = 3;
                } else {
                    String message = "unused userflow type: " + EventTypes.ordinal(this.proto.mode);
                    Logger.error(message);
                    throw new IllegalArgumentException(message);
                }
            }
            String name = this.proto.name;
            int state = 0;
            if (this.proto.state != 0) {
                int stateOrdinal = EventTypes.ordinal(this.proto.state);
                // Each state ordinal maps to ordinal + 1 (2→3, 4→5, 5→6, 6→7, 7→8). Ordinals 0, 1
                // and 3 are rejected.
                if (stateOrdinal == 2) {
                    state = 3;
                } else if (stateOrdinal == 4) {
                    state = 5;
                } else if (stateOrdinal == 5) {
                    state = 6;
                } else if (stateOrdinal == 6) {
                    state = 7;
                } else if (stateOrdinal != 7) {
                    String message = "unused userflow state: " + EventTypes.ordinal(this.proto.state);
                    Logger.error(message);
                    throw new IllegalArgumentException(message);
                } else {
                    state = 8;
                }
            }
            long startTime = this.proto.startTime;
            long endTime = this.proto.endTime;
            long timeout = this.proto.timeout;
            String failureReason = this.proto.failureReason;
            UUID eventId = this.proto.uuid;
            // Without a proto uuid, every build creates a new random id.
            if (eventId == null) {
                eventId = UUID.randomUUID();
            }
            long activeTime = this.proto.computeActiveTime();
            // A counter of -1 means no value, stored as null.
            return new UserFlowEvent(metadata, type, name, state, startTime, endTime, timeout, Long.valueOf(activeTime), this.proto.counter == -1 ? null : Integer.valueOf(this.proto.counter), this.crashId, this.tenant, failureReason, eventId);
        }
    }

    public UserFlowEvent() {
        // Draws a sequence id. fromJson then replaces it with the stored sequenceNumber.
        this.name = IdGenerator.INSTANCE.nextId();
    }

    public UserFlowEvent(ClientState metadata, int type, String flowName, int state, long startTime, long endTime, long timeout, Long activeTime, Integer counter, UUID crashId, boolean tenant, String userFlowFailureReason, UUID eventId) {
        this.name = IdGenerator.INSTANCE.nextId();
        this.uuid = eventId;
        this.clientState = metadata;
        this.type = type;
        this.flowName = flowName;
        this.state = state;
        this.startTime = startTime;
        this.endTime = endTime;
        // The event's timestamp is its end time.
        this.timestamp = endTime;
        this.timeout = timeout;
        this.activeTime = activeTime;
        this.value = counter;
        this.crashId = crashId;
        this.tenant = tenant;
        this.userFlowFailureReason = userFlowFailureReason;
    }

    @Override // com.crittercism.internal.BaseEvent2
    public final boolean isComplete() {
        // Only tenant events count as complete.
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
                    UserFlowEvent ev = fromJson(json);
                    boolean tenant = json.getBoolean("tenant");
                    ev.tenant = tenant;
                    return ev;
                } else if ("2.0.2".equals(dataVersion)) {
                    UserFlowEvent ev2 = fromJson(json);
                    boolean tenant = json.getBoolean("tenant");
                    ev2.tenant = tenant;
                    String failureReason = json.getString("userFlowFailureReason");
                    ev2.userFlowFailureReason = failureReason;
                    return ev2;
                } else {
                    throw new IOException("unsupported data version: generic user flow " + dataVersion);
                }
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }

        /**
         * Reads only the fields common to all versions. dataVersion keeps its default "2.0.2", so
         * writing an old event back stores it as 2.0.2.
         */
        public static UserFlowEvent fromJson(JSONObject json) throws JSONException, IOException {
            UserFlowEvent e = new UserFlowEvent();
            e.name = json.getString("sequenceNumber");
            e.uuid = UUID.fromString(json.getString("eventId"));
            // Files from the v1 writer carry no timestampMillis; their timestamp is the end time.
            e.timestamp = json.has("timestampMillis") ? json.getLong("timestampMillis") : json.getLong("endTime");
            e.rate = (float) json.getDouble("rate");
            e.clientState = ClientState.parse(json.getString("clientState"));
            // type and state are stored as ordinals, the inverse of EventTypes.ordinal in write().
            e.type = EventTypes.values(5)[json.getInt("type")];
            e.flowName = json.getString("name");
            e.state = EventTypes.values(9)[json.getInt("state")];
            e.startTime = json.getLong("startTime");
            e.endTime = json.getLong("endTime");
            e.timeout = json.getLong("timeout");
            // The key is absent when the value was null, because org.json put() with null removes
            // the key.
            e.activeTime = json.has("activeTime") ? Long.valueOf(json.getLong("activeTime")) : null;
            e.value = json.has("value") ? Integer.valueOf(json.getInt("value")) : null;
            String crashId = json.optString("crashId", null);
            e.crashId = crashId == null ? null : UUID.fromString(crashId);
            return e;
        }

        @Override // com.crittercism.internal.FileEventStore.EventSerializer
        public final void write(Identifiable item, OutputStream stream) throws IOException {
            UserFlowEvent ev = (UserFlowEvent) item;
            try {
                JSONObject json = new JSONObject();
                json.put("dataVersion", ev.dataVersion);
                json.put("sequenceNumber", ev.name);
                // uuid must be non-null here, or this throws NullPointerException.
                json.put("eventId", ev.uuid.toString());
                json.put("timestampMillis", ev.timestamp);
                json.put("rate", ev.rate);
                json.put("clientState", ClientState.toJson(ev.clientState));
                json.put("name", ev.flowName);
                json.put("type", EventTypes.ordinal(ev.type));
                json.put("state", EventTypes.ordinal(ev.state));
                json.put("startTime", ev.startTime);
                json.put("endTime", ev.endTime);
                json.put("timeout", ev.timeout);
                // A null activeTime or value leaves the key out, matching the has() checks in
                // fromJson.
                json.put("activeTime", ev.activeTime);
                json.put("value", ev.value);
                UUID crashId = ev.crashId;
                if (crashId != null) {
                    json.put("crashId", crashId.toString());
                }
                json.put("tenant", ev.tenant);
                json.put("userFlowFailureReason", ev.userFlowFailureReason);
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public static Repository<UserFlowEvent> genericQueue(Context context, boolean useMemory) {
        // The generic and tenant queues share the serializer but use different store names, so
        // their files stay separate.
        return useMemory ? new InMemoryEventStore<>(5) : new FileEventStore<>(context, "generic_userflows", new UserFlowSerializer(), 50);
    }

    public static Repository<UserFlowEvent> tenantQueue(Context context, boolean useMemory) {
        return useMemory ? new InMemoryEventStore<>(5) : new FileEventStore<>(context, "tenant_userflows", new UserFlowSerializer(), 50);
    }
}
