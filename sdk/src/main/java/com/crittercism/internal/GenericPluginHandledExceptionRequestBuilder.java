/*
 * Turns a list of exception events into one upload request for the generic plugin event endpoint.
 * It returns null when the handled-exception protocol setting does not allow version 2.1.0, or
 * when no base URL is known yet. build reads the protocol versions from the AppSettings held since
 * construction. It then flattens each event's client state, exception details and carrier fields
 * into one map and queues it under the type "plugin_exception". putLong converts the disk and
 * SD-card size strings into longs and drops any value that is not an exact 64-bit integer.
 */
package com.crittercism.internal;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.crittercism.app.AppSettings;

public final class GenericPluginHandledExceptionRequestBuilder extends RequestBuilder {

  /**
   * Queried on every build call rather than once at construction, so each batch is checked against
   * the current setting.
   */
  private AppSettings config;

  public GenericPluginHandledExceptionRequestBuilder(final DeviceInfo appInfo,
      final AppSettings config) {
    super(appInfo);
    this.config = config;
  }

  /**
   * Parses through BigInteger so that out-of-range input is detected instead of throwing. For
   * example, "12345" is stored as 12345L. "9223372036854775808" (2^63) parses, but longValue wraps
   * it to Long.MIN_VALUE, so the key is left out. "1.5" or "abc" throws NumberFormatException, and
   * the key is again left out.
   */
  private static void putLong(final Map<String, Object> params, final String longStr,
      final String key) {
    if (StringUtils.isNotEmpty(longStr)) {
      try {
        final BigInteger bigInteger = new BigInteger(longStr);
        final long longVal = bigInteger.longValue();
        final BigInteger roundTripped = BigInteger.valueOf(longVal);
        // The round trip matches only when the value lies between Long.MIN_VALUE and
        // Long.MAX_VALUE, because longValue silently keeps just the low 64 bits.
        if (bigInteger.equals(roundTripped)) {
          params.put(key, longVal);
        }
      } catch (final NumberFormatException nfe) {
        // Swallow.
      }
    }
  }

  @Override
  public final HttpRequest build(final EndpointConfig endpoints, final List events)
      throws MalformedURLException {
    final Map<String, String> headers;
    final EventUploadRequest.EventUploadRequestBuilder builder;
    final URL url;
    final String exceptionVersions = config.get(AppSettings.HANDLED_EXCEPTION_PROTOCOL_VERSIONS);
    final ProtocolVersions protocolVersions = new ProtocolVersions(exceptionVersions);
    Logger.debug("supported handled exception protocol versions: "+exceptionVersions);
    // A null result means no request is built for this batch, and the events are not touched.
    if (!protocolVersions.supports210) {
      Logger.debug("no handled exception protocol version supported: "+exceptionVersions);
      return null;
    }
    if (null == endpoints.baseUrl) {
      Logger.debug("no hostname for generic plugin handled exception events; will try reporting " +
              "again later");
      return null;
    }
    // The leading slash makes this path replace any path already on baseUrl; only the scheme,
    // host and port are kept.
    url = new URL(endpoints.baseUrl, "/api/v2/protocol/event/u/apteligent");
    headers = HttpRequest.defaultHeaders(appInfo);
    final EventUploadRequest.EventUploadRequestBuilder requestBuilder = new EventUploadRequest.EventUploadRequestBuilder();
    requestBuilder.url = url;
    builder = requestBuilder.headers(headers);
    // The list is raw-typed, so any element that is not an ExceptionEvent fails with
    // ClassCastException at the cast below, and the whole batch is abandoned.
    for (final Identifiable event : (List<Identifiable>) events) {
      final ExceptionEvent exceptionEvent = (ExceptionEvent) event;
      final long timestampMillis = exceptionEvent.timestamp;

      final Map<String, Object> data = new HashMap<String, Object>();
      final Map<String, Object> clientState = new HashMap<String, Object>();
      clientState.put("app_id", exceptionEvent.clientState.appId);
      clientState.put("app_version", exceptionEvent.clientState.appVersion);
      clientState.put("app_version_code", exceptionEvent.clientState.appVersionCode);
      // UUID.fromString throws on a malformed or null device id, which ends build for every event,
      // not just this one.
      clientState.put("device_uuid", UUID.fromString(exceptionEvent.clientState.deviceUuid));
      clientState.put("device_model", exceptionEvent.clientState.deviceModel);
      clientState.put("library_version", exceptionEvent.clientState.libraryVersion);
      clientState.put("platform", "android");
      clientState.put("system_name", exceptionEvent.clientState.systemName);
      clientState.put("system_version", exceptionEvent.clientState.systemVersion);
      if (StringUtils.isNotEmpty(exceptionEvent.clientState.userName)) {
        clientState.put("user_name", exceptionEvent.clientState.userName);
      }
      if (StringUtils.isNotEmpty(exceptionEvent.clientState.appConfigAppName)) {
        clientState.put("app_config_app_name", exceptionEvent.clientState.appConfigAppName);
      }
      // A null or empty activity list leaves the key out, so an empty string is never sent.
      if (null != exceptionEvent.clientState.activities &&
          exceptionEvent.clientState.activities.size() > 0) {
        clientState.put("activities", StringUtils.join(",", exceptionEvent.clientState.activities));
      }
      if (StringUtils.isNotEmpty(exceptionEvent.clientState.arch)) {
        clientState.put("arch", exceptionEvent.clientState.arch);
      }
      final Integer orientation = exceptionEvent.clientState.orientation;
      // Only orientation codes 0 through 3 are sent; for example, -1 or 4 is dropped.
      if (null != orientation && orientation >= 0 && orientation <= 3) {
        clientState.put("orientation", orientation);
      }
      final Float dpi = exceptionEvent.clientState.dpi;
      if (null != dpi) {
        clientState.put("dpi", dpi);
      }
      final Float xdpi = exceptionEvent.clientState.xdpi;
      if (null != xdpi) {
        clientState.put("xdpi", xdpi);
      }
      final Float ydpi = exceptionEvent.clientState.ydpi;
      if (null != ydpi) {
        clientState.put("ydpi", ydpi);
      }
      final Float batteryLevel = exceptionEvent.clientState.batteryLevel;
      // Battery level is kept only as a fraction between 0 and 1 inclusive, so 0.5f is sent and
      // 50f is not.
      if (null != batteryLevel && batteryLevel >= 0 && batteryLevel <= 1) {
        clientState.put("battery_level", batteryLevel);
      }
      final Long memoryTotal = exceptionEvent.clientState.memoryTotal;
      if (null != memoryTotal && memoryTotal >= 0) {
        clientState.put("memory_total", memoryTotal);
      }
      final Long memoryUsage = exceptionEvent.clientState.memoryUsage;
      if (null != memoryUsage && memoryUsage >= 0) {
        clientState.put("memory_usage", memoryUsage);
      }
      // These four sizes arrive as strings and reach the payload only through putLong's
      // exact-range check.
      putLong(clientState, exceptionEvent.clientState.diskSpaceTotal, "disk_space_total");
      putLong(clientState, exceptionEvent.clientState.diskSpaceFree, "disk_space_free");
      putLong(clientState, exceptionEvent.clientState.sdSpaceTotal, "sd_space_total");
      putLong(clientState, exceptionEvent.clientState.sdSpaceFree, "sd_space_free");
      // The client-state, exception and carrier key sets do not overlap, so merging them into one
      // flat map loses nothing.
      data.putAll(clientState);
      data.put("protocol_version", "2.1.0");

      final Map<String, Object> exceptionPayload = new HashMap<String, Object>();
      exceptionPayload.put("rate", exceptionEvent.rate);
      exceptionPayload.put("name", exceptionEvent.exceptionName);
      exceptionPayload.put("error_reason", exceptionEvent.reason);
      // new StringBuilder(String) throws NullPointerException if the stack trace string is null.
      exceptionPayload.put("error_trace", new StringBuilder(exceptionEvent.stacktraceStr));
      exceptionPayload.put("development_platform_enum", exceptionEvent.developmentPlatform);
      exceptionPayload.put("is_handled", exceptionEvent.handled);
      data.putAll(exceptionPayload);

      final Map<String, Object> carrierPayload = new HashMap<String, Object>();
      // Unlike the optional client-state keys above, the carrier fields are put even when their
      // values are null.
      carrierPayload.put("carrier", exceptionEvent.clientState.carrier);
      carrierPayload.put("mcc", exceptionEvent.clientState.mcc);
      carrierPayload.put("mnc", exceptionEvent.clientState.mnc);
      carrierPayload.put("locale", exceptionEvent.clientState.locale);
      data.putAll(carrierPayload);

      // The event's own timestamp and uuid become the envelope time and id; data holds only the
      // payload fields.
      builder.addEvent(new EventJsonWriter("plugin_exception", new Date(timestampMillis),
          exceptionEvent.uuid, data));
    }
    // Built once after the loop, so every event shares one URL and header set; an empty list
    // reaches build with nothing added.
    final EventUploadRequest request = builder.build();
    // Serializes the whole body to JSON for the debug log on every call.
    Logger.debug("generic plugin handled exception request "+EventJsonWriter.toJson(request.body));
    Logger.debug("created request for generic plugin handled exception events");
    return request;
  }
}
