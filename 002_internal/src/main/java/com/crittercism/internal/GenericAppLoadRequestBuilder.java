package com.crittercism.internal;

import com.crittercism.pblf.EventMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GenericAppLoadRequestBuilder extends BaseRequestBuilder {
  public GenericAppLoadRequestBuilder(AppConfig config) {
    super(config);
  }

  @Override
  public JsonHttpRequest buildRequest(RequestParams params,
                                      List<? extends Record> events)
      throws MalformedURLException {
    return buildAppLoadRequest(params, events);
  }

  /**
   * Builds a protobuf Events body with one "appload" TimeSeriesEvent per record, all sharing one
   * envelope.
   */
  public HttpRequest buildAppLoadRequest(
      RequestParams params, List<? extends Record> events)
      throws MalformedURLException {
    final URL host = params.eventHostUrl;
    // Returning null means no request is built for this batch.
    if (host == null) {
      Log.d("no hostname for generic app load events; will try reporting again later");
      return null;
    }

    // The spec is an absolute path, so any path on eventHostUrl is replaced; only scheme, host and
    // port are kept.
    URL url = new URL(host, "/api/v1/protocol/event/u/apteligent");
    HttpRequest.Builder builder = new HttpRequest.Builder();
    builder.url = url;
    builder = builder.withOptions(requestOptions);

    EventMessage.Events.Builder eventsBuilder = EventMessage.Events.newBuilder();
    for (Record record : events) {
      // Every record must be an AppLoadEvent, else ClassCastException.
      AppLoadEvent eventRecord = (AppLoadEvent) record;

      long ts = eventRecord.timestamp;
      Map<String,Object> attributes = new HashMap<String,Object>();
      // All groups go into one map, so a repeated key would keep the last value. The keys shown
      // here never overlap.
      attributes.putAll(appInfo(eventRecord));
      attributes.put("protocol_version", "2.1.0");
      attributes.putAll(appLoadEventInfo(eventRecord));
      attributes.put("current", Boolean.TRUE);
      attributes.putAll(networkInfo(eventRecord));
      EventMessage.TimeSeriesEvent timeSeriesEvent = EventMessage.TimeSeriesEvent
        .newBuilder()
        .setEventId(EventUtils.toUuidWrapper(eventRecord.eventId))
        .setEventTimestamp(EventUtils.toTimestamp(ts))
        .setEventType("appload")
        .addAllAttributes(EventUtils.toAttributes(attributes))
        .build();
      eventsBuilder.addTimeSeriesEvents(timeSeriesEvent);
    }

    // The envelope timestamp is build time, separate from each event's own timestamp.
    long reportedTime = System.currentTimeMillis();
    EventMessage.Events gamProtocolBuffer = eventsBuilder
      .setIntegration("apteligent")
      .setSourceSystemId(appConfig.getDeviceId().toLowerCase())
      .setTimestamp(EventUtils.toTimestamp(reportedTime))
      .build();

    builder.body = gamProtocolBuffer;
    HttpRequest request = builder.build();

    Log.d("created request for generic app load events");
    return request;
  }

  private Map<String,Object> appInfo(AppLoadEvent e) {
    Map<String,Object> appInfo = new HashMap<String,Object>();
    appInfo.put("app_id", e.appId);
    appInfo.put("app_version", e.appVersion);
    appInfo.put("app_version_code", e.appVersionCode);
    // UUID.fromString throws on a device id not in UUID form, which aborts building the whole
    // batch.
    appInfo.put("device_uuid", UUID.fromString(e.deviceId));
    appInfo.put("device_model", e.deviceModel);
    appInfo.put("library_version", e.libraryVersion);
    appInfo.put("platform", "android");
    appInfo.put("system_name", "Android");
    appInfo.put("system_version", e.systemVersion);
    return appInfo;
  }

  private Map<String,Object> appLoadEventInfo(AppLoadEvent e) {
    Map<String,Object> appLoadEventInfo = new HashMap<String,Object>();
    // Always 0 for events built here.
    appLoadEventInfo.put("app_load_type", 0);
    appLoadEventInfo.put("rate", e.rate);
    return appLoadEventInfo;
  }

  private Map<String,Object> networkInfo(AppLoadEvent e) {
    Map<String,Object> networkInfo = new HashMap<String,Object>();
    networkInfo.put("carrier", e.carrier);
    networkInfo.put("mcc", e.mobileCountryCode);
    networkInfo.put("mnc", e.mobileNetworkCode);
    networkInfo.put("locale", e.locale);
    return networkInfo;
  }
}
