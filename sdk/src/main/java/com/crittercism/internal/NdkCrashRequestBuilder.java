/*
 * Builds the upload request for native crash events. For each crash it merges the app and device
 * parameters, the protocol version, the crash body and the carrier and locale fields into one map.
 * Each map is wrapped as a "crash_android" JSON event stamped with the crash's own time. All
 * events from one call go into a single request to one fixed path on the endpoint host.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class NdkCrashRequestBuilder extends EventPayloadBuilder {

  @NonNull
  public static Map<String, Object> ndkCrashParams(@NonNull final NdkCrashEvent2 event) {
    final Map<String, Object> params = new HashMap<>();
    params.put("app_id", event.clientState.appId);
    params.put("app_version", event.clientState.appVersion);
    params.put("app_version_code", event.clientState.appVersionCode);
    params.put("device_uuid", UUID.fromString(event.clientState.deviceUuid));
    params.put("device_model", event.clientState.deviceModel);
    params.put("library_version", event.clientState.libraryVersion);
    params.put("platform", "android");
    params.put("system_name", event.clientState.systemName);
    params.put("system_version", event.clientState.systemVersion);
    // Names that fail isNotBlank are left out of the map rather than sent empty.
    if (StringUtils.isNotBlank(event.clientState.userName)) {
      params.put("user_name", event.clientState.userName);
    }
    if (StringUtils.isNotBlank(event.clientState.appConfigAppName)) {
      params.put("app_config_app_name", event.clientState.appConfigAppName);
    }
    return params;
  }

  @NonNull
  public static Map<String, Object> ndkCrashBody(@NonNull final NdkCrashEvent2 crash) {
    final Map<String, Object> body = new HashMap<>();

    body.put("rate", crash.rate);
    body.put("name", crash.name);

    // The dump file name is sent as the error reason and the dump text as the stack trace; is_ndk
    // flags the event as native.
    body.put("error_reason", crash.dumpFileName);
    body.put("is_ndk", Boolean.TRUE);
    final StringBuilder stringBuilder = new StringBuilder(crash.dump);
    Logger.verbose(StringBuilderFactory.newBuilder("minidump total size: ").append(stringBuilder
        .length()).toString());
    body.put("error_stacktrace_txt", stringBuilder);

    return body;
  }

  public NdkCrashRequestBuilder(final DeviceInfo deviceInfo) {
    super(deviceInfo);
  }

  @NonNull
  @Override
  public final Map<String, Object> getCommonFields(@NonNull final Identifiable event) {
    // The cast means this builder accepts only NdkCrashEvent2; any other event type throws
    // ClassCastException.
    return ndkCrashParams((NdkCrashEvent2) event);
  }

  @NonNull
  @Override
  public final Map<String, Object> getEventFields(@NonNull final Identifiable event) {
    return ndkCrashBody((NdkCrashEvent2) event);
  }

  @Override
  public final HttpRequest build(@NonNull final EndpointConfig endpoint,
                                 @NonNull final List events)
      throws MalformedURLException {
    final EventUploadRequest request;
    // A null base URL yields a null request, so callers must handle null and report again later.
    if (endpoint.baseUrl == null) {
      Logger.debug("no hostname for generic ndk crash events; will try reporting again later");
      request = null;
    } else {
      // The path starts with "/", so it replaces any path on the base URL and keeps only the
      // scheme, host and port.
      final URL url = new URL(endpoint.baseUrl, "/api/v2/protocol/event/u/apteligent");
      final Map<String, String> headers = HttpRequest.defaultHeaders(this.config);
      final EventUploadRequest.EventUploadRequestBuilder requestBuilder
          = new EventUploadRequest.EventUploadRequestBuilder();
      requestBuilder.url = url;
      requestBuilder.headers.putAll(headers);
      for (Identifiable event : (List<Identifiable>) events) {
        final NdkCrashEvent2 crash = (NdkCrashEvent2) event;
        // Each event carries its own capture time, not the upload time.
        final Date date = new Date(crash.timestampMillis);
        final Map<String, Object> data = new HashMap<>();
        // Merge order is params, protocol version, body, then carrier data. A later put would
        // overwrite an earlier one with the same key, though the keys shown here don't overlap.
        data.putAll(ndkCrashParams(crash));
        data.put("protocol_version", "2.3.0");
        data.putAll(ndkCrashBody(crash));
        final Map<String, Object> extra = new HashMap<>();
        extra.put("carrier", crash.clientState.carrier);
        extra.put("mcc", crash.clientState.mcc);
        extra.put("mnc", crash.clientState.mnc);
        extra.put("locale", crash.clientState.locale);
        data.putAll(extra);
        final EventJsonWriter writer =
            new EventJsonWriter("crash_android", date, crash.eventId, data);
        requestBuilder.events.add(writer);
      }
      request = requestBuilder.build();
      Logger.debug("created request for generic ndk crash events");
    }
    return request;
  }
}
