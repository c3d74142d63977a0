package com.crittercism.internal;

import com.crittercism.app.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Formats handled exceptions. Unlike crashes, it sends no crash fields and no thread fields.
 */
public final class HandledExceptionFormatter
  extends EventPayloadBuilder
{
  public AppSettings config7;
  
  public HandledExceptionFormatter(DeviceInfo paramSessionState, AppSettings paramAppSettings)
  {
    super(paramSessionState);
    config7 = paramAppSettings;
  }
  
  @Override
  public final Map<String, Object> getCommonFields(Identifiable paramIdentifiable)
  {
    CrashReport localCrashReport = (CrashReport)paramIdentifiable;
    HashMap localHashMap = new HashMap();
    EventPayloadBuilder.putAppInfo(localHashMap, localCrashReport);
    EventPayloadBuilder.putDeviceDetails(localHashMap, localCrashReport);
    return localHashMap;
  }
  
  @Override
  public final Map<String, Object> getEventFields(Identifiable paramIdentifiable)
  {
    CrashReport localCrashReport = (CrashReport)paramIdentifiable;
    HashMap localHashMap = new HashMap();
    localHashMap.put("rate", Float.valueOf(localCrashReport.rate));
    localHashMap.put("name", localCrashReport.errorName);
    localHashMap.put("error_reason", localCrashReport.errorReason);
    localHashMap.put("suspect_line", localCrashReport.suspectLine);
    localHashMap.put("error_stacktrace_txt", new StringBuilder(localCrashReport.stacktraceStr));
    return localHashMap;
  }
  
  @Override
  public final HttpRequest build(EndpointConfig paramEndpointConfig, List paramList)
    throws MalformedURLException
  {
    // Takes a comma-separated version list; a request is built only when "2.3.0" is one entry.
    // Entries are not trimmed, so a space after a comma stops "2.3.0" from matching.
    String str1 = (String)AppSettings.HANDLED_EXCEPTION_PROTOCOL_VERSIONS.get(config7.getStore());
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
    LogUtil.logWithPrefix("supported handled exception protocol versions: ", str1);
    // Returns null rather than throwing when the version is unsupported or there is no host.
    if (!bool)
    {
      LogUtil.logWithPrefix("no handled exception protocol version supported: ", str1);
      return null;
    }
    URL localURL1 = paramEndpointConfig.baseUrl;
    if (localURL1 == null)
    {
      Logger.info("no hostname for generic handled exception events; will try reporting again later");
      return null;
    }
    // The absolute path replaces any path already on apiUrl.
    URL localURL2 = new URL(localURL1, "/api/v2/protocol/event/u/apteligent");
    // Sent as protocol 2.3.0 with type "handled_exception_android".
    HttpRequest localHttpRequest = buildRequest(localURL2, HttpRequest.defaultHeaders(this.config), paramList, "2.3.0", "handled_exception_android").build();
    Logger.info("created request for generic handled exception events");
    return localHttpRequest;
  }
}
