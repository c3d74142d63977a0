/*
 * Builds the HTTP upload request for tenant network-error events and supplies their per-event
 * fields. build returns null, and nothing is sent, unless three conditions hold: the app's store
 * lists protocol version "2.3.0", a tenant URL is configured and an access token is available.
 * Both field methods cast each event to NetErrorRecord and split app-level fields from per-error
 * ones.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class TenantNetworkErrorRequest extends EventPayloadBuilder {
  public AppSettings appSettings;

  public AuthTokenCache tokenProvider;

  public TenantNetworkErrorRequest(DeviceInfo deviceInfo,
      AppSettings settings, @NonNull AuthTokenCache tokenProvider) {
    super(deviceInfo);
    this.appSettings = settings;
    this.tokenProvider = tokenProvider;
  }

  @Override
  public final Map<String, Object> getCommonFields(Identifiable event) {
    NetErrorRecord error = (NetErrorRecord)event;
    Map<String, Object> result = new HashMap<>();
    EventPayloadBuilder.putAppInfo(result, error);
    return result;
  }

  @Override
  public final Map<String, Object> getEventFields(Identifiable event) {
    NetErrorRecord error = (NetErrorRecord)event;
    Map<String,Object> fields = new HashMap<>();
    fields.put("rate", error.rate);
    fields.put("url", error.url);
    fields.put("http_method", error.method);
    fields.put("bytes_sent", error.bytesSent);
    fields.put("net_error_table", error.errorTable);
    fields.put("net_error_code", error.errorCode);
    fields.put("tenant_only", error.tenant);
    putLocation(fields, error.location);
    return fields;
  }

  @Override
  public final HttpRequest build(EndpointConfig endpointConfig,
      List events) throws MalformedURLException {
    boolean supported = false;
    // The versions string is split on commas and matched exactly, so "2.2.0,2.3.0" passes but
    // "2.2.0, 2.3.0" does not, because the second entry keeps its leading space.
    String protocolVersions = AppSettings.NETWORK_PROTOCOL_VERSIONS.get(appSettings.getStore());
    if (protocolVersions != null && protocolVersions.trim().length() > 0) {
      HashSet<String> versions = new HashSet<>(Arrays.asList(protocolVersions.split(",")));
      supported = versions.contains("2.3.0");
    }

    LogUtil.logWithPrefix("supported network error protocol versions: ", protocolVersions);

    if (!supported) {
      LogUtil.logWithPrefix("no network error protocol version supported: ", protocolVersions);
      return null;
    }

    URL url = endpointConfig.tenantUrl;
    if (url == null) {
      Logger.debug("no hostname for tenant network errors; will try reporting again later");
      return null;
    }

    // The absolute path replaces any path on the tenant URL and keeps its scheme and host.
    url = new URL(url, "/api/v2/protocol/event/a/apteligent");
    Map<String,String> httpHeaders = HttpRequest.defaultHeaders(this.config);
    AuthToken token = tokenProvider.getToken();
    // The token is sent as a Bearer Authorization header. Without a token the request is skipped
    // rather than sent unauthenticated.
    if (token != null) {
      httpHeaders.put("Authorization", "Bearer " + token.token);
    } else {
      Logger.debug("No access token for tenant net error request.");
      return null;
    }

    HttpRequest result = buildRequest(url, httpHeaders, events, "2.3.0", "net_error").build();

    Logger.debug("created request for tenant network errors");
    return result;
  }
}
