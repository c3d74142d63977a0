/*
 * Holds a map of event properties and renders a binary event batch as indented JSON text. The
 * constructor writes type, timestamp and id into the caller's own map, so that map must be
 * mutable, and any earlier values under those keys are replaced. toJson parses the bytes with
 * EventBatch.parseFrom and prints, for each event, its type, its id, its optional name, reason and
 * url attributes, and a formatted timestamp.
 */
package com.crittercism.internal;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Writes a serialized event batch as a String of JSON.
 */
public final class EventJsonWriter {
  public Map<String, Object> properties;

  public EventJsonWriter(String eventName, Date timestamp, UUID eventId,
      Map<String, Object> properties) {
    this.properties = properties;
    properties.put("event_type", eventName);
    this.properties.put("event_timestamp", timestamp);
    this.properties.put("event_id", eventId);
  }

  /**
   * indent2 works out to two spaces and indent3 to four, so each event's opening brace sits at
   * four spaces and its fields at six. The "error_reason" attribute is printed under the key
   * "reason". An empty batch yields an events array with no entries.
   */
  public static String toJson(byte[] data) {
    EventBatch eventBatch = EventBatch.parseFrom(data);
    StringBuilder buffer = new StringBuilder();

    // Basic indentation and line-breaks.
    String indent0 = "";
    String indent1 = "  ";
    String indent2 = indent0 + indent1;
    String indent3 = indent1 + indent2;
    buffer.append("{\n");
    buffer.append(indent1);
    buffer.append("\"events\": [\n");
    // Commas go between the events, none after the last.
    String separator = "";
    for (Event event : eventBatch.events) {
      buffer.append(separator);
      separator = ",\n";
      buffer.append(indent3);
      buffer.append("{\n");
      buffer.append(ProtoConverters.jsonPair(indent3 + indent2,
          "type", event.type, ",\n"));
      buffer.append(ProtoConverters.jsonPair(indent3 + indent2,
          "id", ProtoConverters.toUuid(event).toString(), ",\n"));
      Map<String, AttributeValue> attributes =
          Collections.unmodifiableMap(event.attributes);
      if (attributes.containsKey("name")) {
        buffer.append(ProtoConverters.jsonPair(indent3 + indent2,
            "name", attributes.get("name").getStringValue(), ",\n"));
      }
      if (attributes.containsKey("error_reason")) {
        buffer.append(ProtoConverters.jsonPair(indent3 + indent2,
            "reason", attributes.get("error_reason").getStringValue(), ",\n"));
      }
      if (attributes.containsKey("url")) {
        buffer.append(ProtoConverters.jsonPair(indent3 + indent2,
            "url", attributes.get("url").getStringValue(), ",\n"));
      }

      // The timestamp pair is always last and closes the event's brace instead of adding a comma,
      // which keeps the optional pairs above it valid JSON.
      buffer.append(ProtoConverters.jsonPair(indent3 + indent2,
          "timestamp",
          ProtoConverters.formatDate(
              new Date(ProtoConverters.toMillis(event.getTimestamp()))),
          "\n" + indent3 + "}"));
    }

    buffer.append("\n" + indent1 + "]\n");
    buffer.append(indent0 + "}\n");

    return buffer.toString();
  }
}
