/*
 * Turns stored generic breadcrumbs into one protobuf Events upload, with one custom_event
 * time-series entry per breadcrumb. build first reads the supported protocol versions from
 * AppSettings and returns null unless 2.1.0 is listed. It also returns null when no base URL is
 * configured. Each entry's attributes merge three private maps (app and device facts, the
 * breadcrumb's own fields, and network facts) plus a protocol_version tag. Their keys do not
 * overlap, so merge order does not change the result. The batch is stamped with the lower-cased
 * device id and the time the request is built.
 */
package com.crittercism.internal;

import com.crittercism.pblf.EventMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.crittercism.app.AppSettings;

public final class BreadcrumbEventRequestBuilder extends RequestBuilder {
  /**
   * Read again on every build call, so a changed version list takes effect on the next upload
   * without a new builder.
   */
  private AppSettings settings;

  public BreadcrumbEventRequestBuilder(DeviceInfo config, AppSettings settings) {
    super(config);
    this.settings = settings;
  }

  /**
   * The list is raw. Each element must be a GenericBreadcrumb, and a wrong type only fails with
   * ClassCastException inside the loop.
   */
  @Override
  public HttpRequest build(EndpointConfig params, List events)
    throws MalformedURLException {
    String protocolVersionsStr = settings.get(AppSettings.CUSTOM_EVENT_PROTOCOL_VERSIONS);
    ProtocolVersions versions = new ProtocolVersions(protocolVersionsStr);
    Logger.debug("supported protocol versions: " + protocolVersionsStr);
    // Only 2.1.0 opens this path: a setting listing just 2.3.0, or an empty or null setting, makes
    // build return null.
    if (!versions.supports210) {
      Logger.debug("no protocol version supported: " + protocolVersionsStr);
      return null;
    }

    final URL host = params.baseUrl;
    if (host == null) {
      Logger.debug("no hostname for generic breadcrumb events; will try reporting again later");
      return null;
    }

    // The spec is an absolute path, so only scheme, host and port of baseUrl are kept.
    URL url = new URL(host, "/api/v1/protocol/event/u/apteligent");
    HttpRequest.Builder builder = new HttpRequest.Builder();
    builder.url = url;
    builder = builder.setHeaders(headers);

    EventMessage.Events.Builder eventsBuilder = EventMessage.Events.newBuilder();
    for (GenericBreadcrumb breadcrumb : (List<GenericBreadcrumb>) events) {
      // The breadcrumb's own time becomes the event timestamp; the batch gets a separate timestamp
      // below.
      long ts = breadcrumb.timestampMillis;
      Map<String,Object> attributes = new HashMap<String,Object>();
      attributes.putAll(appInfo(breadcrumb));
      attributes.put("protocol_version", "2.1.0");
      attributes.putAll(breadcrumbInfo(breadcrumb));
      attributes.putAll(networkInfo(breadcrumb));
      EventMessage.TimeSeriesEvent timeSeriesEvent = EventMessage.TimeSeriesEvent
        .newBuilder()
        .setEventId(EventUtils.toUuidWrapper(breadcrumb.eventId))
        .setEventTimestamp(EventUtils.toTimestamp(ts))
        .setEventType("custom_event")
        .addAllAttributes(EventUtils.toAttributes(attributes))
        .build();
      eventsBuilder.addTimeSeriesEvents(timeSeriesEvent);
    }

    // Marks when the request was built, not when any breadcrumb happened.
    long reportedTime = System.currentTimeMillis();
    // The device id is lower-cased with the default locale before it becomes the source system id.
    EventMessage.Events body = eventsBuilder
      .setIntegration("apteligent")
      .setSourceSystemId(config.getDeviceIdString().toLowerCase())
      .setTimestamp(EventUtils.toTimestamp(reportedTime))
      .build();

    builder.body = body;
    HttpRequest request = builder.build();

    Logger.debug("created request for generic breadcrumb events");
    return request;
  }

  /**
   * user_name is added only for a non-empty name, so a null name and an empty name look the same
   * in the upload. UUID.fromString throws IllegalArgumentException on a malformed device UUID,
   * which aborts the whole batch.
   */
  private Map<String,Object> appInfo(GenericBreadcrumb e) {
    Map<String,Object> appInfo = new HashMap<String,Object>();
    appInfo.put("app_id", e.clientState.appId);
    appInfo.put("app_version", e.clientState.appVersion);
    appInfo.put("app_version_code", e.clientState.appVersionCode);
    appInfo.put("device_uuid", UUID.fromString(e.clientState.deviceUuid));
    appInfo.put("device_model", e.clientState.deviceModel);
    appInfo.put("library_version", e.clientState.libraryVersion);
    appInfo.put("platform", "android");
    appInfo.put("system_name", e.clientState.systemName);
    appInfo.put("system_version", e.clientState.systemVersion);
    String userName = e.clientState.userName;
    if (StringUtils.isNotEmpty(userName)) {
      appInfo.put("user_name", userName);
    }
    return appInfo;
  }

  /**
   * For example, a stored breadcrumbType of 3 goes out as custom_event_type 2.
   */
  private Map<String,Object> breadcrumbInfo(GenericBreadcrumb e) {
    Map<String,Object> breadcrumbInfo = new HashMap<String,Object>();
    breadcrumbInfo.put("rate", e.rate);
    breadcrumbInfo.put("custom_event_type", e.breadcrumbType - 1); // sent with 0 based indexing
    breadcrumbInfo.put("name", e.name);
    return breadcrumbInfo;
  }

  /**
   * Values are copied as they are, including nulls, since HashMap accepts null values.
   */
  private Map<String,Object> networkInfo(GenericBreadcrumb e) {
    Map<String,Object> networkInfo = new HashMap<String,Object>();
    networkInfo.put("carrier", e.clientState.carrier);
    networkInfo.put("mcc", e.clientState.mcc);
    networkInfo.put("mnc", e.clientState.mnc);
    networkInfo.put("locale", e.clientState.locale);
    return networkInfo;
  }
}
