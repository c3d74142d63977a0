/*
 * Turns a batch of CrashRecord entries into one HTTP request whose body is an EventMessage.Events
 * message of "crash_android" time series events. build first checks the crash protocol versions in
 * AppSettings and the endpoint's base URL, and returns null when either rules out sending.
 * Otherwise it flattens each record's client state, crash details, per-thread data and throwable
 * chain into one name/value map and converts that map with EventUtils.toAttributes.
 * threadInfoToMap and throwableToMap produce two-digit indexed keys, and stackFrameToString
 * renders each stack frame as a small JSON-object string.
 */
package com.crittercism.internal;

import com.crittercism.pblf.EventMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.crittercism.app.AppSettings;

/**
 * Builds requests that send crash events as generic time series events.
 */
public final class ThreadEventsHandler extends RequestBuilder {
    /**
     * Supplies the supported crash protocol versions, which are read again on each build call.
     */
    private AppSettings settings;

    public ThreadEventsHandler(DeviceInfo session, AppSettings settings) {
        super(session);
        this.settings = settings;
    }

    /**
     * Flattens thread data into the keys thread_NN_name, thread_NN_id, thread_NN_state and
     * thread_NN_stacktrace, where NN is the thread's position padded to two digits. A null list
     * gives an empty map.
     */
    private static Map<String, Object> threadInfoToMap(List<ThreadInfo> threadInfos) {
        Map<String, Object> thread_info = new HashMap<String, Object>();
        if (threadInfos == null) {
            return thread_info;
        }

        // Thread info is truncated after this many threads; indexes are kept to two digits.
        final int maxNumThreadsReported = 50;

        int idx = 0;
        for(ThreadInfo threadInfo : threadInfos) {
            String index_string = "";
            // Padding to two digits keeps the keys inside the thread_[0-9][0-9]_ patterns in
            // EventUtils; for example, index 7 gives thread_07 and index 23 gives thread_23.
            if(0 <= idx && idx <= 9) {
                index_string = "thread_0" + idx;
            } else if(10 <= idx && idx <= 99) {
                index_string = "thread_" + idx;
            } else {
                Logger.debug("thread index out of bounds: " + idx);
                continue;
            }
            thread_info.put(index_string +  "_name", threadInfo.name);
            thread_info.put(index_string +  "_id", threadInfo.id);
            thread_info.put(index_string + "_state", threadInfo.state);

            // Each frame becomes one JSON-object string, so the whole stack trace travels as a
            // string-list attribute.
            List<String> stack_trace = new ArrayList<String>();
            for(StackFrame stackFrame : threadInfo.stackTrace) {
                stack_trace.add(stackFrameToString(stackFrame));
            }
            thread_info.put(index_string + "_stacktrace", stack_trace);
            idx += 1;

            // The check runs after idx is incremented, so at most 50 threads are kept, thread_00
            // through thread_49.
            if(idx >= maxNumThreadsReported) {
                Logger.debug("exceeded max num of threads; truncating thread info");
                break;
            }
        }
        return thread_info;
    }

    /**
     * Walks a throwable and every throwable reachable through its cause and suppressed links. Each
     * one's stack trace is written under throwable_NN_stacktrace, numbered in visit order. A null
     * input gives an empty map.
     */
    private static Map<String, Object> throwableToMap(ThrowableInfo throwableInfo) {
        Map<String, Object> throwableMap = new HashMap<String, Object>();
        if (throwableInfo == null) {
            return throwableMap;
        }

        // how many 'throwables in the stack to report'
        final int maxNumThrowables = 20;
        int idx = 0;

        // Used as a work list: remove() takes from the head, causes go onto the head, and
        // suppressed throwables are appended at the tail. For a throwable T with cause C, where
        // C's cause is D, and with suppressed S, the visit order is T, C, D, S, giving
        // throwable_00 through throwable_03.
        LinkedList<ThrowableInfo> throwables = new LinkedList<ThrowableInfo>();
        throwables.add(throwableInfo);

        // Visit each throwable's cause before its suppressed throwables
        do {
            ThrowableInfo currentThrowable = throwables.remove();
            String stack_trace_index = "";
            if(0 <= idx && idx <= 9) {
                stack_trace_index = "throwable_0" + idx;
            } else if(10 <= idx && idx <= 99) {
                stack_trace_index = "throwable_" + idx;
            } else {
                Logger.debug("throwable index out of bounds: " + idx);
                continue;
            }
            List<String> stackTraceList = new ArrayList<String>();
            for (StackFrame stackFrame : currentThrowable.stackTrace) {
                stackTraceList.add(stackFrameToString(stackFrame));
            }
            throwableMap.put(stack_trace_index + "_stacktrace", stackTraceList);
            idx += 1;
            // At most 20 throwables are recorded. Because this check comes before any new links
            // are queued, the limit also ends the walk if the cause links loop back on themselves.
            if(idx >= maxNumThrowables) {
                Logger.debug("exceeded max num of throwables; truncating throwable info");
                break;
            }
            if (currentThrowable.cause != null) {
                // Check the cause first!
                throwables.add(0, currentThrowable.cause);
            }
            if (currentThrowable.suppressed != null) {
                // Check the suppressed throwables last!
                throwables.addAll(currentThrowable.suppressed);
            }
        } while (!throwables.isEmpty());
        return throwableMap;
    }

    /**
     * Renders one frame as a compact JSON-object string, for example
     * {"class":"a.B","method":"run","file":"B.java","line":42}. Null fields are left out, and
     * appendedAttr puts commas only between fields that are present, so a frame with no fields
     * gives {}. The line number is written unquoted.
     */
    private static String stackFrameToString(StackFrame stackFrame) {
        StringBuilder line = new StringBuilder();
        line.append("{");
        boolean appendedAttr = false;

        final String className = stackFrame.className;
        if (className != null) {
            line.append("\"class\":\"");
            line.append(className);
            line.append("\"");
            appendedAttr = true;
        }

        final String methodName = stackFrame.methodName;
        if (methodName != null) {
            if (appendedAttr) {
                line.append(",");
            }
            line.append("\"method\":\"");
            line.append(methodName);
            line.append("\"");
            appendedAttr = true;
        }

        final String fileName = stackFrame.fileName;
        if (fileName != null) {
            if (appendedAttr) {
                line.append(",");
            }
            line.append("\"file\":\"");
            line.append(fileName);
            line.append("\"");
            appendedAttr = true;
        }

        final Integer lineNumber = stackFrame.lineNumber;
        if (lineNumber != null) {
            if (appendedAttr) {
                line.append(",");
            }
            line.append("\"line\":");
            line.append(lineNumber);
        }

        line.append("}");
        return line.toString();
    }

    @Override
    public final HttpRequest build(EndpointConfig params, List events)
            throws MalformedURLException {
        // Crash events are built only when the configured crash protocol versions report 2.1.0
        // support; otherwise build returns null without creating a request.
        String versionList = settings.get(AppSettings.CRASH_PROTOCOL_VERSIONS);
        ProtocolVersions eventProtocolVersions = new ProtocolVersions(versionList);
        Logger.debug("supported crash protocol versions: " + versionList);
        if (!eventProtocolVersions.supports210) {
            Logger.debug("no crash protocol version supported: " + versionList);
            return null;
        }

        URL generalCrashUrl = params.baseUrl;
        if (generalCrashUrl == null) {
            // Abort! We don't have a hostname for this.
            Logger.debug("no hostname for generic crash events; will try reporting again later");
            return null;
        }

        // Reconstruct the full path to the push handler
        generalCrashUrl = new URL(generalCrashUrl, "/api/v1/protocol/event/u/apteligent");
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.url = generalCrashUrl;
        HttpRequest.Builder protobufRequest = requestBuilder.setHeaders(headers);

        EventMessage.Events.Builder pbEvents = EventMessage.Events.newBuilder();
        // Every record must be a CrashRecord, or the cast throws ClassCastException and no request is
        // built for the batch.
        for (Identifiable record : (List<Identifiable>) events) {
            CrashRecord event = (CrashRecord) record;
            long timestampMillis = event.timestampMillis;

            // All attributes for one event are gathered here before conversion. A later putAll
            // overwrites any repeated name, and toAttributes drops entries whose value is null.
            Map<String, Object> attrs_tmp = new HashMap<String, Object>();

            // build client state
            Map<String, Object> client_state = new HashMap<String, Object>();
            ClientState clientState = event.clientState;
            client_state.put("app_id", clientState.appId);
            client_state.put("app_version", clientState.appVersion);
            client_state.put("app_version_code", clientState.appVersionCode);
            // UUID.fromString throws IllegalArgumentException on a malformed device id, and that
            // aborts the whole batch, not just this record.
            client_state.put("device_uuid", UUID.fromString(clientState.deviceUuid));
            client_state.put("device_model", clientState.deviceModel);
            client_state.put("library_version", clientState.libraryVersion);
            client_state.put("platform", "android");
            client_state.put("system_name", clientState.systemName);
            client_state.put("system_version", clientState.systemVersion);
            // An empty or absent user name is omitted. user_name is in none of the EventUtils key
            // sets, so formatEvents prints it as an unknown attribute.
            if (StringUtils.isNotEmpty(clientState.userName)) {
                client_state.put("user_name", clientState.userName);
            }
            attrs_tmp.putAll(client_state);

            /*
             * build event attributes
             */
            // adding protocol the version of this event
            attrs_tmp.put("protocol_version", "2.1.0");

            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put("rate", event.rate);
            attributes.put("name", event.name);
            attributes.put("error_reason", event.reason);
            attributes.put("suspect_line", event.suspect);
            attributes.put("error_thread_id", event.erredThread);

            // Only write thread data, if we have thread data.
            List<ThreadInfo> threads = event.threads;
            if (threads != null && threads.size() != 0) {
                attributes.putAll(threadInfoToMap(threads));
            }

            // Only write throwable information if we have any
            ThrowableInfo throwableInfo = event.throwable;
            if (throwableInfo != null) {
                attributes.putAll(throwableToMap(throwableInfo));
            }

            attrs_tmp.putAll(attributes);

            // build carrier info
            Map<String, Object> carrier_info = new HashMap<String, Object>();
            carrier_info.put("carrier", clientState.carrier);
            carrier_info.put("mcc", clientState.mcc);
            carrier_info.put("mnc", clientState.mnc);
            carrier_info.put("locale", clientState.locale);
            attrs_tmp.putAll(carrier_info);

            // Each attribute is typed by its value's runtime class, for example boxed Integer
            // versus Long, not by its key name.
            List<EventMessage.Attribute> attrs = EventUtils.toAttributes(attrs_tmp);

            EventMessage.TimeSeriesEvent tse = EventMessage.TimeSeriesEvent.newBuilder()
                .setEventId(EventUtils.toUuidWrapper(event.eventId))
                .setEventTimestamp(EventUtils.toTimestamp(timestampMillis))
                .setEventType("crash_android")
                .addAllAttributes(attrs)
                .build();
            pbEvents.addTimeSeriesEvents(tse);
         }

        // Finish building the Events proto message
        EventMessage.Events msg = pbEvents.setIntegration("apteligent")
            .setSourceSystemId(config.appKey.toLowerCase())
            .setTimestamp(EventUtils.toTimestamp(System.currentTimeMillis()))
            .build();
        // The Events message carries the time of building as its own timestamp, while each event
        // keeps its record's time.
        protobufRequest.body = msg;
        HttpRequest result = protobufRequest.build();
        Logger.debug("created request for generic crash events");
        return result;
    }
}
