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
  public AppSettings tenantConfig;

  public AuthTokenCache tokenProvider;

  public TenantNetworkErrorRequest(DeviceInfo config,
      AppSettings tenant, @NonNull AuthTokenCache tokenProvider) {
    super(config);
    this.tenantConfig = tenant;
    this.tokenProvider = tokenProvider;
  }

  @Override
  public final Map<String, Object> getCommonFields(Identifiable event) {
    NetErrorRecord tne = (NetErrorRecord)event;
    Map<String, Object> result = new HashMap<>();
    EventPayloadBuilder.putAppInfo(result, tne);
    return result;
  }

  @Override
  public final Map<String, Object> getEventFields(Identifiable event) {
    NetErrorRecord tne = (NetErrorRecord)event;
    Map<String,Object> fields = new HashMap<>();
    fields.put("rate", tne.rate);
    fields.put("url", tne.url);
    fields.put("http_method", tne.method);
    fields.put("bytes_sent", tne.bytesSent);
    fields.put("net_error_table", tne.errorTable);
    fields.put("net_error_code", tne.errorCode);
    fields.put("tenant_only", tne.tenant);
    putLocation(fields, tne.location);
    return fields;
  }

  @Override
  public final HttpRequest build(EndpointConfig context,
      List events) throws MalformedURLException {
    boolean isSupported = false;
    // The setting is a comma-separated list. Only an exact "2.3.0" entry enables sending, and
    // entries are not trimmed, so " 2.3.0" does not match.
    String v = (String) AppSettings.NETWORK_PROTOCOL_VERSIONS.get(tenantConfig.getStore());
    if (v != null && v.trim().length() > 0) {
      HashSet<String> supported = new HashSet<>(Arrays.asList(v.split(",")));
      isSupported = supported.contains("2.3.0");
      supported.contains("2.1.2");
      supported.contains("2.1.0");
      supported.contains("2.0.0");
      supported.contains("1.2.0");
    }

    LogUtil.logWithPrefix("supported network error protocol versions: ", v);

    // A null result means no request is sent this time. The same applies when there is no tenant
    // URL or no token.
    if (!isSupported) {
      LogUtil.logWithPrefix("no network error protocol version supported: ", v);
      return null;
    }

    URL url = context.tenantUrl;
    if (url == null) {
      Logger.debug("no hostname for tenant network errors; will try reporting again later");
      return null;
    }

    // The leading slash replaces any path on tenantUrl, keeping only its scheme, host and port.
    url = new URL(url, "/api/v2/protocol/event/a/apteligent");
    Map<String,String> httpHeaders = HttpRequest.defaultHeaders(this.config);
    AuthToken token = tokenProvider.getToken();
    if (token != null) {
      httpHeaders.put("Authorization", "Bearer " + token.token);
    } else {
      Logger.debug("No access token for tenant net error request.");
      return null;
    }

    // The protocol version sent matches the one checked above.
    HttpRequest result = buildRequest(url, httpHeaders, events, "2.3.0", "net_error").build();

    Logger.debug("created request for tenant network errors");
    return result;
  }
}
