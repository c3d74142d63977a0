/*
 * Models a failed network call as a record that can wait in a memory or file queue until it is
 * uploaded. NetErrorBuilder turns an EndpointEvent, device info and settings into a record.
 * NetErrorSerializer turns a record into one JSON file and back again. genericQueue and
 * tenantQueue choose the store. Records are written as data version 2.0.1, and reading also
 * accepts 2.0.0, which carries no tenant flag. The location helpers are shared with
 * NetEventRecord.
 */
package com.crittercism.internal;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetErrorRecord extends BaseEvent2 {
    /**
     * Written into every file as dataVersion, and read accepts only 2.0.0 and 2.0.1, so a changed
     * layout needs a new branch in read.
     */
    public String dataVersion = "2.0.1";
    public String url;
    public String method;
    public long bytesSent;
    public int errorTable;
    public int errorCode;
    /**
     * Stays false for records read from 2.0.0 files, which store no tenant flag.
     */
    public boolean tenant = false;
    // latitude, longitude of the call's EndpointEvent; null when no fix was known
    public double[] location;

    public static final class NetErrorSerializer implements FileEventStore.EventSerializer {
        @Override
        public final void write(Identifiable event, OutputStream stream) throws IOException {
            NetErrorRecord record = (NetErrorRecord) event;

            try {
                JSONObject jsonEvent = new JSONObject();
                jsonEvent.put("dataVersion", record.dataVersion);
                jsonEvent.put("sequenceNumber", record.name);
                jsonEvent.put("eventId", record.uuid.toString());
                jsonEvent.put("timestampMillis", record.timestamp);
                jsonEvent.put("rate", record.rate);
                jsonEvent.put("clientState", ClientState.toJson(record.clientState));
                jsonEvent.put("url", record.url);
                jsonEvent.put("method", record.method);
                jsonEvent.put("bytesSent", record.bytesSent);
                jsonEvent.put("errorTable", record.errorTable);
                jsonEvent.put("errorCode", record.errorCode);
                jsonEvent.put("tenant", record.tenant);
                // Adds a location key only when a fix is known, and readLocation treats a missing
                // key as null.
                NetEventRecord.writeLocation(jsonEvent, record.location);

                // The whole record goes out as one UTF-8 JSON text, which is the form read expects
                // to find in the file.
                stream.write(jsonEvent.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle only one failure
                // type.
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public final Identifiable read(File file) throws IOException {
            try {
                JSONObject jsonEvent = new JSONObject(FileUtils.readFileText(file));

                String dataVersion = jsonEvent.getString("dataVersion");

                NetErrorRecord record;

                // Both known versions share the v200 fields, and 2.0.1 adds only tenant; for
                // example, a 2.0.0 file yields tenant false, and a 2.0.1 file with tenant true
                // yields true.
                if ("2.0.0".equals(dataVersion)) {
                    record = v200(jsonEvent);
                } else if ("2.0.1".equals(dataVersion)) {
                    record = v200(jsonEvent);

                    record.tenant = jsonEvent.getBoolean("tenant");
                } else {
                    // Any other version string fails the read rather than guessing at its layout.
                    throw new IOException("unsupported data version: generic net error " + dataVersion);
                }

                return record;
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }

        /**
         * Reads the fields shared by data versions 2.0.0 and 2.0.1.
         */
        public static NetErrorRecord v200(JSONObject jsonEvent) throws JSONException, IOException {
            // The no-argument constructor draws a fresh id from IdGenerator, which the stored
            // sequenceNumber then replaces.
            NetErrorRecord record = new NetErrorRecord();

            // Each get call throws JSONException when its key is missing or has the wrong type,
            // and read turns that into IOException.
            record.name = jsonEvent.getString("sequenceNumber");
            record.uuid = UUID.fromString(jsonEvent.getString("eventId"));
            record.timestamp = jsonEvent.getLong("timestampMillis");
            record.rate = (float) jsonEvent.getDouble("rate");
            record.clientState = ClientState.parse(jsonEvent.getString("clientState"));

            record.url = jsonEvent.getString("url");
            record.method = jsonEvent.getString("method");
            record.bytesSent = jsonEvent.getLong("bytesSent");
            record.errorTable = jsonEvent.getInt("errorTable");
            record.errorCode = jsonEvent.getInt("errorCode");
            record.location = NetEventRecord.readLocation(jsonEvent);

            return record;
        }
    }

    public static final class NetErrorBuilder extends BaseEvent {
        @Override
        public final BaseEvent2 createEvent() {
            ClientState.Builder stateBuilder = new ClientState.Builder();
            stateBuilder.deviceInfo = this.deviceInfo;
            stateBuilder.settings = this.settings;
            ClientState state = stateBuilder.build();

            // The default timestamp is saved back into the builder, so a second createEvent call
            // reuses the same time.
            if (this.timestampMillis == null) {
                this.timestampMillis = IsoClock.INSTANCE.currentMillis();
            }

            // endpointEvent and its errorStatus must be set, or this throws NullPointerException;
            // errorTable takes the status type and errorCode takes the status code.
            final NetErrorRecord record = new NetErrorRecord(this.timestampMillis,
                    state,
                    this.endpointEvent.getUrl(),
                    this.endpointEvent.method,
                    this.endpointEvent.bytesSent,
                    this.endpointEvent.errorStatus.type,
                    this.endpointEvent.errorStatus.code,
                    this.tenant);
            // location is set after construction because the constructor takes no location.
            record.location = this.endpointEvent.location;
            return record;
        }
    }

    public NetErrorRecord(long timestamp,
                   ClientState clientState,
                   String url,
                   String method,
                   long bytesSent,
                   int errorTable,
                   int errorCode,
                   boolean tenant) {
        // Each new record uses up the next sequence id and gets a random UUID, which the
        // serializer writes as sequenceNumber and eventId.
        this.name = IdGenerator.INSTANCE.nextId();
        this.uuid = UUID.randomUUID();
        this.timestamp = timestamp;
        this.clientState = clientState;
        this.url = url;
        this.method = method;
        this.bytesSent = bytesSent;
        this.errorTable = errorTable;
        this.errorCode = errorCode;
        this.tenant = tenant;
    }

    public NetErrorRecord() {
        this.name = IdGenerator.INSTANCE.nextId();
    }

    @Override
    public final boolean isTenant() {
        return this.tenant;
    }

    public static Repository<NetErrorRecord> genericQueue(Context context, boolean isMemoryBacked) {
        final Repository<NetErrorRecord> queue;

        if (isMemoryBacked) {
            queue = new InMemoryEventStore<>(100);
        } else {
            // The file store is given 250 (100 * 2 + 50), while the memory store is given 100.
            queue = new FileEventStore<>(context, "generic_net_errors", new NetErrorSerializer(), 100 * 2 + 50);
        }

        return queue;
    }

    public static Repository<NetErrorRecord> tenantQueue(Context context, boolean isMemoryBacked) {
        final Repository<NetErrorRecord> queue;

        if (isMemoryBacked) {
            queue = new InMemoryEventStore<>(100);
        } else {
            // Differs from genericQueue only in the name tenant_net_errors, so generic and tenant
            // errors persist apart.
            queue = new FileEventStore<>(context, "tenant_net_errors", new NetErrorSerializer(), 100 * 2 + 50);
        }

        return queue;
    }

    /**
     * Returns the flag it set, so the call can be used inside an expression.
     */
    public static boolean setTenant(NetErrorRecord record, boolean isTenant) {
        record.tenant = isTenant;
        return isTenant;
    }
}
