/*
 * Builds breadcrumb events and converts them to and from JSON for storage. Factory methods fill a
 * Builder with device info, settings, a type number and a message, and setMessage caps the message
 * at 255 characters. build wraps device info and settings in a ClientState and fills in the
 * current time if none was set. BreadcrumbSerializer writes every field tagged with the object's
 * dataVersion, and reads versions 2.0.0 to 2.0.2, each adding fields to the one before.
 * createGenericStore and createTenantStore pick an in-memory or file-backed Repository under
 * different store names.
 */
package com.crittercism.internal;

import android.content.Context;

import com.crittercism.app.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A breadcrumb event. It is stored as JSON tagged with dataVersion, and isTenant reports its
 * tenant flag.
 */
public final class Breadcrumb extends BaseEvent2 {
    /**
     * Serializer handed to FileEventStore; write and read must agree on key names, since read
     * looks up each key written here.
     */
    public static final class BreadcrumbSerializer implements FileEventStore.EventSerializer {
        @Override
        public final void write(Identifiable event, OutputStream outputStream) throws IOException {
            // The cast means only Breadcrumb instances can be written; any other Identifiable
            // throws ClassCastException.
            final Breadcrumb breadcrumb = (Breadcrumb) event;
            try {
                final JSONObject jsonObject = new JSONObject();
                // The version written is the object's own field, which defaults to 2.0.2 and is
                // not set by read, so a crumb read from an older format is written back as 2.0.2.
                jsonObject.put("dataVersion", breadcrumb.dataVersion);
                // The generated id held in name is stored under the key sequenceNumber, and
                // fromJsonV200 reads it back from that key.
                jsonObject.put("sequenceNumber", breadcrumb.name);
                jsonObject.put("eventId", breadcrumb.uuid.toString());
                jsonObject.put("timestampMillis", breadcrumb.timestamp);
                jsonObject.put("rate", breadcrumb.rate);
                jsonObject.put("clientState", ClientState.toJson(breadcrumb.clientState));
                // This is stored as an index and read back by indexing EventTypes.values(2),
                // so the two mappings must agree.
                jsonObject.put("breadcrumbType", EventTypes.ordinal(breadcrumb.breadcrumbType));
                jsonObject.put("name", breadcrumb.message);
                // The key is left out when userflowId is null; reading 2.0.2 treats a missing key
                // or empty string as null.
                if (breadcrumb.userflowId != null) {
                    jsonObject.put("userflowId", breadcrumb.userflowId.toString());
                }
                jsonObject.put("tenant", breadcrumb.tenant);
                outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException error) {
                // Store callers see JSON failures only as IOException carrying the original
                // message.
                throw new IOException(error.getMessage());
            }
        }

        @Override
        public final Identifiable read(File file) throws IOException {
            try {
                final JSONObject obj = new JSONObject(FileUtils.readFileText(file));
                String version = obj.getString("dataVersion");
                Breadcrumb breadcrumb;

                // Every version reads the 2.0.0 fields first; 2.0.1 adds a required tenant flag
                // and 2.0.2 an optional userflow id, so a 2.0.0 file comes back with tenant false
                // and no userflow id.
                if ("2.0.0".equals(version)) {
                    breadcrumb = fromJsonV200(obj);
                } else if ("2.0.1".equals(version)) {
                    breadcrumb = fromJsonV200(obj);
                    // getBoolean throws JSONException when tenant is absent, which surfaces from
                    // read as IOException.
                    Breadcrumb.setTenant(breadcrumb, obj.getBoolean("tenant"));
                } else if ("2.0.2".equals(version)) {
                    breadcrumb = fromJsonV200(obj);
                    Breadcrumb.setTenant(breadcrumb, obj.getBoolean("tenant"));
                    String userflowId = obj.optString("userflowId", "");
                    breadcrumb.userflowId = userflowId.isEmpty() ? null : UUID.fromString(userflowId);
                } else {
                    // Any other version string, a newer one included, makes the whole file
                    // unreadable rather than partly parsed.
                    throw new IOException("unsupported data version: generic breadcrumb " + version);
                }
                return breadcrumb;
            } catch (JSONException error) {
                throw new IOException(error.getMessage());
            }
        }

        /**
         * Reads the fields shared by all versions into a fresh Breadcrumb; the stored
         * sequenceNumber replaces the name the no-arg constructor generated, and uuid comes only
         * from eventId.
         */
        public static Breadcrumb fromJsonV200(JSONObject obj) throws JSONException, IOException {
            final Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.name = obj.getString("sequenceNumber");
            breadcrumb.uuid = UUID.fromString(obj.getString("eventId"));
            breadcrumb.timestamp = obj.getLong("timestampMillis");
            breadcrumb.rate = (float) obj.getDouble("rate");
            breadcrumb.clientState = ClientState.parse(obj.getString("clientState"));
            // An index outside the EventTypes.values(2) array throws
            // ArrayIndexOutOfBoundsException out of read.
            breadcrumb.breadcrumbType = EventTypes.values(2)[obj.getInt("breadcrumbType")];
            breadcrumb.message = obj.getString("name");
            return breadcrumb;
        }
    }

    /**
     * Mutable holder of breadcrumb inputs; callers set fields directly or through setMessage, then
     * call build.
     */
    public static final class Builder {
        public DeviceInfo deviceInfo;
        public AppSettings appConfig;
        public String message;
        public int breadcrumbType;
        public Long timestampMillis;
        public UUID userflowId;
        public boolean tenant = false;

        public final Builder setMessage(final String message) {
            // Messages longer than 255 characters keep only their first 255, so a 300-character
            // message is cut to characters 0 to 254 and both logs note it. A null message throws
            // NullPointerException.
            if (message.length() > 255) {
                final int truncatedLength = 255;
                this.message = message.substring(0, truncatedLength);
                Logger.debug("breadcrumb exceeded max chars");

                final StringBuilder details = new StringBuilder();
                details.append("truncating a breadcrumb of length ");
                details.append(message.length());
                details.append(" which exceeded max chars ");
                details.append(truncatedLength);

                Logger.verbose(details.toString());
            } else {
                this.message = message;
            }

            // Returning the builder lets factory methods chain, as createConnectionChange does.
            return this;
        }

        public final Breadcrumb build() {
            final ClientState.Builder metadataBuilder = new ClientState.Builder();
            metadataBuilder.deviceInfo = deviceInfo;
            metadataBuilder.settings = appConfig;
            final ClientState metadata = metadataBuilder.build();

            // Builders that never set a time, such as the one from createConnectionChange, get the
            // clock's current time. The value is written back into the builder, so a second build
            // reuses it.
            if (timestampMillis == null) {
                timestampMillis = IsoClock.INSTANCE.currentMillis();
            }

            return new Breadcrumb(metadata, breadcrumbType, message, userflowId, timestampMillis, tenant);
        }
    }

    /**
     * Version tag written by BreadcrumbSerializer; read accepts 2.0.0, 2.0.1 and 2.0.2.
     */
    public String dataVersion = "2.0.2";
    public int breadcrumbType;
    public String message;
    public UUID userflowId;
    public boolean tenant = false;

    /**
     * Create a Breadcrumb
     *
     * @param metadata {@link ClientState} with all metadata such as device, app params, etc
     * @param breadcrumbType breadcrumb type number
     * @param message {@link String} text of this crumb
     * @param userflowId id of the related userflow, may be null
     * @param timestamp marking when this breadcrumb occurred
     * @param tenant whether this breadcrumb belongs to the tenant
     */
    public Breadcrumb(ClientState metadata, int breadcrumbType, String message, UUID userflowId, long timestamp, boolean tenant) {
        // Every crumb gets a fresh generated name and a random UUID, so two builds from the same
        // builder still give distinct events.
        this.name = IdGenerator.INSTANCE.nextId();
        uuid = UUID.randomUUID();
        this.clientState = metadata;
        this.breadcrumbType = breadcrumbType;
        this.message = message;
        this.userflowId = userflowId;
        this.timestamp = timestamp;
        this.tenant = tenant;
    }

    /**
     * used for deserialization
     */
    public Breadcrumb() {
        // Only name is set here; fromJsonV200 overwrites it and sets uuid and the other fields
        // from JSON.
        name = IdGenerator.INSTANCE.nextId();
    }

    /**
     * creates a new breadcrumb for a session start
     */
    public static Builder createSessionStart(DeviceInfo deviceInfo, AppSettings appConfig, Date crumbTime) {
        final Builder builder = new Builder();
        builder.deviceInfo = deviceInfo;
        builder.appConfig = appConfig;
        // Session start crumbs use type 2, the same as connection changes, while message crumbs
        // use type 1.
        builder.breadcrumbType = 2;
        builder.setMessage("Session Start");
        // The caller's Date sets the time; a Date of 1000 ms gives timestampMillis 1000.
        builder.timestampMillis = crumbTime.getTime();
        return builder;
    }

    /**
     * creates a new breadcrumb for a basic text message
     */
    public static Builder createWithMessage(DeviceInfo deviceInfo, AppSettings appConfig, String message) {
        final Builder builder = new Builder();
        builder.deviceInfo = deviceInfo;
        builder.appConfig = appConfig;
        builder.breadcrumbType = 1;
        builder.setMessage(message);
        // The time is read when the factory runs, not at build.
        builder.timestampMillis = IsoClock.INSTANCE.currentMillis();
        return builder;
    }

    /**
     * creates a new breadcrumb for a basic text message at the given time
     */
    public static Builder createWithMessageAt(DeviceInfo deviceInfo, AppSettings appConfig, Date crumbTime, String message) {
        final Builder builder = new Builder();
        builder.deviceInfo = deviceInfo;
        builder.appConfig = appConfig;
        builder.breadcrumbType = 1;
        builder.setMessage(message);
        builder.timestampMillis = crumbTime.getTime();
        return builder;
    }

    /**
     * creates a new breadcrumb for a connectivity loss or gain
     *
     * @param connectionState change in connectivity; 4 means the connection was lost
     */
    public static Builder createConnectionChange(DeviceInfo deviceInfo,
                                                 AppSettings appConfig,
                                                 int connectionState,
                                                 String networkCarrier)
    {
        String status;

        // Any state other than DISCONNECTED is reported as gained, and the carrier name is
        // appended after the status text.
        if (connectionState == Connectivity.ConnectionState.DISCONNECTED) {
            status = "Connection lost: ";
        } else {
            status = "Connection gained: ";
        }

        final Builder builder = new Builder();
        builder.deviceInfo = deviceInfo;
        builder.appConfig = appConfig;
        builder.breadcrumbType = 2;
        return builder.setMessage(StringConcat.concat(status, networkCarrier));
    }

    /**
     * inMemory picks an InMemoryEventStore created with 100; otherwise a FileEventStore named
     * generic_breadcrumbs, using this serializer and 250.
     */
    public static Repository<Breadcrumb> createGenericStore(Context context, boolean inMemory) {
        if (inMemory) {
            return new InMemoryEventStore<>(100);
        }
        return new FileEventStore<>(context, "generic_breadcrumbs", new BreadcrumbSerializer(), 250);
    }

    /**
     * Same choice as createGenericStore, but under the name tenant_breadcrumbs, so tenant crumbs
     * use a separate file store from generic ones.
     */
    public static Repository<Breadcrumb> createTenantStore(Context context, boolean inMemory) {
        if (inMemory) {
            return new InMemoryEventStore<>(100);
        }
        return new FileEventStore<>(context, "tenant_breadcrumbs", new BreadcrumbSerializer(), 250);
    }

    /**
     * Returns the value it stored so the call can be used inline.
     */
    public static boolean setTenant(Breadcrumb breadcrumb, boolean tenant) {
        breadcrumb.tenant = tenant;
        return tenant;
    }

    @Override
    public final boolean isTenant() {
        return tenant;
    }
}
