/*
 * Holds one event message with a type string, an optional timestamp, a string-keyed attribute map
 * and a one-field oneof identifier, and writes and reads it in the protobuf lite wire format.
 * EventBuilder edits a private copy through copyOnWrite. writeTo and getSerializedSize test the
 * same presence conditions field by field, and the size is cached after the first computation.
 * dynamicMethod carries out the runtime's generic operations: creating instances, merging through
 * a visitor, parsing from a stream and handing out the shared parser. The default instance is
 * built once in the static initializer and then made immutable.
 */
package com.crittercism.internal;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Map;

/**
 * One uploaded event: type (field 1), timestamp (field 2), attributes (field 3, a map from
 * name to AttributeValue) and the oneof identifier, whose EventIdentifier is field 10.
 */
public final class Event extends GeneratedMessageLite<Event, Event.EventBuilder> implements MessageLiteOrBuilder {
    /**
     * An empty string counts as unset: it is neither written nor counted, so "" and an absent type
     * look the same on the wire.
     */
    public String type = "";  // field 1
    /**
     * Null means absent; serialization tests this raw field, while getTimestamp hides the null
     * from readers.
     */
    public TimedValue timestamp;  // field 2
    /**
     * Starts as the shared empty map field; both places that insert entries first swap in a
     * mutable copy.
     */
    public MapFieldLite<String, AttributeValue> attributes = MapFieldLite.emptyMapField();  // field 3
    // oneof identifier: eventIdentifier = 10; identifierCase is the number of the field set, 0 if none.
    public int identifierCase;
    /**
     * Holds an EventIdentifier only while identifierCase is 10; readers cast it, so both fields
     * are always set together.
     */
    public Object identifier;

    /**
     * Describes one map entry as a string key defaulting to "" and an AttributeValue message; it
     * encodes each entry as its own field 3 record and parses one back.
     */
    private static final class AttributesDefaultEntryHolder {
        static final MapEntryLite<String, AttributeValue> defaultEntry = MapEntryLite.newDefaultInstance(
                WireFormat.FieldType.STRING, "", WireFormat.FieldType.MESSAGE, AttributeValue.getDefaultInstance());
    }

    /**
     * Every setter calls copyOnWrite before changing instance, so the frozen default instance it
     * starts from is never edited in place.
     */
    public static final class EventBuilder extends GeneratedMessageLite.Builder<Event, EventBuilder> implements MessageLiteOrBuilder {
        public EventBuilder() {
            super(Event.getDefaultInstance());
        }

        /**
         * Null is rejected before copyOnWrite, so a failed call leaves the builder unchanged; an
         * empty string is accepted but is then not serialized.
         */
        public final EventBuilder setType(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            copyOnWrite();
            ((Event) this.instance).type = value;
            return this;
        }

        public final EventBuilder setTimestamp(TimedValue value) {
            if (value == null) {
                throw new NullPointerException();
            }
            copyOnWrite();
            ((Event) this.instance).timestamp = value;
            return this;
        }

        /**
         * Replaces rather than merges: existing entries {a, b} with values {c} leave only {c}.
         */
        public final EventBuilder setAttributes(Map<String, AttributeValue> values) {
            copyOnWrite();
            // A fresh map replaces the old one (MapFieldLite.clear() of 3.0.1 never returns).
            ((Event) this.instance).attributes = MapFieldLite.<String, AttributeValue>emptyMapField().mutableCopy();
            ((Event) this.instance).attributes.putAll(values);
            return this;
        }

        /**
         * The case number is set in the same call, keeping the oneof pair consistent.
         */
        public final EventBuilder setIdentifier(EventIdentifier value) {
            if (value == null) {
                throw new NullPointerException();
            }
            copyOnWrite();
            ((Event) this.instance).identifier = value;
            ((Event) this.instance).identifierCase = 10;
            return this;
        }
    }

    public static final Event DEFAULT_INSTANCE;
    public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

    static {
        // MAKE_IMMUTABLE, reached through makeImmutable, freezes the attribute map, so later
        // writes must first take a mutable copy.
        Event messageLite = new Event();
        DEFAULT_INSTANCE = messageLite;
        messageLite.makeImmutable();
    }

    public static Event getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returns the default TimedValue instead of null, so callers can read it without a check; use
     * the field itself to test presence.
     */
    public TimedValue getTimestamp() {
        return timestamp == null ? TimedValue.getDefaultInstance() : timestamp;
    }

    /**
     * Fields go out in ascending number order 1, 2, 3, 10, and each map entry is written as a
     * separate field 3 record.
     */
    public final void writeTo(CodedOutputStream output) throws IOException {
        // These conditions must match getSerializedSize.
        if (!this.type.isEmpty()) {
            output.writeString(1, this.type);
        }
        if (this.timestamp != null) {
            output.writeMessage(2, this.timestamp);
        }
        for (Map.Entry<String, AttributeValue> entry : this.attributes.entrySet()) {
            AttributesDefaultEntryHolder.defaultEntry.serializeTo(output, 3, entry.getKey(), entry.getValue());
        }
        if (identifierCase == 10) {
            output.writeMessage(10, (EventIdentifier) identifier);
        }
    }

    public final int getSerializedSize() {
        // -1 means the size has not been computed yet.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        // Each present field adds its tag, its length and its payload; for example, type "ab" adds
        // 1 tag byte, 1 length byte and 2 data bytes, 4 in all.
        size = 0;
        if (!this.type.isEmpty()) {
            size += CodedOutputStream.computeStringSize(1, this.type);
        }
        if (this.timestamp != null) {
            size += CodedOutputStream.computeMessageSize(2, this.timestamp);
        }
        for (Map.Entry<String, AttributeValue> entry : this.attributes.entrySet()) {
            size += AttributesDefaultEntryHolder.defaultEntry.computeMessageSize(3, entry.getKey(), entry.getValue());
        }
        if (identifierCase == 10) {
            size += CodedOutputStream.computeMessageSize(10, (EventIdentifier) identifier);
        }
        // Cached, so later calls skip the walk over the map.
        this.memoizedSerializedSize = size;
        return size;
    }

    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Event();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            // Only the attribute map is frozen here; the other fields are not touched.
            case MAKE_IMMUTABLE:
                this.attributes.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new EventBuilder();
            // Presence for the type string is judged by emptiness, matching the serialization
            // rule.
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                Event other = (Event) arg1;
                this.type = visitor.visitString(!this.type.isEmpty(), this.type, !other.type.isEmpty(), other.type);
                this.timestamp = visitor.visitMessage(this.timestamp, other.timestamp);
                this.attributes = visitor.visitMap(this.attributes, other.attributes);
                // The branch depends only on other's case: when other has no identifier, the
                // visitor is told whether this one has one.
                switch (other.identifierCase) {
                    case 10:
                        this.identifier = visitor.visitOneofMessage(this.identifierCase == 10, this.identifier, other.identifier);
                        break;
                    default:
                        visitor.visitOneofNotSet(this.identifierCase != 0);
                        break;
                }
                // Merging takes the other message's case when it has one.
                if (visitor == MergeFromVisitor.INSTANCE && other.identifierCase != 0) {
                    this.identifierCase = other.identifierCase;
                }
                return this;
            // Reads tag by tag until tag 0 or an end-group tag. A repeated field 1 replaces the
            // earlier string, while a repeated message field is merged into the earlier one.
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistryLite = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // Tag is (field << 3) | wire type. Tag 0 marks end of input.
                        int readTag = input.readTag();
                        switch (readTag) {
                            case 0:
                                done = true;
                                break;
                            // 10 is (1 << 3) | 2: field 1, length-delimited; bytes that are not
                            // valid UTF-8 fail the parse.
                            case 10:
                                this.type = input.readStringRequireUtf8();
                                break;
                            // 18 is (2 << 3) | 2. An existing timestamp is merged with the new one
                            // through its builder, so fields set only in the earlier copy are
                            // kept.
                            case 18: {
                                TimedValue.Builder subBuilder = null;
                                if (this.timestamp != null) {
                                    subBuilder = this.timestamp.toBuilder();
                                }
                                TimedValue value = input.readMessage(TimedValue.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(value);
                                    value = subBuilder.buildPartial();
                                }
                                this.timestamp = value;
                                break;
                            }
                            // 26 is (3 << 3) | 2; each occurrence carries one key/value entry. The
                            // map is copied first because the default and frozen maps cannot take
                            // writes.
                            case 26:
                                if (!this.attributes.isMutable()) {
                                    this.attributes = this.attributes.mutableCopy();
                                }
                                AttributesDefaultEntryHolder.defaultEntry.parseInto(this.attributes, input, extensionRegistryLite);
                                break;
                            // 82 is (10 << 3) | 2. The new value merges into the old one only if
                            // the oneof already holds field 10; otherwise it simply takes over and
                            // sets the case.
                            case 82: {
                                EventIdentifier.Builder subBuilder = null;
                                if (this.identifierCase == 10) {
                                    subBuilder = ((EventIdentifier) this.identifier).toBuilder();
                                }
                                EventIdentifier value = input.readMessage(EventIdentifier.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(value);
                                    value = subBuilder.buildPartial();
                                }
                                this.identifier = value;
                                this.identifierCase = 10;
                                break;
                            }
                            default:
                                // Unknown fields are skipped. false means an end-group tag, which also stops the loop.
                                if (!input.skipField(readTag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Errors are rethrown unchecked, carrying the partly filled message.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O errors are wrapped as InvalidProtocolBufferException, so
                        // callers meet one exception type that carries the partial message.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                if (PARSER == null) {
                    synchronized (Event.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            // Any operation not listed above is refused.
            default:
                throw new UnsupportedOperationException();
        }
    }
}
