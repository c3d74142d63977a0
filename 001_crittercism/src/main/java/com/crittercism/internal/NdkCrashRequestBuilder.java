package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class NdkCrashRequestBuilder extends EventFormatter {

  @NonNull
  public static Map<String, Object> ndkCrashParams(@NonNull final NdkCrashRecord event) {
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
    // user_name and app_config_app_name are sent only when they are non-blank.
    if (StringUtils.isNotBlank(event.clientState.username)) {
      params.put("user_name", event.clientState.username);
    }
    if (StringUtils.isNotBlank(event.clientState.appName)) {
      params.put("app_config_app_name", event.clientState.appName);
    }
    return params;
  }

  @NonNull
  public static Map<String, Object> ndkCrashBody(@NonNull final NdkCrashRecord crash) {
    final Map<String, Object> body = new HashMap<>();

    body.put("rate", crash.rate);
    body.put("name", crash.name);

    body.put("error_reason", crash.dumpFileName);
    body.put("is_ndk", Boolean.TRUE);
    // new StringBuilder throws on a null dump. The map holds the builder itself, not a String.
    final StringBuilder stringBuilder = new StringBuilder(crash.dump);
    Logger.verbose(StringBuilders.of("minidump total size: ").append(stringBuilder
        .length()).toString());
    body.put("error_stacktrace_txt", stringBuilder);

    return body;
  }

  public NdkCrashRequestBuilder(final SessionState context) {
    super(context);
  }

  @NonNull
  @Override
  public final Map<String, Object> getCommonFields(@NonNull final Identifiable event) {
    return ndkCrashParams((NdkCrashRecord) event);
  }

  @NonNull
  @Override
  public final Map<String, Object> getEventFields(@NonNull final Identifiable event) {
    return ndkCrashBody((NdkCrashRecord) event);
  }

  @Override
  public final HttpRequest build(@NonNull final EndpointConfig config,
                                 @NonNull final List events)
      throws MalformedURLException {
    final RequestTask build;
    // A null baseUrl yields a null request. The log text promises another attempt later.
    if (config.baseUrl == null) {
      Logger.debug("no hostname for generic ndk crash events; will try reporting again later");
      build = null;
    } else {
      // The leading slash makes the path absolute. Any path on baseUrl is replaced, while its
      // scheme, host and port are kept.
      final URL endpoint = new URL(config.baseUrl, "/api/v2/protocol/event/u/apteligent");
      final Map<String, String> headers = HttpRequest.createHeaders(context);
      final RequestTask.EventUploadRequestBuilder rcBuilder
          = new RequestTask.EventUploadRequestBuilder();
      rcBuilder.url = endpoint;
      rcBuilder.headers.putAll(headers);
      for (Identifiable event : (List<Identifiable>) events) {
        final NdkCrashRecord crash = (NdkCrashRecord) event;
        final Date date = new Date(crash.timestampMillis);
        final Map<String, Object> data = new HashMap<>();
        // Order matters: later putAll calls overwrite earlier keys. So body fields win over
        // params, and the extra fields win over both.
        data.putAll(ndkCrashParams(crash));
        data.put("protocol_version", "2.3.0");
        data.putAll(ndkCrashBody(crash));
        final Map<String, Object> extra = new HashMap<>();
        // Carrier, mcc, mnc and locale go only into the upload, not into getCommonFields.
        extra.put("carrier", crash.clientState.carrier);
        extra.put("mcc", crash.clientState.mcc);
        extra.put("mnc", crash.clientState.mnc);
        extra.put("locale", crash.clientState.locale);
        data.putAll(extra);
        final EventJsonWriter jsonify =
            new EventJsonWriter("crash_android", date, crash.eventId, data);
        rcBuilder.events.add(jsonify);
      }
      build = rcBuilder.build();
      Logger.debug("created request for generic ndk crash events");
    }
    return build;
  }
}
