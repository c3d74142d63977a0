/*
 * Builds requests that send Breadcrumb events to the shared event endpoint. getCommonFields
 * supplies app info and getEventFields supplies the breadcrumb's own fields. build first checks
 * the stored custom-event protocol list, then passes both field sets to buildRequest from
 * EventPayloadBuilder with version "2.3.0" and type "custom_event".
 */
package com.crittercism.internal;

import com.crittercism.app.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BreadcrumbEventFormatter
  extends EventPayloadBuilder
{
  /**
   * build reads the custom-event protocol versions from this object's store.
   */
  public AppSettings settings;
  
  public BreadcrumbEventFormatter(DeviceInfo deviceInfo, AppSettings settings)
  {
    super(deviceInfo);
    this.settings = settings;
  }
  
  @Override
  public final Map<String, Object> getCommonFields(Identifiable event)
  {
    // Every event given to this formatter must be a Breadcrumb, or the cast throws
    // ClassCastException.
    Breadcrumb breadcrumb = (Breadcrumb)event;
    HashMap<String, Object> fields = new HashMap<>();
    EventPayloadBuilder.putAppInfo(fields, breadcrumb);
    return fields;
  }
  
  @Override
  public final Map<String, Object> getEventFields(Identifiable event)
  {
    Breadcrumb breadcrumb = (Breadcrumb)event;
    HashMap<String, Object> fields = new HashMap<>();
    fields.put("rate", Float.valueOf(breadcrumb.rate));
    fields.put("custom_event_type", EventTypes.ordinal(breadcrumb.breadcrumbType));
    fields.put("name", breadcrumb.message);
    UUID userflowId = breadcrumb.userflowId;
    // When the breadcrumb has no userflow, userflow_id is left out of the map rather than sent as
    // null.
    if (userflowId != null) {
      fields.put("userflow_id", userflowId);
    }
    return fields;
  }
  
  @Override
  public final HttpRequest build(EndpointConfig endpoints, List<? extends Identifiable> events)
    throws MalformedURLException
  {
    String versions = AppSettings.CUSTOM_EVENT_PROTOCOL_VERSIONS.get(settings.getStore());
    boolean supported = false;
    if (versions != null)
    {
      if (versions.trim().length() > 0)
      {
        // The list is split on commas without trimming. So "2.2.0,2.3.0" passes, but "2.2.0,
        // 2.3.0" does not, because its second entry is " 2.3.0".
        String[] versionList = versions.split(",");
        HashSet<String> supportedVersions = new HashSet<>(Arrays.asList(versionList));
        supported = supportedVersions.contains("2.3.0");
      }
    }
    LogUtil.logWithPrefix("supported protocol versions: ", versions);
    if (!supported)
    {
      LogUtil.logWithPrefix("no protocol version supported: ", versions);
      // Null means no request is built for these events, because the version list is missing,
      // blank or lacks 2.3.0.
      return null;
    }
    URL baseUrl = endpoints.baseUrl;
    if (baseUrl == null)
    {
      Logger.info("no hostname for generic breadcrumb events; will try reporting again later");
      return null;
    }
    // The path starts with a slash, so only the scheme, host and port of baseUrl are kept.
    URL url = new URL(baseUrl, "/api/v2/protocol/event/u/apteligent");
    HttpRequest request = buildRequest(url, HttpRequest.defaultHeaders(this.config), events, "2.3.0", "custom_event").build();
    Logger.info("created request for generic breadcrumb events");
    return request;
  }
}
