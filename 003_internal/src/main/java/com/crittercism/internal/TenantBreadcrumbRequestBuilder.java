package com.crittercism.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds one request that sends breadcrumbs as "custom_event" events to the tenant host. Sending
 * needs a supported protocol, a tenant URL and a token.
 */
public final class TenantBreadcrumbRequestBuilder extends RequestBuilder {

  private Config config;
  private TokenManager tokenManager;

  public TenantBreadcrumbRequestBuilder(final DeviceInfo appInfo, final Config config,
      final TokenManager tokenManager) {
    super(appInfo);
    this.config = config;
    this.tokenManager = tokenManager;
  }

  @Override
  public final Request buildRequest(final NetworkClient networkClient, final List events)
      throws MalformedURLException {
    final Map<String, Object> params;
    final ApiRequest.Builder builder;
    final URL url;
    // The version gate comes first, so an unsupported protocol never triggers a token refresh.
    final String protocolVersions = config.get(Config.BREADCRUMB_VERSIONS);
    final ProtocolVersions versions = new ProtocolVersions(protocolVersions);
    Logger.debug("supported protocol versions: "+protocolVersions);
    if (!versions.protocolSupported) {
      Logger.debug("no protocol version supported: "+protocolVersions);
      return null;
    }
    if (null == networkClient.tenantUrl) {
      Logger.debug("no hostname for tenant breadcrumb events; will try reporting again later");
      return null;
    }
    url = new URL(networkClient.tenantUrl, "/api/v2/protocol/event/a/apteligent");
    params = Request.baseParams(appInfo);
    // With no token manager this returns null on every call, and no refresh is requested.
    if (null != tokenManager) {
      final Token token = tokenManager.getToken();
      if (null != token) {
        // The bearer token is added to the same params map that baseParams returned.
        params.put("Authorization", "Bearer " + token.accessToken);
        final ApiRequest.Builder requestBuilder = new ApiRequest.Builder();
        requestBuilder.url = url;
        builder = requestBuilder.params(params);
        // Every element must be a BreadcrumbEvent, or the cast throws.
        for (final Event event : (List<Event>) events) {
          final BreadcrumbEvent breadcrumbEvent = (BreadcrumbEvent) event;
          final long timestampMillis = breadcrumbEvent.timestampMillis;

          final Map<String, Object> data = new HashMap<String, Object>();
          Map<String, Object> clientState = new HashMap<String, Object>();
          clientState.put("app_id", breadcrumbEvent.clientState.appId);
          clientState.put("app_version", breadcrumbEvent.clientState.appVersion);
          clientState.put("app_version_code", breadcrumbEvent.clientState.appVersionCode);
          // A null or malformed device id throws here and aborts the whole batch.
          clientState.put("device_uuid", UUID.fromString(breadcrumbEvent.clientState.deviceUuid));
          clientState.put("device_model", breadcrumbEvent.clientState.deviceModel);
          clientState.put("library_version", breadcrumbEvent.clientState.libraryVersion);
          clientState.put("platform", "android");
          clientState.put("system_name", breadcrumbEvent.clientState.systemName);
          clientState.put("system_version", breadcrumbEvent.clientState.systemVersion);

          if (Strings.isNotEmpty(breadcrumbEvent.clientState.userName)) {
            clientState.put("user_name", breadcrumbEvent.clientState.userName);
          }

          if (Strings.isNotEmpty(breadcrumbEvent.clientState.appConfigAppName)) {
            clientState.put("app_config_app_name", breadcrumbEvent.clientState.appConfigAppName);
          }

          data.putAll(clientState);
          data.put("protocol_version", "2.3.0");

          final Map<String, Object> breadcrumbPayload = new HashMap<String, Object>();
          breadcrumbPayload.put("rate", breadcrumbEvent.rate);
          // The event type is shifted down by one, so a stored 1 is sent as 0.
          breadcrumbPayload.put("custom_event_type", breadcrumbEvent.customEventType - 1);
          breadcrumbPayload.put("name", breadcrumbEvent.name);
          breadcrumbPayload.put("tenant_only", breadcrumbEvent.tenantOnly);
          data.putAll(breadcrumbPayload);

          final Map<String, Object> carrierPayload = new HashMap<String, Object>();
          carrierPayload.put("carrier", breadcrumbEvent.clientState.carrier);
          carrierPayload.put("mcc", breadcrumbEvent.clientState.mcc);
          carrierPayload.put("mnc", breadcrumbEvent.clientState.mnc);
          carrierPayload.put("locale", breadcrumbEvent.clientState.locale);
          data.putAll(carrierPayload);

          builder.add(new EventPayload("custom_event", new Date(timestampMillis),
              breadcrumbEvent.eventId, data));
        }
        final ApiRequest request = builder.build();
        Logger.debug("created request for tenant breadcrumb events");
        return request;
      } else {
        Logger.debug("no access token for tenant breadcrumb request; requesting new token");
        // Requests a refresh and returns null. These events stay unsent until a later call finds a
        // token.
        tokenManager.requestRefresh();
        return null;
      }
    } else {
      Logger.debug("no token provider for tenant breadcrumb request");
      return null;
    }
  }
}
