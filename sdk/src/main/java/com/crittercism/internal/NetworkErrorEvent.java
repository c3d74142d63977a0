/*
 * Records a failed network request as an event with the client state, and stores it as versioned
 * JSON. The event holds the URL, method, bytes sent and an error type and code.
 * NetworkErrorEventBuilder takes device info, settings and an EndpointEvent describing the
 * request, and build copies the request details out of that EndpointEvent.
 * NetworkErrorEventSerializer writes data version 2.0.1 and reads both 2.0.0 and 2.0.1; only the
 * newer version carries the tenant flag. isTenant reports the flag that was set on the builder.
 */
package com.crittercism.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import com.crittercism.app.AppSettings;

/**
 * A network error event.
 */
public final class NetworkErrorEvent extends BaseEvent2 {
  public boolean        tenant = false;
  /**
   * errorTable holds the error status type and errorCode holds its code, both copied from the
   * EndpointEvent's errorStatus.
   */
  public int            errorTable, errorCode;
  public long           bytesSent;
  /**
   * Written on every event. parse also accepts 2.0.0 files, which have no tenant key.
   */
  String                dataVersion = "2.0.1";
  public String         url;
  public String         method;

  /**
   * Used only by the parser: the generated sequence id is overwritten from JSON, and uuid stays
   * null until it is read.
   */
  private NetworkErrorEvent() {
    this.name = IdGenerator.INSTANCE.nextId();
  }
  /**
   * Each call takes a new sequence id and a random UUID, so every built event has its own
   * identity.
   */
  private NetworkErrorEvent(long timestampMillis, ClientState clientState,
                           String url, String method, long bytesSent,
                           int errorTable, int errorCode, boolean tenantEvent) {
    this.name = IdGenerator.INSTANCE.nextId();
    this.uuid = UUID.randomUUID();
    this.timestamp = timestampMillis;
    this.clientState = clientState;
    this.url = url;
    this.method = method;
    this.bytesSent = bytesSent;
    this.errorTable = errorTable;
    this.errorCode = errorCode;
    this.tenant = tenantEvent;
  }

  @Override
  public final boolean isTenant() {
    return this.tenant;
  }

  public static final class NetworkErrorEventSerializer implements Repository.EventSerializer {
    @Override
    public final void write(Identifiable value, OutputStream out) throws IOException {
      final NetworkErrorEvent event = (NetworkErrorEvent) value;
      try {
        final JSONObject json = new JSONObject();
        json.put("dataVersion", event.dataVersion);
        // The inherited name field is stored under the key sequenceNumber, and fromJson reads it
        // back from the same key.
        json.put("sequenceNumber", event.name);
        json.put("eventId", event.uuid.toString());
        json.put("timestampMillis", event.timestamp);
        json.put("rate", event.rate);
        json.put("clientState", ClientState.toJson(event.clientState));
        json.put("url", event.url);
        json.put("method", event.method);
        json.put("bytesSent", event.bytesSent);
        json.put("errorTable", event.errorTable);
        json.put("errorCode", event.errorCode);
        json.put("tenant", event.tenant);
        out.write(json.toString().getBytes("UTF8"));
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }
    @Override
    public final Identifiable read(File file) throws IOException {
      return parse(file);
    }
    private static NetworkErrorEvent parse(File file) throws IOException {
      try {
        final JSONObject json = new JSONObject(FileUtils.readFileText(file));
        final String dataVersion = json.getString("dataVersion");
        final NetworkErrorEvent event;
        // 2.0.0 events load with tenant false. A 2.0.1 file must contain the tenant key, and
        // getBoolean throws if the key is missing, which parse reports as IOException.
        if ("2.0.0".equals(dataVersion)) {
          event = fromJson(json);
        } else if ("2.0.1".equals(dataVersion)) {
          event = fromJson(json);
          event.tenant = json.getBoolean("tenant");
        } else throw new IOException(
            "unsupported data version: generic net error " + dataVersion);
        return event;
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }
    /**
     * Reads the fields common to both versions. Every key is required, so a missing one raises
     * JSONException, which parse turns into IOException.
     */
    private static NetworkErrorEvent fromJson(JSONObject json) throws JSONException, IOException {
      final NetworkErrorEvent event = new NetworkErrorEvent();
      event.name = json.getString("sequenceNumber");
      event.uuid = UUID.fromString(json.getString("eventId"));
      event.timestamp = json.getLong("timestampMillis");
      event.rate = (float) json.getDouble("rate");
      event.clientState = ClientState.parse(json.getString("clientState"));
      event.url = json.getString("url");
      event.method = json.getString("method");
      event.bytesSent = json.getLong("bytesSent");
      event.errorTable = json.getInt("errorTable");
      event.errorCode = json.getInt("errorCode");
      return event;
    }
  }

  /**
   * Step interfaces force device info, settings and network context to be supplied, in that
   * order, before build.
   */
  public interface DeviceInfoStep {
    SettingsStep withDeviceInfo(DeviceInfo deviceInfo);
  }
  public interface SettingsStep {
    NetworkContextStep withSettings(AppSettings settings);
  }
  public interface NetworkContextStep {
    NetworkErrorEventBuilder withNetworkContext(EndpointEvent networkContext);
  }

  public static final class NetworkErrorEventBuilder
      implements DeviceInfoStep, SettingsStep, NetworkContextStep {
    /**
     * tenant sits outside the step chain; set it before build to mark the event as a tenant event,
     * which isTenant then reports.
     */
    public boolean tenant = false;
    private DeviceInfo deviceInfo;
    private AppSettings settings;
    private EndpointEvent networkContext;
    private Long timestamp;

    @Override
    public final SettingsStep withDeviceInfo(DeviceInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
      return this;
    }
    @Override
    public final NetworkContextStep withSettings(AppSettings settings) {
      this.settings = settings;
      return this;
    }
    @Override
    public final NetworkErrorEventBuilder withNetworkContext(EndpointEvent networkContext) {
      this.networkContext = networkContext;
      return this;
    }
    /**
     * networkContext must be non-null and must carry an errorStatus, because build reads its type
     * and code directly. The builder has no timestamp setter, so the first build takes the
     * IsoClock time and later builds reuse it.
     */
    public final NetworkErrorEvent build() {
      final ClientState state = new ClientState.Builder()
                                               .withDeviceInfo(this.deviceInfo)
                                               .withConfig(this.settings).build();
      if (this.timestamp == null)
        this.timestamp = IsoClock.INSTANCE.currentMillis();
      return new NetworkErrorEvent(this.timestamp,
                                   state,
                                   this.networkContext.getUrl(),
                                   this.networkContext.method,
                                   this.networkContext.bytesSent,
                                   this.networkContext.errorStatus.type,
                                   this.networkContext.errorStatus.code,
                                   this.tenant
                                  );
    }
  }
}
