package com.crittercism.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.crittercism.app.AppSettings;
import com.crittercism.pblf.EventMessage;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 5: the upload payload of each event kind, as its request builder makes it, parsed back
 * and printed; the 002 protobuf message built through EventUtils, decoded back.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceInfo device = EventRoundTripTest.device(context);
    private final AppSettings settings = new AppSettings(context);

    @Test
    public void eachKindsBatchParsesBackAndPrints() throws Exception {
        final EndpointConfig endpoints = new EndpointConfig();
        endpoints.baseUrl = new URL("http://127.0.0.1:9/");
        final CrashReport crash = EventRoundTripTest.crash(device, settings);
        final Object[][] uploads = {
            {new AppLoadEventBuilder(device), EventRoundTripTest.appLoad(device, settings), "appload"},
            {new BreadcrumbEventFormatter(device, settings), EventRoundTripTest.breadcrumb(device, settings), "custom_event"},
            {new UserFlowEventBuilder(device, settings), EventRoundTripTest.userFlow(device, settings), "user_flow"},
            {new NetworkEventRequestBuilder(device, settings), EventRoundTripTest.netEvent(device, settings), "net_event"},
            {new NetworkErrorRequestBuilder(device, settings), EventRoundTripTest.netError(device, settings), "net_error"},
            {new CrashEventFormatter(device, settings), crash, "crash_android"},
            {new HandledExceptionFormatter(device, settings), crash, "handled_exception_android"},
            {new HandledExceptionReporter(device, settings), EventRoundTripTest.pluginCrash(device, settings), "plugin_exception"},
            {new NdkCrashRequestBuilder(device), EventRoundTripTest.ndkCrash(device, settings, context), "crash_android"},
        };
        for (Object[] upload : uploads) {
            final EventPayloadBuilder builder = (EventPayloadBuilder) upload[0];
            final Identifiable event = (Identifiable) upload[1];
            final String type = (String) upload[2];
            final UUID id = event instanceof BaseEvent2 ? ((BaseEvent2) event).uuid : ((NdkCrashEvent2) event).eventId;
            final long time = event instanceof BaseEvent2 ? ((BaseEvent2) event).timestamp : ((NdkCrashEvent2) event).timestampMillis;
            final Map<String, Object> fields = new LinkedHashMap<>(builder.getCommonFields(event));
            fields.putAll(builder.getEventFields(event));

            final HttpRequest request = builder.build(endpoints, Arrays.asList(event, event));
            assertTrue(type, request instanceof EventUploadRequest);
            final List<Event> sent = EventBatch.parseFrom(request.body).events;
            assertEquals(type, 2, sent.size());
            final String json = EventJsonWriter.toJson(request.body);
            for (Event one : sent) {
                assertEquals(type, one.type);
                assertEquals(type, id, ProtoConverters.toUuid(one));
                assertEquals(type, time, ProtoConverters.toMillis(one.getTimestamp()));
                assertEquals(type, 9, one.attributes.get("sent_at").valueCase);
                // every field the builder gives is an attribute of its own type and value
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    if (field.getValue() != null) {
                        final Object expected = field.getValue() instanceof StringBuilder ? "text " + field.getValue() : field.getValue();
                        assertEquals(type + " " + field.getKey(), expected, decode(one.attributes.get(field.getKey())));
                    }
                }
                assertTrue(type, json.contains("\"type\": \"" + type + "\",\n"));
                assertTrue(type, json.contains("\"id\": \"" + id + "\",\n"));
                assertTrue(type, json.contains("\"timestamp\": \"" + ProtoConverters.formatDate(new Date(time)) + "\""));
                for (String[] key : new String[][] {{"name", "name"}, {"error_reason", "reason"}, {"url", "url"}}) {
                    assertTrue(type + " " + key[0], !one.attributes.containsKey(key[0])
                            || json.contains("\"" + key[1] + "\": \"" + one.attributes.get(key[0]).getStringValue() + "\",\n"));
                }
            }
        }
    }

    private static Object decode(AttributeValue value) {
        if (value == null) {
            return "missing";
        }
        switch (value.valueCase) {
            case 2:
                return "text " + value.value;
            case 8:
                return new UUID(((Uuid) value.value).mostSignificantBits, ((Uuid) value.value).leastSignificantBits);
            case 9:
                return new Date(ProtoConverters.toMillis((TimedValue) value.value));
            default:
                return value.value;
        }
    }

    @Test
    public void pblfEventsDecodeToTheSameValues() throws Exception {
        final UUID id = UUID.randomUUID();
        final UUID deviceId = UUID.randomUUID();
        final Map<String, Object> values = new LinkedHashMap<>();
        values.put("app_id", "app");
        values.put("app_version_code", 41);
        values.put("error_thread_id", 7L);
        values.put("current", true);
        values.put("rate", 0.5f);
        values.put("latitude", 52.5d);
        values.put("device_uuid", deviceId);
        values.put("start_time", new Date(1500L));
        values.put("thread_00_stacktrace", Arrays.asList("a.B.c(B.java:1)", "d.E.f(E.java:2)"));
        values.put("no_value", null);
        final EventMessage.Events events = EventMessage.Events.newBuilder()
                .setIntegration("apteligent")
                .setSourceSystemId("source")
                .setTimestamp(EventUtils.toTimestamp(2500L))
                .addTimeSeriesEvents(EventMessage.TimeSeriesEvent.newBuilder()
                        .setEventType("appload")
                        .setEventId(EventUtils.toUuidWrapper(id))
                        .setEventTimestamp(EventUtils.toTimestamp(1999L))
                        .addAllAttributes(EventUtils.toAttributes(values))
                        .build())
                .build();

        final EventMessage.Events back = EventMessage.Events.getDefaultInstance().getParserForType()
                .parseFrom(events.toByteArray());
        assertEquals("apteligent", back.getIntegration());
        assertEquals("source", back.getSourceSystemId());
        assertEquals(2, back.getTimestamp().getSeconds());
        assertEquals(500000000, back.getTimestamp().getNanos());
        final EventMessage.TimeSeriesEvent event = back.getTimeSeriesEventsList().get(0);
        assertEquals("appload", event.getEventType());
        assertEquals(id, new UUID(event.getEventId().getHi(), event.getEventId().getLo()));
        assertEquals(999000000, event.getEventTimestamp().getNanos());
        final List<EventMessage.Attribute> attributes = event.getAttributesList();
        assertEquals(9, attributes.size());
        final EventMessage.ValueField[] fields = new EventMessage.ValueField[9];
        for (int i = 0; i < 9; i++) {
            assertEquals(values.keySet().toArray()[i], attributes.get(i).getName());
            fields[i] = attributes.get(i).getValue();
        }
        assertEquals("app", fields[0].getFieldString());
        assertEquals(41, fields[1].getFieldInteger());
        assertEquals(7L, fields[2].getFieldLong());
        assertTrue(fields[3].getFieldBoolean());
        assertEquals(0.5f, fields[4].getFieldFloat(), 0f);
        assertEquals(52.5d, fields[5].getFieldDouble(), 0d);
        assertEquals(deviceId, new UUID(fields[6].getFieldUUID().getHi(), fields[6].getFieldUUID().getLo()));
        assertEquals(1, fields[7].getFieldDateTime().getSeconds());
        assertEquals(500000000, fields[7].getFieldDateTime().getNanos());
        assertEquals(values.get("thread_00_stacktrace"), fields[8].getFieldStringList().getValueList());

        final String json = EventUtils.formatEvents(back, true);
        assertTrue(json, json.contains("\"app_version_code\": 41, // FieldInteger\n"));
        assertTrue(json, json.contains("\"device_uuid\": \"" + deviceId + "\", // FieldUUID\n"));
        // each attribute is printed with its own type
        assertFalse(json, json.contains("UNKNOWN"));
    }
}
