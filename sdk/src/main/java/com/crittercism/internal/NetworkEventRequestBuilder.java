/*
 * Builds the upload request for successful network call records. It uses the same protocol-version
 * gate and host check as the network error builder, returning null when either fails. Each
 * record's common part carries app, device and OS identity, and its event part carries the call's
 * URL, method, timing, byte counts, status and location. The shared buildRequest assembles the
 * records under the event name "net_event".
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.crittercism.app.AppSettings;

public final class NetworkEventRequestBuilder extends EventPayloadBuilder {

  public AppSettings settings;

  public NetworkEventRequestBuilder(final DeviceInfo deviceInfo, final AppSettings settings) {
    super(deviceInfo);
    this.settings = settings;
  }

  @NonNull
  @Override
  public final Map<String, Object> getCommonFields(@NonNull final Identifiable event) {
    // The cast limits this builder to NetEventRecord; any other event type throws
    // ClassCastException.
    NetEventRecord netEvent = (NetEventRecord) event;
    final Map<String, Object> data = new HashMap<>();
    data.put("app_id", netEvent.clientState.appId);
    data.put("app_version", netEvent.clientState.appVersion);
    data.put("app_version_code", netEvent.clientState.appVersionCode);
    // A deviceUuid that is not valid UUID text throws here and aborts the map.
    data.put("device_uuid", UUID.fromString(netEvent.clientState.deviceUuid));
    data.put("device_model", netEvent.clientState.deviceModel);
    data.put("library_version", netEvent.clientState.libraryVersion);
    data.put("platform", "android");
    data.put("system_name", netEvent.clientState.systemName);
    data.put("system_version", netEvent.clientState.systemVersion);
    // The user name and app-config name are sent only when they pass isNotBlank.
    if (StringUtils.isNotBlank(netEvent.clientState.userName)) {
      data.put("user_name", netEvent.clientState.userName);
    }
    if (StringUtils.isNotBlank(netEvent.clientState.appConfigAppName)) {
      data.put("app_config_app_name", netEvent.clientState.appConfigAppName);
    }
    return data;
  }

  @Override
  public final Map<String, Object> getEventFields(@NonNull final Identifiable event) {
    NetEventRecord netEvent = (NetEventRecord) event;
    final Map<String, Object> data = new HashMap<>();
    data.put("rate", netEvent.rate);
    data.put("url", netEvent.url);
    data.put("http_method", netEvent.requestMethod);
    // The start and end times are held as epoch milliseconds and are wrapped as Date, so they are
    // serialized as dates rather than as raw numbers.
    data.put("start_time", new Date(netEvent.startTime));
    data.put("end_time", new Date(netEvent.endTime));
    data.put("bytes_received", netEvent.bytesReceived);
    data.put("bytes_sent", netEvent.bytesSent);
    data.put("http_status_code", netEvent.responseCode);
    putLocation(data, netEvent.location);
    return data;
  }

  @Override
  public final HttpRequest build(@NonNull final EndpointConfig endpoint,
                                 @NonNull final List events)
      throws MalformedURLException {
    final EventUploadRequest request;
    final String supportedVersions = AppSettings.NETWORK_PROTOCOL_VERSIONS.get(settings.getStore());
    boolean supported = false;
    // For example, "2.3.0,2.4.0" splits into {"2.3.0","2.4.0"}, which contains "2.3.0", so the
    // request is built; an empty or null setting leaves it unsupported.
    if (supportedVersions != null && supportedVersions.trim().length() > 0) {
      final String[] versions = supportedVersions.split(",");
      final HashSet<String> versionSet = new HashSet<>(Arrays.asList(versions));
      supported = versionSet.contains("2.3.0");
    }
    LogUtil.logWithPrefix("supported network event protocol versions: ", supportedVersions);
    // Both failure branches return null and only log, so the caller decides when to retry.
    if (!supported) {
      LogUtil.logWithPrefix("no network event protocol version supported: ", supportedVersions);
      request = null;
    } else if (endpoint.baseUrl == null) {
      Logger.debug("no hostname for generic network events; will try reporting again later");
      request = null;
    } else {
      final URL url = new URL(endpoint.baseUrl, "/api/v2/protocol/event/u/apteligent");
      final Map<String, String> headers = HttpRequest.defaultHeaders(this.config);
      request = buildRequest(url, headers, events,
          "2.3.0", "net_event").build();
      Logger.debug("created request for generic network events");
    }
    return request;
  }
}
