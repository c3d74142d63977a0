package com.crittercism.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the app load request of protocol 1.2.0, the generation before the protobuf events: one
 * JSON POST to the generic host whose "appState" names the app and device, as the transactions
 * request of that generation does (UserFlowRequestBuilder), and whose "count" is the number of
 * app loads in the batch.
 */
public final class LegacyEventRequestBuilder extends RequestBuilder {

  public LegacyEventRequestBuilder(DeviceInfo deviceInfo) {
    super(deviceInfo);
  }

  @Override
  public HttpRequest build(EndpointConfig endpoint, List<? extends Identifiable> events)
      throws MalformedURLException {
    return buildLegacyRequest(endpoint, events);
  }

  /**
   * Returns null, so nothing is sent, when no generic host is known or the batch is empty.
   */
  public HttpRequest buildLegacyRequest(EndpointConfig endpoint, List<? extends Identifiable> events)
      throws MalformedURLException {
    if (endpoint.baseUrl == null) {
      Logger.debug("no hostname for legacy app load events; will try reporting again later");
      return null;
    }
    if (events.isEmpty()) {
      return null;
    }
    URL url = new URL(endpoint.baseUrl, "/api/v1/loads");
    try {
      JSONObject appState = new JSONObject();
      appState.put("appID", config.appKey);
      appState.put("deviceID", config.getDeviceIdString());
      appState.put("crPlatform", "android");
      appState.put("developmentPlatform", config.platform);
      appState.put("appVersion", config.appVersion.version);

      JSONObject body = new JSONObject();
      body.put("appState", appState);
      body.put("count", events.size());
      body.put("protocol_version", "1.2.0");

      HttpRequest request = HttpRequest.create(url, body, new HashMap<String, String>(headers));
      Logger.debug("created request for legacy app load events");
      return request;
    } catch (JSONException e) {
      Logger.debug("unable to build legacy app load request: " + e.getMessage());
      return null;
    }
  }
}
