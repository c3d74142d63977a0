/*
 * Turns a list of user-flow events into one upload request for the same generic event endpoint
 * used for plugin exceptions. It returns null unless the user-flow protocol setting allows version
 * 2.3.0 and a base URL is known. For each event, it merges client state, flow timing and outcome
 * fields, and carrier fields into one flat map. That map is queued under the type "user_flow".
 * Timing values sent to the server are derived from the event's start time and its timestamp.
 */
package com.crittercism.internal;

import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.crittercism.app.AppSettings;

public final class GenericUserflowRequestBuilder extends RequestBuilder {

  /**
   * Read on every build call, so each batch is checked against the current protocol versions.
   */
  private AppSettings config;

  public GenericUserflowRequestBuilder(final DeviceInfo appInfo, final AppSettings config) {
    super(appInfo);
    this.config = config;
  }

  @Override
  public final HttpRequest build(final EndpointConfig endpoints, final List events)
      throws MalformedURLException {
    final Map<String, String> headers;
    final EventUploadRequest.EventUploadRequestBuilder builder;
    final URL url;
    final String protocolVersions = config.get(AppSettings.USERFLOW_PROTOCOL_VERSIONS);
    final ProtocolVersions versions = new ProtocolVersions(protocolVersions);
    Logger.debug("supported protocol versions: "+protocolVersions);
    // This builder is gated by the USERFLOW_PROTOCOL_VERSIONS setting.
    if (!versions.supports230) {
      Logger.debug("no protocol version supported: "+protocolVersions);
      return null;
    }
    // A missing base URL returns null, just like the version gate above, so the caller cannot tell
    // the two cases apart from the result.
    if (null == endpoints.baseUrl) {
      Logger.debug("no hostname for generic user flow events; will try reporting again later");
      return null;
    }
    url = new URL(endpoints.baseUrl, "/api/v2/protocol/event/u/apteligent");
    headers = HttpRequest.defaultHeaders(appInfo);
    final EventUploadRequest.EventUploadRequestBuilder requestBuilder = new EventUploadRequest.EventUploadRequestBuilder();
    requestBuilder.url = url;
    builder = requestBuilder.headers(headers);
    // Every element must be a UserFlowEvent, or the cast throws.
    for (final Identifiable event : (List<Identifiable>) events) {
      final UserFlowEvent userflowEvent = (UserFlowEvent) event;
      final long timestampMillis = userflowEvent.timestamp;

      final Map<String, Object> data = new HashMap<String, Object>();
      Map<String, Object> clientState = new HashMap<String, Object>();
      clientState.put("app_id", userflowEvent.clientState.appId);
      clientState.put("app_version", userflowEvent.clientState.appVersion);
      clientState.put("app_version_code", userflowEvent.clientState.appVersionCode);
      // A malformed or null device UUID throws here and ends the whole build, not just this event.
      clientState.put("device_uuid", UUID.fromString(userflowEvent.clientState.deviceUuid));
      clientState.put("device_model", userflowEvent.clientState.deviceModel);
      clientState.put("library_version", userflowEvent.clientState.libraryVersion);
      clientState.put("platform", "android");
      clientState.put("system_name", userflowEvent.clientState.systemName);
      clientState.put("system_version", userflowEvent.clientState.systemVersion);

      if (StringUtils.isNotEmpty(userflowEvent.clientState.userName)) {
        clientState.put("user_name", userflowEvent.clientState.userName);
      }

      if (StringUtils.isNotEmpty(userflowEvent.clientState.appConfigAppName)) {
        clientState.put("app_config_app_name", userflowEvent.clientState.appConfigAppName);
      }

      data.putAll(clientState);
      // Kept in step with the supports230 gate, so only a 2.3.0 payload is ever sent.
      data.put("protocol_version", "2.3.0");

      final Map<String, Object> userflowPayload = new HashMap<String, Object>();
      userflowPayload.put("rate", userflowEvent.rate);
      // The stored type is one higher than the value sent; for example, a stored type of 1 goes
      // out as 0.
      userflowPayload.put("user_flow_type", userflowEvent.type - 1);
      userflowPayload.put("name", userflowEvent.flowName);
      // The state is shifted down by one in the same way as the type.
      userflowPayload.put("state", userflowEvent.state - 1);
      userflowPayload.put("start_time", new Date(userflowEvent.startTime));
      // The end time is the event's own timestamp, the same instant used as the envelope time
      // below.
      userflowPayload.put("end_time", new Date(userflowEvent.timestamp));
      userflowPayload.put("user_flow_timeout_millis", userflowEvent.timeout);
      final Integer value = userflowEvent.value;
      // Value is optional and is omitted when null, rather than sent as zero.
      if (null != value) {
        userflowPayload.put("value", value);
      }
      // For example, a start of 1000 and a timestamp of 4500 give 3500 ms. No check keeps this
      // value from going negative.
      userflowPayload.put("elapsed_time_millis",
          userflowEvent.timestamp - userflowEvent.startTime);
      final Long activeTimeMillis = userflowEvent.activeTime;
      // Active time is sent only on API level 14 or above, and only when it was recorded.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && null != activeTimeMillis) {
        userflowPayload.put("active_time_millis", activeTimeMillis);
      }
      final UUID crashId = userflowEvent.crashId;
      if (null != crashId) {
        userflowPayload.put("crash_id", crashId);
      }
      data.putAll(userflowPayload);

      final Map<String, Object> carrierPayload = new HashMap<String, Object>();
      carrierPayload.put("carrier", userflowEvent.clientState.carrier);
      carrierPayload.put("mcc", userflowEvent.clientState.mcc);
      carrierPayload.put("mnc", userflowEvent.clientState.mnc);
      carrierPayload.put("locale", userflowEvent.clientState.locale);
      data.putAll(carrierPayload);

      // The event uuid becomes the envelope id, and the timestamp becomes the envelope time.
      builder.addEvent(new EventJsonWriter("user_flow", new Date(timestampMillis),
          userflowEvent.uuid, data));
    }
    // All events share the single URL and header set that was configured before the loop.
    final EventUploadRequest request = builder.build();
    Logger.debug("created request for generic user flow events");
    return request;
  }
}
