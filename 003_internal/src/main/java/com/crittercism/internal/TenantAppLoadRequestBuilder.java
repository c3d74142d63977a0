package com.crittercism.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds one request that sends app loads to the tenant host. It cannot send without a token
 * manager and a current token.
 */
public final class TenantAppLoadRequestBuilder extends RequestBuilder {

  private Config config;
  private TokenManager tokenManager;

  public TenantAppLoadRequestBuilder(final DeviceInfo appInfo, final Config config,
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
    if (null == networkClient.tenantUrl) {
      Logger.debug("no hostname for tenant app load events; will try reporting again later");
      return null;
    }
    // The tenant path differs from the generic one, which ends in "/u/apteligent".
    url = new URL(networkClient.tenantUrl, "/api/v2/protocol/event/a/apteligent");
    params = Request.baseParams(appInfo);
    // With no token manager this returns null on every call, and no refresh is ever requested.
    if (null != tokenManager) {
      final Token token = tokenManager.getToken();
      if (null != token) {
        // The bearer token travels in the params map alongside the base parameters.
        params.put("Authorization", "Bearer " + token.accessToken);
        final ApiRequest.Builder requestBuilder = new ApiRequest.Builder();
        requestBuilder.url = url;
        builder = requestBuilder.params(params);

        // Selects the latest event as current; on equal timestamps the earlier entry in the list
        // wins.
        AppLoadEvent currentEvent = null;
        for (final Event event : (List<Event>) events) {
          final AppLoadEvent appLoadEvent = (AppLoadEvent) event;
          final long timestampMillis = appLoadEvent.timestampMillis;
          if (null == currentEvent || currentEvent.timestampMillis < timestampMillis) {
            currentEvent = appLoadEvent;
          }
        }

        for (final Event event : (List<Event>) events) {
          final AppLoadEvent appLoadEvent = (AppLoadEvent) event;
          final long timestampMillis = appLoadEvent.timestampMillis;

          final boolean current =
              (null != currentEvent) &&
              (currentEvent.equals(appLoadEvent));

          final Map<String, Object> data = new HashMap<String, Object>();
          final Map<String, Object> clientState = new HashMap<String, Object>();
          clientState.put("app_id", appLoadEvent.clientState.appId);
          clientState.put("app_version", appLoadEvent.clientState.appVersion);
          clientState.put("app_version_code", appLoadEvent.clientState.appVersionCode);
          // A null or malformed device id throws here and aborts the whole batch.
          clientState.put("device_uuid", UUID.fromString(appLoadEvent.clientState.deviceUuid));
          clientState.put("device_model", appLoadEvent.clientState.deviceModel);
          clientState.put("library_version", appLoadEvent.clientState.libraryVersion);
          clientState.put("platform", "android");
          clientState.put("system_name", appLoadEvent.clientState.systemName);
          clientState.put("system_version", appLoadEvent.clientState.systemVersion);

          if (Strings.isNotEmpty(appLoadEvent.clientState.userName)) {
            clientState.put("user_name", appLoadEvent.clientState.userName);
          }

          if (Strings.isNotEmpty(appLoadEvent.clientState.appConfigAppName)) {
            clientState.put("app_config_app_name", appLoadEvent.clientState.appConfigAppName);
          }

          data.putAll(clientState);
          data.put("protocol_version", "2.3.0");

          final Map<String, Object> appLoadPayload = new HashMap<String, Object>();
          appLoadPayload.put("rate", appLoadEvent.rate);
          // The load type is shifted down by one, so a stored 1 is sent as 0.
          appLoadPayload.put("app_load_type", appLoadEvent.appLoadType - 1);
          appLoadPayload.put("tenant_only", appLoadEvent.tenantOnly);
          data.putAll(appLoadPayload);

          data.put("current", current);

          final Map<String, Object> carrierPayload = new HashMap<String, Object>();
          carrierPayload.put("carrier", appLoadEvent.clientState.carrier);
          carrierPayload.put("mcc", appLoadEvent.clientState.mcc);
          carrierPayload.put("mnc", appLoadEvent.clientState.mnc);
          carrierPayload.put("locale", appLoadEvent.clientState.locale);
          data.putAll(carrierPayload);

          builder.add(new EventPayload("appload", new Date(timestampMillis),
              appLoadEvent.eventId, data));
        }
        final ApiRequest request = builder.build();
        Logger.debug("created request for tenant app load events");
        return request;
      } else {
        // A missing token asks for a refresh and returns null. The batch is left for a later call,
        // once a token may exist.
        Logger.debug("no access token for tenant app load request; requesting new token");
        tokenManager.requestRefresh();
        return null;
      }
    } else {
      Logger.debug("no token provider for tenant app load request");
      return null;
    }
  }
}
