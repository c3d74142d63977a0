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

/**
 * Formats breadcrumb events and builds their upload request.
 */
public final class BreadcrumbEventFormatter
  extends EventPayloadBuilder
{
  public AppSettings config5;
  
  public BreadcrumbEventFormatter(DeviceInfo paramSessionState, AppSettings paramAppSettings)
  {
    super(paramSessionState);
    config5 = paramAppSettings;
  }
  
  @Override
  public final Map<String, Object> getCommonFields(Identifiable paramIdentifiable)
  {
    Breadcrumb localBreadcrumbEvent = (Breadcrumb)paramIdentifiable;
    HashMap localHashMap = new HashMap();
    EventPayloadBuilder.putAppInfo(localHashMap, localBreadcrumbEvent);
    return localHashMap;
  }
  
  @Override
  public final Map<String, Object> getEventFields(Identifiable paramIdentifiable)
  {
    Breadcrumb localBreadcrumbEvent = (Breadcrumb)paramIdentifiable;
    HashMap localHashMap = new HashMap();
    localHashMap.put("rate", Float.valueOf(localBreadcrumbEvent.rate));
    localHashMap.put("custom_event_type", EventTypes.ordinal(localBreadcrumbEvent.breadcrumbType));
    localHashMap.put("name", localBreadcrumbEvent.message);
    UUID localUUID = localBreadcrumbEvent.userflowId;
    // The userflow_id key is left out when the event has no user flow.
    if (localUUID != null) {
      localHashMap.put("userflow_id", localUUID);
    }
    return localHashMap;
  }
  
  @Override
  public final HttpRequest build(EndpointConfig paramEndpointConfig, List paramList)
    throws MalformedURLException
  {
    // Takes a comma-separated version list; a request is built only when "2.3.0" is one entry.
    // Entries are not trimmed, so "2.1.0,2.3.0" matches but "2.1.0, 2.3.0" does not.
    String str1 = (String)AppSettings.CUSTOM_EVENT_PROTOCOL_VERSIONS.get(config5.getStore());
    boolean bool = false;
    if (str1 != null)
    {
      String str2 = str1.trim();
      int i = str2.length();
      bool = false;
      if (i > 0)
      {
        String[] arrayOfString = str1.split(",");
        HashSet localHashSet = new HashSet(Arrays.asList(arrayOfString));
        bool = localHashSet.contains("2.3.0");
        localHashSet.contains("2.1.2");
        localHashSet.contains("2.1.0");
        localHashSet.contains("2.0.0");
        localHashSet.contains("1.2.0");
      }
    }
    LogUtil.logWithPrefix("supported protocol versions: ", str1);
    // Returns null rather than throwing when the version is unsupported or there is no host.
    if (!bool)
    {
      LogUtil.logWithPrefix("no protocol version supported: ", str1);
      return null;
    }
    URL localURL1 = paramEndpointConfig.baseUrl;
    if (localURL1 == null)
    {
      Logger.info("no hostname for generic breadcrumb events; will try reporting again later");
      return null;
    }
    URL localURL2 = new URL(localURL1, "/api/v2/protocol/event/u/apteligent");
    // Sent as protocol 2.3.0 with type "custom_event".
    HttpRequest localHttpRequest = buildRequest(localURL2, HttpRequest.defaultHeaders(this.config), paramList, "2.3.0", "custom_event").build();
    Logger.info("created request for generic breadcrumb events");
    return localHttpRequest;
  }
}
