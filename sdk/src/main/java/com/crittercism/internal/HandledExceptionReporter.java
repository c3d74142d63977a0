/*
 * Builds the upload request for handled exception events. getCommonFields and getEventFields turn
 * each ExceptionEvent into app, device and resource fields plus its rate, name, reason, trace,
 * platform and handled flag. build wraps the events into a request for protocol 2.1.0 at the event
 * endpoint. Before that, build checks that the stored settings list 2.1.0 among the supported
 * versions, and it returns null when they do not or when the endpoint has no base URL.
 */
package com.crittercism.internal;

import com.crittercism.app.AppSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HandledExceptionReporter extends EventPayloadBuilder {
    public AppSettings settings;

    public HandledExceptionReporter(final DeviceInfo deviceInfo, final AppSettings settings) {
        super(deviceInfo);
        this.settings = settings;
    }

    @Override
    public final Map<String, Object> getCommonFields(final Identifiable event) {
        // Every event passed here must be an ExceptionEvent; any other Identifiable fails this
        // cast with ClassCastException.
        final ExceptionEvent exceptionEvent = (ExceptionEvent) event;
        final Map<String, Object> fields = new HashMap<>();
        putAppInfo(fields, exceptionEvent);
        putDeviceDetails(fields, exceptionEvent);
        putResourceInfo(fields, exceptionEvent);
        return fields;
    }

    @Override
    public final Map<String, Object> getEventFields(final Identifiable event) {
        final ExceptionEvent exceptionEvent = (ExceptionEvent) event;
        final Map<String, Object> fields = new HashMap<>();
        fields.put("rate", exceptionEvent.rate);
        fields.put("name", exceptionEvent.exceptionName);

        fields.put("error_reason", exceptionEvent.reason);
        fields.put("error_trace", new StringBuilder(exceptionEvent.stacktraceStr));

        fields.put("development_platform_enum", exceptionEvent.developmentPlatform);

        fields.put("is_handled", exceptionEvent.handled);
        return fields;
    }

    @Override
    public final HttpRequest build(final EndpointConfig endpoint, final List events) throws MalformedURLException {
        boolean protocolSupported = false;
        // The stored value is a comma list matched entry by entry. For example, "2.0.0,2.1.0"
        // splits into {"2.0.0","2.1.0"} and enables the request, while a null or blank value
        // leaves it disabled.
        String supportedVersions = AppSettings.HANDLED_EXCEPTION_PROTOCOL_VERSIONS.get(settings.getStore());
        if (supportedVersions != null && supportedVersions.trim().length() > 0) {
            Set<String> versionSet = new HashSet<>(Arrays.asList(supportedVersions.split(",")));
            protocolSupported = versionSet.contains("2.1.0");
        }

        HttpRequest request = null;
        LogUtil.logWithPrefix("supported handled exception protocol versions: ", supportedVersions);
        if (!protocolSupported) {
            LogUtil.logWithPrefix("no handled exception protocol version supported: ", supportedVersions);
        } else if (endpoint.baseUrl != null) {
            // The path starts with a slash, so it replaces any path in baseUrl and keeps only its
            // scheme, host and port.
            final URL url = new URL(endpoint.baseUrl, "/api/v2/protocol/event/u/apteligent");
            request = buildRequest(url, HttpRequest.defaultHeaders(this.config), events, "2.1.0", "plugin_exception")
                    .build();
            String requestText;
            try {
                // Serializing is only for the debug log; if it throws, the stack trace is logged
                // instead and the built request is still returned.
                requestText = EventJsonWriter.toJson(request.body);
            } catch (Exception e) {
                // Log the stack trace in place of the request body
                StringWriter stackTrace = new StringWriter();
                e.printStackTrace(new PrintWriter(stackTrace));
                requestText = stackTrace.toString();
            }
            Logger.debug("generic plugin handled exception request " + requestText);
            Logger.debug("created request for generic plugin handled exception events");
        } else {
            Logger.debug("no hostname for generic plugin handled exception events; will try reporting again later");
        }
        return request;
    }
}
