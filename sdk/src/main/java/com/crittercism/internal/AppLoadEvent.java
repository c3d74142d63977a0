/*
 * Holds one app load record, together with its file serializer, its two store factories and a
 * builder. The builder merges device info and settings into a ClientState and stamps the current
 * time if no time was set. It then creates an event with a random UUID and the next sequential
 * name. The serializer writes a single UTF-8 JSON object tagged "2.0.1". It reads back "2.0.0",
 * which leaves the tenant flag false, or "2.0.1", which takes the flag from "tenant". Generic and
 * tenant app loads are kept in separate stores, each created with the value 10.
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

import com.crittercism.app.AppSettings;

/**
 * An app load record. tenantOnly also decides isTenant and is persisted only in data version
 * 2.0.1.
 */
public final class AppLoadEvent extends BaseEvent2 {
    public String dataVersion;
    public int eventType;
    public boolean tenantOnly;

    /**
     * Sets no uuid, timestamp or client state; fromJson fills these after calling it.
     */
    public AppLoadEvent() {
        name = IdGenerator.INSTANCE.nextId();
        dataVersion = "2.0.1";
        eventType = 1;
        tenantOnly = false;
    }

    public AppLoadEvent(long timestamp, ClientState metadata, boolean tenantOnly) {
        name = IdGenerator.INSTANCE.nextId();
        uuid = UUID.randomUUID();
        this.timestamp = timestamp;
        this.clientState = metadata;
        this.dataVersion = "2.0.1";
        eventType = 1;
        this.tenantOnly = tenantOnly;
    }

    /**
     * When inMemory is true, nothing is written to disk. Otherwise events go under
     * "generic_app_loads". The tenant store differs only in its directory name, so the two never
     * share files.
     */
    public static Repository<AppLoadEvent> createGenericStore(Context context, boolean inMemory) {
        if (inMemory) {
            return new InMemoryEventStore<>(10);
        }
        return new FileEventStore<>(context, "generic_app_loads", new AppLoadEventSerializer(), 10);
    }

    public static Repository<AppLoadEvent> createTenantStore(Context context, boolean inMemory) {
        if (inMemory) {
            return new InMemoryEventStore<>(10);
        }
        return new FileEventStore<>(context, "tenant_app_loads", new AppLoadEventSerializer(), 10);
    }

    /**
     * Returns the value it was given, so a caller can use the result directly.
     */
    public static boolean setTenantOnly(AppLoadEvent event, boolean tenantOnly) {
        event.tenantOnly = tenantOnly;
        return tenantOnly;
    }

    @Override
    public final boolean isTenant() {
        return tenantOnly;
    }

    public static AppLoadBuilder builder() {
        return new AppLoadEventBuilder();
    }

    public static final class AppLoadEventSerializer implements FileEventStore.EventSerializer {
        @Override
        public final void write(Identifiable item, OutputStream output) {
            try {
                AppLoadEvent evt = (AppLoadEvent) item;
                try {
                    JSONObject json = new JSONObject();
                    json.put("dataVersion", evt.dataVersion);
                    json.put("sequenceNumber", evt.name);
                    // uuid must be set. An event from the no-arg constructor that fromJson has not
                    // filled throws NullPointerException here, and the outer catch rethrows it.
                    json.put("eventId", evt.uuid.toString());
                    json.put("timestampMillis", evt.timestamp);
                    json.put("rate", evt.rate);
                    json.put("clientState", ClientState.toJson(evt.clientState));
                    json.put("type", EventTypes.ordinal(evt.eventType));
                    json.put("tenant", evt.tenantOnly);
                    output.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    // JSON failures become IOException, so callers see one checked type from
                    // write.
                    throw new IOException(e.getMessage());
                }
            } catch (Throwable thrown) {
                // sneakyThrow rethrows the original throwable unchanged, which lets a checked
                // IOException escape a method that declares none.
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public final Identifiable read(File file) {
            try {
                try {
                    JSONObject json = new JSONObject(FileUtils.readFileText(file));
                    String version = json.getString("dataVersion");
                    // "2.0.0" records have no "tenant" key, so tenantOnly keeps the false set by
                    // the no-arg constructor.
                    if ("2.0.0".equals(version)) {
                        return fromJson(json);
                    } else if ("2.0.1".equals(version)) {
                        AppLoadEvent evt = fromJson(json);
                        // In a "2.0.1" record a missing "tenant" key throws JSONException, which
                        // surfaces as IOException.
                        AppLoadEvent.setTenantOnly(evt, json.getBoolean("tenant"));
                        return evt;
                    } else {
                        // Any other version, for example "2.0.2", is rejected rather than read in
                        // part.
                        throw new IOException("unsupported data version: generic appload " + version);
                    }
                } catch (JSONException e) {
                    throw new IOException(e.getMessage());
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public static AppLoadEvent fromJson(JSONObject json) throws JSONException, IOException {
            AppLoadEvent evt = new AppLoadEvent();
            evt.name = json.getString("sequenceNumber");
            evt.uuid = UUID.fromString(json.getString("eventId"));
            evt.timestamp = json.getLong("timestampMillis");
            evt.rate = (float) json.getDouble("rate");
            evt.clientState = ClientState.parse(json.getString("clientState"));
            // The stored "type" indexes into EventTypes.values(1); a value outside that array
            // throws ArrayIndexOutOfBoundsException.
            evt.eventType = EventTypes.values(1)[json.getInt("type")];
            return evt;
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // T is inferred as an unchecked type at the call site, and the cast is erased, so the
            // throwable is thrown exactly as received.
            throw (T) thrown;
        }
    }

    public static final class AppLoadEventBuilder implements AppLoadBuilder, AppLoadFactory {
        public DeviceInfo session;
        public AppSettings appSettings;
        public Long timestamp;
        public boolean tenantOnly;

        public AppLoadEventBuilder() {
            tenantOnly = false;
        }

        public final AppLoadEventBuilder withSession(DeviceInfo session) {
            this.session = session;
            return this;
        }

        public final AppLoadEventBuilder withAppSettings(AppSettings settings) {
            appSettings = settings;
            return this;
        }

        public final AppLoadEvent build() {
            ClientState.Builder metadataBuilder = new ClientState.Builder();
            metadataBuilder.deviceInfo = session;
            metadataBuilder.settings = appSettings;
            ClientState metadata = metadataBuilder.build();
            // The filled-in time is stored in the field, so a second build() on the same builder
            // reuses the first time.
            if (timestamp == null) {
                timestamp = IsoClock.INSTANCE.currentMillis();
            }
            return new AppLoadEvent(timestamp, metadata, tenantOnly);
        }
    }

    public interface AppLoadFactory {
    }

    public interface AppLoadBuilder {
    }
}
