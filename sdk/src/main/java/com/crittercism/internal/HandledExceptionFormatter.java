/*
 * Builds requests for handled exceptions on the same event endpoint as crashes. It reads
 * CrashReport objects like the crash formatter but sends less: common fields carry app and device
 * details only, and event fields leave out thread data. build tags the payload
 * "handled_exception_android" at protocol version "2.3.0", after checking its own stored version
 * list.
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

public final class HandledExceptionFormatter
  extends EventPayloadBuilder
{
  public AppSettings settings;
  
  public HandledExceptionFormatter(DeviceInfo deviceInfo, AppSettings settings)
  {
    super(deviceInfo);
    this.settings = settings;
  }
  
  @Override
  public final Map<String, Object> getCommonFields(Identifiable event)
  {
    // Handled exceptions are carried as CrashReport, so every event passed in must be one.
    CrashReport report = (CrashReport)event;
    HashMap fields = new HashMap();
    EventPayloadBuilder.putAppInfo(fields, report);
    EventPayloadBuilder.putDeviceDetails(fields, report);
    return fields;
  }
  
  @Override
  public final Map<String, Object> getEventFields(Identifiable event)
  {
    CrashReport report = (CrashReport)event;
    HashMap fields = new HashMap();
    // Unlike the crash payload, no error_thread_id or thread entries are written.
    fields.put("rate", Float.valueOf(report.rate));
    fields.put("name", report.errorName);
    fields.put("error_reason", report.errorReason);
    fields.put("suspect_line", report.suspectLine);
    // As in the crash formatter, a null stacktraceStr makes the StringBuilder constructor throw.
    fields.put("error_stacktrace_txt", new StringBuilder(report.stacktraceStr));
    return fields;
  }
  
  @Override
  public final HttpRequest build(EndpointConfig endpoint, List events)
    throws MalformedURLException
  {
    String supportedVersions = AppSettings.HANDLED_EXCEPTION_PROTOCOL_VERSIONS.get(settings.getStore());
    boolean protocolSupported = false;
    if (supportedVersions != null)
    {
      if (supportedVersions.trim().length() > 0)
      {
        // For example, "2.3.0" alone gives a one-entry set and passes. A blank or absent setting
        // skips the split and leaves protocolSupported false.
        HashSet versions = new HashSet(Arrays.asList(supportedVersions.split(",")));
        protocolSupported = versions.contains("2.3.0");
      }
    }
    LogUtil.logWithPrefix("supported handled exception protocol versions: ", supportedVersions);
    if (!protocolSupported)
    {
      LogUtil.logWithPrefix("no handled exception protocol version supported: ", supportedVersions);
      // No request is built while this protocol version is not listed.
      return null;
    }
    URL baseUrl = endpoint.baseUrl;
    if (baseUrl == null)
    {
      Logger.info("no hostname for generic handled exception events; will try reporting again later");
      // The events stay out of any request until a base URL is known.
      return null;
    }
    // The absolute path replaces any path already on baseUrl.
    URL url = new URL(baseUrl, "/api/v2/protocol/event/u/apteligent");
    HttpRequest request = buildRequest(url, HttpRequest.defaultHeaders(this.config), events, "2.3.0", "handled_exception_android").build();
    Logger.info("created request for generic handled exception events");
    return request;
  }
}
