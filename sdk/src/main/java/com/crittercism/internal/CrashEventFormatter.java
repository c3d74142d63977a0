/*
 * Builds crash-event requests for the shared event endpoint. For each CrashReport, getCommonFields
 * gathers app, device and resource details. getEventFields collects the error name, reason,
 * suspect line, thread data and stack trace. build passes both to buildRequest as type
 * "crash_android" at protocol version "2.3.0", but only when the stored crash protocol list names
 * that version and a base URL is known.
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

public final class CrashEventFormatter
  extends EventPayloadBuilder
{
  /**
   * build reads CRASH_PROTOCOL_VERSIONS from this object's store on every call.
   */
  public AppSettings settings;
  
  public CrashEventFormatter(DeviceInfo deviceInfo, AppSettings settings)
  {
    super(deviceInfo);
    this.settings = settings;
  }
  
  @Override
  public final Map<String, Object> getCommonFields(Identifiable event)
  {
    // Every event must be a CrashReport, or the cast throws.
    CrashReport report = (CrashReport)event;
    HashMap<String, Object> fields = new HashMap<>();
    EventPayloadBuilder.putAppInfo(fields, report);
    EventPayloadBuilder.putDeviceDetails(fields, report);
    EventPayloadBuilder.putResourceInfo(fields, report);
    return fields;
  }
  
  @Override
  public final Map<String, Object> getEventFields(Identifiable event)
  {
    CrashReport report = (CrashReport)event;
    HashMap<String, Object> fields = new HashMap<>();
    fields.put("rate", Float.valueOf(report.rate));
    fields.put("name", report.errorName);
    fields.put("error_reason", report.errorReason);
    fields.put("suspect_line", report.suspectLine);
    fields.put("error_thread_id", report.errorThreadId);
    List<ThreadInfo> threads = report.threads;
    // Thread entries are merged into the same flat map, and only when at least one thread was
    // captured.
    if ((threads != null) && (threads.size() != 0)) {
      fields.putAll(EventPayloadBuilder.threadsToMap(threads));
    }
    // stacktraceStr must not be null, since the StringBuilder constructor throws on a null string.
    fields.put("error_stacktrace_txt", new StringBuilder(report.stacktraceStr));
    return fields;
  }
  
  @Override
  public final HttpRequest build(EndpointConfig endpoints, List<? extends Identifiable> events)
    throws MalformedURLException
  {
    String versions = AppSettings.CRASH_PROTOCOL_VERSIONS.get(settings.getStore());
    boolean supported = false;
    if (versions != null)
    {
      if (versions.trim().length() > 0)
      {
        // For example, "2.3.0,3.0.0" gives the set {"2.3.0","3.0.0"} and passes. Entries are not
        // trimmed, so a space after a comma prevents a match.
        String[] versionList = versions.split(",");
        HashSet<String> supportedVersions = new HashSet<>(Arrays.asList(versionList));
        supported = supportedVersions.contains("2.3.0");
      }
    }
    LogUtil.logWithPrefix("supported crash protocol versions: ", versions);
    if (!supported)
    {
      LogUtil.logWithPrefix("no crash protocol version supported: ", versions);
      // This formatter leaves the events unsent and returns null; nothing is thrown.
      return null;
    }
    URL baseUrl = endpoints.baseUrl;
    if (baseUrl == null)
    {
      Logger.info("no hostname for generic crash events; will try reporting again later");
      // A missing base URL is not treated as an error: null is returned and the log says reporting
      // will be retried later.
      return null;
    }
    // The absolute path replaces any path already on baseUrl.
    URL url = new URL(baseUrl, "/api/v2/protocol/event/u/apteligent");
    HttpRequest request = buildRequest(url, HttpRequest.defaultHeaders(this.config), events, "2.3.0", "crash_android").build();
    Logger.info("created request for generic crash events");
    return request;
  }
}
