/*
 * Records a completed network request as an event with the client state, and stores it as
 * versioned JSON. The event holds the URL, method, start and end times, byte counts and response
 * code. NetworkEventBuilder gathers device info, settings and the EndpointEvent that measured the
 * request, and build copies that request's timing, size and status into a new event.
 * NetworkEventSerializer writes data version 2.0.1 and reads either 2.0.0 or 2.0.1; the newer
 * version adds the tenant flag. Each built event gets a new sequence id and a random UUID.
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
 * A network event.
 */
public final class NetworkEvent extends BaseEvent2 {
  public boolean        tenant = false;
  /**
   * startTime and endTime are copied from the EndpointEvent's startTimeMillis and endTimeMillis.
   * They are separate from the event timestamp, which is the time build first ran.
   */
  public long           startTime, endTime, bytesReceived, bytesSent;
  public int            responseCode;
  /**
   * Written on every event. parse also accepts 2.0.0, which lacks the tenant key.
   */
  String                dataVersion = "2.0.1";
  public String         url;
  public String         requestMethod;

  /**
   * Used only by the parser: the sequence id generated here is overwritten from JSON, and uuid
   * stays null until it is read.
   */
  private NetworkEvent() {
    this.name = IdGenerator.INSTANCE.nextId();
  }
  /**
   * Every call assigns a new sequence id and a random UUID, so events built from the same builder
   * still differ in identity.
   */
  private NetworkEvent(long timestampMillis, ClientState clientState,
                       String url, String requestMethod, long startTime,
                       long endTime, long bytesReceived, long bytesSent,
                       int responseCode, boolean tenantEvent) {
    this.name = IdGenerator.INSTANCE.nextId();
    this.uuid = UUID.randomUUID();
    this.timestamp = timestampMillis;
    this.clientState = clientState;
    this.url = url;
    this.requestMethod = requestMethod;
    this.startTime = startTime;
    this.endTime = endTime;
    this.bytesReceived = bytesReceived;
    this.bytesSent = bytesSent;
    this.responseCode = responseCode;
    this.tenant = tenantEvent;
  }

  @Override
  public final boolean isTenant() {
    return this.tenant;
  }

  public static final class NetworkEventSerializer implements Repository.EventSerializer {
    @Override
    public final void write(Identifiable value, OutputStream out) throws IOException {
      final NetworkEvent event = (NetworkEvent) value;
      try {
        // The keys written here must match those in fromJson. requestMethod is the key for the
        // method, unlike the method key in network error events.
        final JSONObject json = new JSONObject();
        json.put("dataVersion", event.dataVersion);
        json.put("sequenceNumber", event.name);
        json.put("eventId", event.uuid.toString());
        json.put("timestampMillis", event.timestamp);
        json.put("rate", event.rate);
        json.put("clientState", ClientState.toJson(event.clientState));
        json.put("url", event.url);
        json.put("requestMethod", event.requestMethod);
        json.put("startTime", event.startTime);
        json.put("endTime", event.endTime);
        json.put("bytesReceived", event.bytesReceived);
        json.put("bytesSent", event.bytesSent);
        json.put("responseCode", event.responseCode);
        json.put("tenant", event.tenant);
        // Stored as UTF-8 JSON text, which parse reads back through FileUtils.readFileText.
        out.write(json.toString().getBytes("UTF8"));
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }
    @Override
    public final Identifiable read(File file) throws IOException {
      return parse(file);
    }
    private static NetworkEvent parse(File file) throws IOException {
      try {
        final JSONObject json = new JSONObject(FileUtils.readFileText(file));
        final String dataVersion = json.getString("dataVersion");
        final NetworkEvent event;
        // 2.0.0 files load with tenant false. A 2.0.1 file must contain the tenant key, and
        // getBoolean throws if it is missing, which becomes IOException.
        if ("2.0.0".equals(dataVersion)) {
          event = fromJson(json);
        } else if ("2.0.1".equals(dataVersion)) {
          event = fromJson(json);
          event.tenant = json.getBoolean("tenant");
        } else throw new IOException("unsupported data version: "
                                     + "generic net event " + dataVersion);
        return event;
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }
    /**
     * Reads the fields common to both versions. Each strict getter throws JSONException on a
     * missing or mistyped key, for example a non-numeric responseCode, and parse turns that into
     * IOException.
     */
    private static NetworkEvent fromJson(JSONObject json) throws JSONException, IOException {
      final NetworkEvent event = new NetworkEvent();
      event.name = json.getString("sequenceNumber");
      event.uuid = UUID.fromString(json.getString("eventId"));
      event.timestamp = json.getLong("timestampMillis");
      event.rate = (float) json.getDouble("rate");
      event.clientState = ClientState.parse(json.getString("clientState"));
      event.url = json.getString("url");
      event.requestMethod = json.getString("requestMethod");
      event.startTime = json.getLong("startTime");
      event.endTime = json.getLong("endTime");
      event.bytesReceived = json.getLong("bytesReceived");
      event.bytesSent = json.getLong("bytesSent");
      event.responseCode = json.getInt("responseCode");
      return event;
    }
  }

  /**
   * Step interfaces make device info, settings and network context mandatory, in that order,
   * before build.
   */
  public interface DeviceInfoStep {
    SettingsStep withDeviceInfo(DeviceInfo deviceInfo);
  }
  public interface SettingsStep {
    NetworkContextStep withSettings(AppSettings settings);
  }
  public interface NetworkContextStep {
    NetworkEventBuilder withNetworkContext(EndpointEvent networkContext);
  }

  public static final class NetworkEventBuilder
      implements DeviceInfoStep, SettingsStep, NetworkContextStep {
    /**
     * tenant sits outside the step chain; set it before build to have the event report itself as a
     * tenant event.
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
    public final NetworkEventBuilder withNetworkContext(EndpointEvent networkContext) {
      this.networkContext = networkContext;
      return this;
    }

    /**
     * networkContext must be non-null, since its fields are read directly. responseCode comes from
     * its statusCode and requestMethod from its method. The first build fixes the timestamp from
     * IsoClock, and later builds on the same builder reuse it.
     */
    public final NetworkEvent build() {
      final ClientState state = new ClientState.Builder()
                                               .withDeviceInfo(this.deviceInfo)
                                               .withConfig(this.settings).build();
      if (this.timestamp == null)
        this.timestamp = IsoClock.INSTANCE.currentMillis();
      return new NetworkEvent(this.timestamp,
                              state,
                              this.networkContext.getUrl(),
                              this.networkContext.method,
                              this.networkContext.startTimeMillis,
                              this.networkContext.endTimeMillis,
                              this.networkContext.bytesReceived,
                              this.networkContext.bytesSent,
                              this.networkContext.statusCode,
                              this.tenant
                             );
    }
  }
}
