/*
 * Builds app-load uploads in two formats from a list of AppLoadEvent records. build writes a JSON
 * event request to the v2 path; it tags each event with protocol 2.3.0 and sets the current flag
 * only on the latest load in the batch. buildRequest instead delegates to buildAppLoadRequest,
 * which writes a protobuf Events body to the v1 path with protocol 2.1.0, app_load_type fixed at 0
 * and every event marked current. Both return null when no base URL is configured, and both cast
 * each record to AppLoadEvent.
 */
package com.crittercism.internal;

import com.crittercism.pblf.EventMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GenericAppLoadRequestBuilder extends RequestBuilder {
  public GenericAppLoadRequestBuilder(DeviceInfo config) {
    super(config);
  }

  /**
   * Builds one request that sends a batch of app loads as "appload" events to the generic host.
   * There is no protocol-version gate here.
   * (v2; buildAppLoadRequest is the v1 body.)
   */
  @Override
  public final HttpRequest build(final EndpointConfig endpointConfig, final List events)
      throws MalformedURLException {
    final Map<String, String> params;
    final EventUploadRequest.EventUploadRequestBuilder builder;
    final URL url;
    if (null == endpointConfig.baseUrl) {
      Logger.debug("no hostname for generic app load events; will try reporting again later");
      return null;
    }
    url = new URL(endpointConfig.baseUrl, "/api/v2/protocol/event/u/apteligent");
    // appInfo here is a field, not the private appInfo method below. Headers built from it are
    // used instead of the headers field that the v1 path sends.
    params = HttpRequest.defaultHeaders(appInfo);
    final EventUploadRequest.EventUploadRequestBuilder requestBuilder = new EventUploadRequest.EventUploadRequestBuilder();
    requestBuilder.url = url;
    builder = requestBuilder.headers(params);

    // The first pass picks the latest timestamp. The strict comparison keeps the earliest-listed
    // event on ties, so timestamps 5, 9, 9 select the first 9. For an empty list it stays null and
    // no events are added.
    AppLoadEvent currentEvent = null;
    for (final Identifiable event : (List<Identifiable>) events) {
      final AppLoadEvent appLoadEvent = (AppLoadEvent) event;
      final long timestampMillis = appLoadEvent.timestamp;
      if (null == currentEvent || currentEvent.timestamp < timestampMillis) {
        currentEvent = appLoadEvent;
      }
    }

    for (final Identifiable event : (List<Identifiable>) events) {
      final AppLoadEvent appLoadEvent = (AppLoadEvent) event;
      final long timestampMillis = appLoadEvent.timestamp;

      // Matched with equals, so whether two distinct records can both be flagged depends on
      // AppLoadEvent.equals.
      final boolean current =
          (null != currentEvent) &&
          (currentEvent.equals(appLoadEvent));

      final Map<String, Object> data = new HashMap<String, Object>();
      Map<String, Object> clientState = new HashMap<String, Object>();
      clientState.put("app_id", appLoadEvent.clientState.appId);
      clientState.put("app_version", appLoadEvent.clientState.appVersion);
      clientState.put("app_version_code", appLoadEvent.clientState.appVersionCode);
      // A malformed device UUID throws IllegalArgumentException here and aborts the batch.
      clientState.put("device_uuid", UUID.fromString(appLoadEvent.clientState.deviceUuid));
      clientState.put("device_model", appLoadEvent.clientState.deviceModel);
      clientState.put("library_version", appLoadEvent.clientState.libraryVersion);
      clientState.put("platform", "android");
      clientState.put("system_name", appLoadEvent.clientState.systemName);
      clientState.put("system_version", appLoadEvent.clientState.systemVersion);

      // Both optional names are sent only when non-empty; otherwise the key is left out entirely.
      if (StringUtils.isNotEmpty(appLoadEvent.clientState.userName)) {
        clientState.put("user_name", appLoadEvent.clientState.userName);
      }

      if (StringUtils.isNotEmpty(appLoadEvent.clientState.appConfigAppName)) {
        clientState.put("app_config_app_name", appLoadEvent.clientState.appConfigAppName);
      }

      // Client state is merged flat into the same map as the load fields, not nested under its own
      // key.
      data.putAll(clientState);
      data.put("protocol_version", "2.3.0");

      final Map<String, Object> appLoadPayload = new HashMap<String, Object>();
      appLoadPayload.put("rate", appLoadEvent.rate);
      // Stored event types start at 1, so an eventType of 2 is sent as app_load_type 1.
      appLoadPayload.put("app_load_type", appLoadEvent.eventType - 1);
      appLoadPayload.put("tenant_only", appLoadEvent.tenantOnly);
      data.putAll(appLoadPayload);

      data.put("current", current);

      final Map<String, Object> carrierPayload = new HashMap<String, Object>();
      carrierPayload.put("carrier", appLoadEvent.clientState.carrier);
      carrierPayload.put("mcc", appLoadEvent.clientState.mcc);
      carrierPayload.put("mnc", appLoadEvent.clientState.mnc);
      carrierPayload.put("locale", appLoadEvent.clientState.locale);
      data.putAll(carrierPayload);

      // The event's time and uuid come from the record itself; only the payload map is assembled
      // here.
      builder.addEvent(new EventJsonWriter("appload", new Date(timestampMillis),
          appLoadEvent.uuid, data));
    }
    final EventUploadRequest request = builder.build();
    Logger.debug("created request for generic app load events");
    return request;
  }

  @Override
  public HttpRequest buildRequest(EndpointConfig params,
                                      List<? extends Identifiable> events)
      throws MalformedURLException {
    return buildAppLoadRequest(params, events);
  }

  /**
   * There is no latest-event selection here, unlike build.
   */
  public HttpRequest buildAppLoadRequest(
      EndpointConfig params, List<? extends Identifiable> events)
      throws MalformedURLException {
    final URL host = params.baseUrl;
    if (host == null) {
      Logger.debug("no hostname for generic app load events; will try reporting again later");
      return null;
    }

    // The spec is an absolute path, so any path on baseUrl is replaced; only scheme, host and
    // port are kept.
    URL url = new URL(host, "/api/v1/protocol/event/u/apteligent");
    HttpRequest.Builder builder = new HttpRequest.Builder();
    builder.url = url;
    builder = builder.setHeaders(headers);

    EventMessage.Events.Builder eventsBuilder = EventMessage.Events.newBuilder();
    for (Identifiable record : events) {
      AppLoadEvent eventRecord = (AppLoadEvent) record;

      long ts = eventRecord.timestamp;
      Map<String,Object> attributes = new HashMap<String,Object>();
      attributes.putAll(appInfo(eventRecord));
      attributes.put("protocol_version", "2.1.0");
      attributes.putAll(appLoadEventInfo(eventRecord));
      // Every event in this batch is flagged current, even when several loads are sent together.
      attributes.put("current", Boolean.TRUE);
      attributes.putAll(networkInfo(eventRecord));
      EventMessage.TimeSeriesEvent timeSeriesEvent = EventMessage.TimeSeriesEvent
        .newBuilder()
        .setEventId(EventUtils.toUuidWrapper(eventRecord.uuid))
        .setEventTimestamp(EventUtils.toTimestamp(ts))
        .setEventType("appload")
        .addAllAttributes(EventUtils.toAttributes(attributes))
        .build();
      eventsBuilder.addTimeSeriesEvents(timeSeriesEvent);
    }

    long reportedTime = System.currentTimeMillis();
    EventMessage.Events body = eventsBuilder
      .setIntegration("apteligent")
      .setSourceSystemId(config.getDeviceIdString().toLowerCase())
      .setTimestamp(EventUtils.toTimestamp(reportedTime))
      .build();

    builder.body = body;
    HttpRequest request = builder.build();

    Logger.debug("created request for generic app load events");
    return request;
  }

  /**
   * Unlike build, system_name is the fixed string Android rather than the client state value, and
   * neither user_name nor app_config_app_name is sent.
   */
  private Map<String,Object> appInfo(AppLoadEvent e) {
    Map<String,Object> appInfo = new HashMap<String,Object>();
    appInfo.put("app_id", e.clientState.appId);
    appInfo.put("app_version", e.clientState.appVersion);
    appInfo.put("app_version_code", e.clientState.appVersionCode);
    appInfo.put("device_uuid", UUID.fromString(e.clientState.deviceUuid));
    appInfo.put("device_model", e.clientState.deviceModel);
    appInfo.put("library_version", e.clientState.libraryVersion);
    appInfo.put("platform", "android");
    appInfo.put("system_name", "Android");
    appInfo.put("system_version", e.clientState.systemVersion);
    return appInfo;
  }

  private Map<String,Object> appLoadEventInfo(AppLoadEvent e) {
    Map<String,Object> appLoadEventInfo = new HashMap<String,Object>();
    // Fixed at 0 whatever the record's eventType; build sends eventType - 1 instead.
    appLoadEventInfo.put("app_load_type", 0);
    appLoadEventInfo.put("rate", e.rate);
    return appLoadEventInfo;
  }

  private Map<String,Object> networkInfo(AppLoadEvent e) {
    Map<String,Object> networkInfo = new HashMap<String,Object>();
    networkInfo.put("carrier", e.clientState.carrier);
    networkInfo.put("mcc", e.clientState.mcc);
    networkInfo.put("mnc", e.clientState.mnc);
    networkInfo.put("locale", e.clientState.locale);
    return networkInfo;
  }
}
