/*
 * Builds the upload request for network error records. The request is sent only when the
 * server-advertised protocol list includes "2.3.0" and the endpoint has a host; otherwise it
 * returns null. The inherited buildRequest combines the common fields and event fields of each
 * record under the event name "net_error".
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.crittercism.app.AppSettings;

public final class NetworkErrorRequestBuilder extends EventPayloadBuilder {

  public AppSettings settings;

  public NetworkErrorRequestBuilder(final DeviceInfo deviceInfo, final AppSettings settings) {
    super(deviceInfo);
    this.settings = settings;
  }

  @Override
  public final Map<String, Object> getCommonFields(final Identifiable event) {
    // Only the app info added by the inherited putAppInfo goes into the common part.
    NetErrorRecord error = (NetErrorRecord) event;
    final Map<String, Object> data = new HashMap<>();
    putAppInfo(data, error);
    return data;
  }

  @Override
  public final Map<String, Object> getEventFields(final Identifiable event) {
    NetErrorRecord error = (NetErrorRecord) event;
    final Map<String, Object> data = new HashMap<>();
    data.put("rate", error.rate);
    data.put("url", error.url);
    data.put("http_method", error.method);
    data.put("bytes_sent", error.bytesSent);
    data.put("net_error_table", error.errorTable);
    data.put("net_error_code", error.errorCode);
    // The record's location is added by the inherited putLocation helper.
    putLocation(data, error.location);

    return data;
  }

  @Override
  public final HttpRequest build(@NonNull final EndpointConfig endpoint,
                                 @NonNull final List events)
      throws MalformedURLException {
    final EventUploadRequest request;
    final String supportedVersions = AppSettings.NETWORK_PROTOCOL_VERSIONS.get(settings.getStore());
    boolean supported = false;
    // The list is split on commas without trimming. "2.2.0,2.3.0" is supported, but "2.2.0, 2.3.0"
    // yields " 2.3.0" and is not. A null or blank list is unsupported.
    if (supportedVersions != null && supportedVersions.trim().length() > 0) {
      final String[] versions = supportedVersions.split(",");
      final HashSet<String> versionSet = new HashSet<>(Arrays.asList(versions));
      supported = versionSet.contains("2.3.0");
    }
    LogUtil.logWithPrefix("supported network error protocol versions: ", supportedVersions);
    // The version is checked before the host, so a missing host only matters once the version
    // passes.
    if (!supported) {
      LogUtil.logWithPrefix("no network error protocol version supported: ", supportedVersions);
      request = null;
    } else if (endpoint.baseUrl == null) {
      Logger.debug("no hostname for generic network errors; will try reporting again later");
      request = null;
    } else {
      final URL url = new URL(endpoint.baseUrl, "/api/v2/protocol/event/u/apteligent");
      final Map<String, String> headers = HttpRequest.defaultHeaders(this.config);
      request = buildRequest(url, headers, events,
          "2.3.0", "net_error").build();
      Logger.debug("created request for generic network errors");
    }
    return request;
  }
}
