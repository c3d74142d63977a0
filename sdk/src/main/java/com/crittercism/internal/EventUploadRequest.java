/*
 * Packs queued events into one protobuf-encoded POST request. The builder collects event writers
 * and extra headers. build first stamps every event's property map with one shared sent_at time.
 * It then turns each map into an Event by pulling out its identifier, type and timestamp and
 * converting the remaining entries into typed attributes. Finally it serializes the batch as the
 * request body.
 */
package com.crittercism.internal;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class EventUploadRequest extends HttpRequest {

	public EventUploadRequest(final URL url, final byte[] body,
			final Map<String, String> headers) {
		super("POST", url, body, headers);
	}

	public static final class EventUploadRequestBuilder {
		/**
		 * Must be set before build; it is passed to the request as is.
		 */
		public URL url;
		public HashMap headers;
		public LinkedList events;

		public EventUploadRequestBuilder() {
			// Starts with the protobuf content type; headers() can override it because putAll
			// replaces existing keys.
			this.headers = new HashMap();
			this.headers.put("Content-Type", "application/x-protobuf");
			this.events = new LinkedList();
		}

		public final EventUploadRequestBuilder headers(final Map<String, String> headers) {
			this.headers.putAll(headers);
			return this;
		}

		public final EventUploadRequestBuilder addEvent(final EventJsonWriter event) {
			this.events.add(event);
			return this;
		}

		public final EventUploadRequest build() {
			List<EventJsonWriter> eventWriters = this.events;
			ArrayList<Map<String, Object>> eventProperties = new ArrayList<Map<String, Object>>();
			// One timestamp for the whole batch, so every event in a request carries the same
			// sent_at.
			final long now = System.currentTimeMillis();
			Date sentAt = new Date(now);
			for (EventJsonWriter event : eventWriters) {
				// This writes into the writer's own map, and buildEvent later removes keys from
				// it, so a builder's events can be built into a request only once; a second build
				// finds no event_id and throws.
				event.properties.put("sent_at", sentAt);
				eventProperties.add(event.properties);
			}

			EventBatch.EventBatchBuilder eventBatchBuilder = EventBatch.DEFAULT_INSTANCE.toBuilder();
			for (Map<String, Object> properties : eventProperties) {
				eventBatchBuilder.addEvents(buildEvent(properties));
			}

			byte[] body = eventBatchBuilder.build().toByteArray();
			return new EventUploadRequest(this.url, body, this.headers);
		}

		/**
		 * Needs event_id as a non-null UUID and event_timestamp as a non-null Date, else a
		 * ClassCastException or NullPointerException; all three special keys are removed first so
		 * they do not reappear as attributes.
		 */
		private Event buildEvent(Map<String, Object> properties) {
			final UUID eventId = (UUID) properties.remove("event_id");

			final Uuid uuid = Uuid.DEFAULT_INSTANCE.toBuilder()
					.setMostSignificantBits(eventId.getMostSignificantBits())
					.setLeastSignificantBits(eventId.getLeastSignificantBits())
					.build();

			final EventIdentifier eventIdentifier = EventIdentifier.DEFAULT_INSTANCE.toBuilder()
					.setUuid(uuid)
					.build();

			final String eventType = (String) properties.remove("event_type");

			final Date eventTime = (Date) properties.remove("event_timestamp");

			Event.EventBuilder eventBuilder = Event.DEFAULT_INSTANCE.toBuilder()
					.setType(eventType)
					.setTimestamp(ProtoConverters.toTimestamp(eventTime.getTime()))
					.setIdentifier(eventIdentifier);

			// TreeMap keeps attributes sorted by key, so they are handed to the event in key
			// order.
			TreeMap<String, AttributeValue> attributes = new TreeMap<String, AttributeValue>();
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				final String key = entry.getKey();
				Object value = entry.getValue();
				if (value == null) {
					continue;
				}

				AttributeValue attrValue;
				// Each Java type maps to one attribute kind: a String goes to setString but a
				// StringBuilder to setText, so callers pick the kind by the type they store;
				// sent_at, a Date, becomes a timestamp.
				if (value instanceof List) {
					List list = (List) value;
					attrValue = AttributeValue.newBuilder()
							.setList(ValueList.DEFAULT_INSTANCE.toBuilder()
									.addAllValues(list)
									.build())
							.build();
				} else if (value instanceof UUID) {
					UUID uuidValue = (UUID) value;
					attrValue = AttributeValue.newBuilder()
							.setUuid(Uuid.DEFAULT_INSTANCE.toBuilder()
									.setMostSignificantBits(uuidValue.getMostSignificantBits())
									.setLeastSignificantBits(uuidValue.getLeastSignificantBits())
									.build())
							.build();
				} else if (value instanceof Date) {
					Date date = (Date) value;
					attrValue = AttributeValue.newBuilder()
							.setTimestamp(ProtoConverters.toTimestamp(date.getTime()))
							.build();
				} else if (value instanceof String) {
					String string = (String) value;
					attrValue = AttributeValue.newBuilder()
							.setString(string)
							.build();
				} else if (value instanceof StringBuilder) {
					StringBuilder builder = (StringBuilder) value;
					attrValue = AttributeValue.newBuilder()
							.setText(builder.toString())
							.build();
				} else if (value instanceof Boolean) {
					boolean boolValue = (boolean) value;
					attrValue = AttributeValue.newBuilder()
							.setBool(boolValue)
							.build();
				} else if (value instanceof Integer) {
					int intValue = (int) value;
					attrValue = AttributeValue.newBuilder()
							.setInt(intValue)
							.build();
				} else if (value instanceof Long) {
					long longValue = (long) value;
					attrValue = AttributeValue.newBuilder()
							.setLong(longValue)
							.build();
				} else if (value instanceof Float) {
					float floatValue = (float) value;
					attrValue = AttributeValue.newBuilder()
							.setFloat(floatValue)
							.build();
				} else if (value instanceof Double) {
					double doubleValue = (double) value;
					attrValue = AttributeValue.newBuilder()
							.setDouble(doubleValue)
							.build();
				} else {
					// Values of other types are skipped.
					continue;
				}

				attributes.put(key, attrValue);
			}

			return eventBuilder
					.setAttributes(attributes)
					.build();
		}
	}

}
