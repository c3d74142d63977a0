/*
 * Models a completed network call as a record that can be queued and uploaded. NetEventBuilder
 * fills a record from an EndpointEvent, device info and settings. NetEventSerializer stores each
 * record as one UTF-8 JSON file and reads it back. genericQueue and tenantQueue choose an
 * in-memory or file store. The static writeLocation and readLocation helpers store an optional
 * latitude and longitude pair, and NetErrorRecord uses them as well. Files are written as data
 * version 2.0.1, and 2.0.0 files, which lack the tenant flag, are still read.
 */
package com.crittercism.internal;

import android.content.Context;

import com.crittercism.app.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetEventRecord extends BaseEvent2 {
    /**
     * Every file is written with this version, so changing it means read must also learn the new
     * value.
     */
    public String dataVersion = "2.0.1";
    public String url;
    public String requestMethod;
    public long startTime;
    public long endTime;
    public long bytesReceived;
    public long bytesSent;
    public int responseCode;
    /**
     * Left false for records read from 2.0.0 files.
     */
    public boolean tenant = false;
    // latitude, longitude of the call's EndpointEvent; null when no fix was known
    public double[] location;

    public static final class NetEventSerializer implements FileEventStore.EventSerializer {
        @Override
        public final void write(Identifiable event, OutputStream stream) throws IOException {
            // The cast requires the store to pass only NetEventRecord instances.
            NetEventRecord record = (NetEventRecord) event;

            try {
                JSONObject jsonEvent = new JSONObject();
                jsonEvent.put("dataVersion", record.dataVersion);
                jsonEvent.put("sequenceNumber", record.name);
                jsonEvent.put("eventId", record.uuid.toString());
                jsonEvent.put("timestampMillis", record.timestamp);
                jsonEvent.put("rate", record.rate);
                jsonEvent.put("clientState", ClientState.toJson(record.clientState));
                jsonEvent.put("url", record.url);
                jsonEvent.put("requestMethod", record.requestMethod);
                jsonEvent.put("startTime", record.startTime);
                jsonEvent.put("endTime", record.endTime);
                jsonEvent.put("bytesReceived", record.bytesReceived);
                jsonEvent.put("bytesSent", record.bytesSent);
                jsonEvent.put("responseCode", record.responseCode);
                jsonEvent.put("tenant", record.tenant);
                // Writes location only when it is non-null, so records without a fix have no
                // location key at all.
                writeLocation(jsonEvent, record.location);

                stream.write(jsonEvent.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapping the error keeps the serializer's failure type to IOException alone.
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public final Identifiable read(File file) throws IOException {
            try {
                JSONObject jsonEvent = new JSONObject(FileUtils.readFileText(file));

                String dataVersion = jsonEvent.getString("dataVersion");

                NetEventRecord record;

                // Both versions share the v200 fields, and 2.0.1 also restores tenant; for
                // example, {"dataVersion":"2.0.1","tenant":true,...} reads back with tenant true.
                if ("2.0.0".equals(dataVersion)) {
                    record = v200(jsonEvent);
                } else if ("2.0.1".equals(dataVersion)) {
                    record = v200(jsonEvent);

                    record.tenant = jsonEvent.getBoolean("tenant");
                } else {
                    // Unknown versions are rejected rather than partly parsed.
                    throw new IOException("unsupported data version: generic net event " + dataVersion);
                }

                return record;
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }

        /**
         * Reads the fields shared by data versions 2.0.0 and 2.0.1.
         */
        public static NetEventRecord v200(JSONObject jsonEvent) throws JSONException, IOException {
            // The stored sequenceNumber and eventId overwrite the id this constructor draws and
            // fill in the uuid.
            NetEventRecord record = new NetEventRecord();

            record.name = jsonEvent.getString("sequenceNumber");
            record.uuid = UUID.fromString(jsonEvent.getString("eventId"));
            record.timestamp = jsonEvent.getLong("timestampMillis");
            // rate is kept as a JSON number and narrowed back to float.
            record.rate = (float) jsonEvent.getDouble("rate");
            record.clientState = ClientState.parse(jsonEvent.getString("clientState"));

            record.url = jsonEvent.getString("url");
            record.requestMethod = jsonEvent.getString("requestMethod");
            record.startTime = jsonEvent.getLong("startTime");
            record.endTime = jsonEvent.getLong("endTime");
            record.bytesReceived = jsonEvent.getLong("bytesReceived");
            record.bytesSent = jsonEvent.getLong("bytesSent");
            record.responseCode = jsonEvent.getInt("responseCode");
            // A file written without a location key reads back with location null.
            record.location = readLocation(jsonEvent);

            return record;
        }
    }

    /**
     * Fields are set directly before build is called, and request must be non-null.
     */
    public static final class NetEventBuilder {
        public AppSettings settings;
        public DeviceInfo deviceInfo;
        public Long timestampMillis;
        public EndpointEvent request;
        public boolean tenant = false;

        public final NetEventRecord build() {
            ClientState.Builder stateBuilder = new ClientState.Builder();
            stateBuilder.deviceInfo = this.deviceInfo;
            stateBuilder.settings = this.settings;
            ClientState state = stateBuilder.build();

            // The generated time is stored back, so repeated build calls share one timestamp.
            if (this.timestampMillis == null) {
                this.timestampMillis = IsoClock.INSTANCE.currentMillis();
            }

            final NetEventRecord record = new NetEventRecord(this.timestampMillis,
                    state,
                    this.request.getUrl(),         // url
                    this.request.method,
                    this.request.startTimeMillis,  // startTime
                    this.request.endTimeMillis,    // endTime
                    this.request.bytesReceived,    // bytesReceived
                    this.request.bytesSent,        // bytesSent
                    this.request.statusCode,       // responseCode
                    this.tenant);
            // Location is copied from the request after construction, since the constructor has no
            // location parameter.
            record.location = this.request.location;
            return record;
        }
    }

    public NetEventRecord(long timestamp,
                   ClientState clientState,
                   String url,
                   String method,
                   long startTime,
                   long endTime,
                   long bytesReceived,
                   long bytesSent,
                   int responseCode,
                   boolean tenant) {
        // Every constructed record uses up one IdGenerator id and gets a random UUID.
        this.name = IdGenerator.INSTANCE.nextId();
        this.uuid = UUID.randomUUID();
        this.timestamp = timestamp;
        this.clientState = clientState;
        this.url = url;
        this.requestMethod = method;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
        this.responseCode = responseCode;
        this.tenant = tenant;
    }

    /**
     * Leaves uuid unset; v200 fills it from the stored eventId.
     */
    public NetEventRecord() {
        this.name = IdGenerator.INSTANCE.nextId();
    }

    @Override
    public final boolean isTenant() {
        return this.tenant;
    }

    public static Repository<NetEventRecord> genericQueue(Context context, boolean isMemoryBacked) {
        final Repository<NetEventRecord> queue;

        if (isMemoryBacked) {
            queue = new InMemoryEventStore<>(100);
        } else {
            // The file store is given 250 (100 * 2 + 50), while the memory store is given 100; the
            // name generic_net_events keeps these files apart from the tenant queue.
            queue = new FileEventStore<>(context, "generic_net_events", new NetEventSerializer(), 100 * 2 + 50);
        }

        return queue;
    }

    public static Repository<NetEventRecord> tenantQueue(Context context, boolean isMemoryBacked) {
        final Repository<NetEventRecord> queue;

        if (isMemoryBacked) {
            queue = new InMemoryEventStore<>(100);
        } else {
            // Same as genericQueue except for the name tenant_net_events.
            queue = new FileEventStore<>(context, "tenant_net_events", new NetEventSerializer(), 100 * 2 + 50);
        }

        return queue;
    }

    /**
     * Stores a location as "location": [latitude, longitude]; a null location stores nothing.
     */
    public static void writeLocation(JSONObject json, double[] location) throws JSONException {
        // location must hold at least two values; index 0 is latitude and index 1 is longitude.
        if (location != null) {
            json.put("location", new JSONArray().put(location[0]).put(location[1]));
        }
    }

    /**
     * The location that writeLocation stored, or null when there is none.
     */
    public static double[] readLocation(JSONObject json) throws JSONException {
        // optJSONArray yields null when the key is absent or not an array, so either case reads as
        // no location.
        final JSONArray location = json.optJSONArray("location");
        return location == null ? null : new double[]{location.getDouble(0), location.getDouble(1)};
    }

    /**
     * Returns the value it stored, so the call can sit inside an expression.
     */
    public static boolean setTenant(NetEventRecord record, boolean isTenant) {
        record.tenant = isTenant;
        return isTenant;
    }

}
