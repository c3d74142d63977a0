/*
 * Defines six protocol buffer lite message types that together form an upload body. Events carries
 * two strings, a Timestamp and a list of TimeSeriesEvent. Each event holds a type string, a
 * UUIDWrapper id, a Timestamp and a list of Attribute entries. Each Attribute pairs a name with a
 * ValueField, which holds at most one of nine typed values, one of them a StringListWrapper.
 * Callers build messages through each type's Builder, whose setters copy on write; the runtime
 * calls dynamicMethod to create, freeze, merge and parse instances. writeTo and getSerializedSize
 * test the same presence conditions in the same field order, so the computed size always matches
 * the written bytes.
 */
package com.crittercism.pblf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.IOException;
import java.util.List;

/**
 * The v1 (protocol 2.1.0) upload messages.
 */
public final class EventMessage {
    /**
     * Private, so the outer class only groups the nested message types and cannot be instantiated
     * from outside.
     */
    private EventMessage() {
    }

    /**
     * The body of a v1 upload: integration (field 1), sourceSystemId (field 2), timestamp
     * (field 3) and timeSeriesEvents (field 4, repeated).
     */
    public static final class Events extends GeneratedMessageLite<Events, Events.Builder> implements MessageLiteOrBuilder {
        /**
         * An empty string stands for absent. writeTo and getSerializedSize skip it, and it stays
         * empty when parsed input carries no field 1.
         */
        public String integration = "";  // field 1
        /**
         * Same rule as integration: an explicitly set empty string cannot be told apart from one
         * that was never set, on the wire or through the getter.
         */
        public String sourceSystemId = "";  // field 2
        /**
         * Null means absent, and writeTo tests this field directly. getTimestamp hides the null by
         * returning the default instance. A set Timestamp whose own fields are all default is
         * still present and is written as field 3 with a zero-length body.
         */
        public Timestamp timestamp;  // field 3
        /**
         * Starts as the library's shared immutable empty list. Every path that adds to it first
         * swaps in a mutableCopy, because add on the shared list would fail.
         */
        public Internal.ProtobufList<TimeSeriesEvent> timeSeriesEvents = emptyProtobufList();  // field 4

        /**
         * Each setter checks its argument, calls copyOnWrite and assigns straight into the
         * builder's working instance. It then returns the builder, so calls can be chained before
         * build.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<Events, Builder> implements MessageLiteOrBuilder {
            public Builder() {
                // The library builder constructor makes its working instance through the
                // NEW_MUTABLE_INSTANCE branch of dynamicMethod. The shared default is only the
                // prototype and is not written to.
                super(Events.getDefaultInstance());
            }

            public final Builder setIntegration(String value) {
                // Null is rejected before copyOnWrite, so a failed call leaves both the builder
                // and any built message untouched. An empty string is accepted, but it then counts
                // as absent.
                if (value == null) {
                    throw new NullPointerException();
                }
                // After build, the working instance is shared with the returned message.
                // copyOnWrite copies it first, so later setters cannot change a message that was
                // already handed out.
                copyOnWrite();
                ((Events) this.instance).integration = value;
                return this;
            }

            public final Builder setSourceSystemId(String value) {
                // Same null rule as setIntegration, checked before the copy so a rejected call
                // changes nothing.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((Events) this.instance).sourceSystemId = value;
                return this;
            }

            public final Builder setTimestamp(Timestamp value) {
                // Stores the given reference as is. Even a default Timestamp passed here makes
                // field 3 present on output, since presence is judged by null and not by content.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((Events) this.instance).timestamp = value;
                return this;
            }

            public final Builder addTimeSeriesEvents(TimeSeriesEvent value) {
                // Rejects null here, so this path cannot put a null into the list that writeTo and
                // getSerializedSize walk by index.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                // The list may still be the shared empty list or one frozen by an earlier build,
                // and both reject add, so a mutable copy is made first. Adding the same event
                // twice sends it twice.
                if (!((Events) this.instance).timeSeriesEvents.isModifiable()) {
                    ((Events) this.instance).timeSeriesEvents = mutableCopy(((Events) this.instance).timeSeriesEvents);
                }
                ((Events) this.instance).timeSeriesEvents.add(value);
                return this;
            }
        }

        /**
         * Frozen instance with every field at its default. getDefaultInstance, each Builder (as
         * its prototype) and the parser all share it, so its public fields must never be assigned.
         */
        public static final Events DEFAULT_INSTANCE;
        /**
         * Built lazily in the GET_PARSER branch. Because it is volatile, a thread that reads it as
         * non-null also sees a fully constructed parser.
         */
        public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

        static {
            Events messageLite = new Events();
            DEFAULT_INSTANCE = messageLite;
            // makeImmutable runs the MAKE_IMMUTABLE branch, which freezes the event list. An add
            // on the shared default then fails instead of showing up in every empty message.
            messageLite.makeImmutable();
        }

        public static Events getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
                // toBuilder gets a builder through the NEW_BUILDER branch and then merges the
                // default into it. That merge adds nothing, so the new builder starts empty.
                return DEFAULT_INSTANCE.toBuilder();
        }

        public String getIntegration() {
            return integration;
        }

        public String getSourceSystemId() {
            return sourceSystemId;
        }

        public Timestamp getTimestamp() {
            // Never returns null, so this getter cannot tell an unset timestamp from a default
            // one. Test the timestamp field itself when presence matters.
            return timestamp == null ? Timestamp.getDefaultInstance() : timestamp;
        }

        public List<TimeSeriesEvent> getTimeSeriesEventsList() {
            // Returns the stored list itself, not a copy. On a built message the list is frozen,
            // so changing it throws UnsupportedOperationException.
            return timeSeriesEvents;
        }

        /**
         * Writes fields in number order, each as a tag followed by its payload. Nested messages
         * get a length prefix taken from their own getSerializedSize. With only integration "ab"
         * set, the output is the four bytes 10, 2, 'a', 'b'.
         */
        public final void writeTo(CodedOutputStream output) throws IOException {
            // These conditions must match getSerializedSize.
            if (!this.integration.isEmpty()) {
                output.writeString(1, this.integration);
            }
            if (!this.sourceSystemId.isEmpty()) {
                output.writeString(2, this.sourceSystemId);
            }
            if (this.timestamp != null) {
                output.writeMessage(3, this.timestamp);
            }
            for (int i = 0; i < this.timeSeriesEvents.size(); i++) {
                // Writes one field 4 record per event, in list order. An empty list writes
                // nothing.
                output.writeMessage(4, this.timeSeriesEvents.get(i));
            }
        }

        /**
         * Adds up exactly what writeTo emits. computeStringSize and computeMessageSize each count
         * the tag, the length prefix and the body, so integration "ab" alone gives 1 + 1 + 2 = 4,
         * matching the four bytes written.
         */
        public final int getSerializedSize() {
            // -1 means the size has not been computed yet.
            int size = this.memoizedSerializedSize;
            // A cached size is returned without rechecking the fields. No field may be assigned
            // after the first call, or the size and the written bytes will disagree.
            if (size != -1) {
                return size;
            }
            size = 0;
            if (!this.integration.isEmpty()) {
                size += CodedOutputStream.computeStringSize(1, this.integration);
            }
            if (!this.sourceSystemId.isEmpty()) {
                size += CodedOutputStream.computeStringSize(2, this.sourceSystemId);
            }
            if (this.timestamp != null) {
                size += CodedOutputStream.computeMessageSize(3, this.timestamp);
            }
            for (int i = 0; i < this.timeSeriesEvents.size(); i++) {
                size += CodedOutputStream.computeMessageSize(4, this.timeSeriesEvents.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Single entry point through which the protobuf lite runtime performs this type's generic
         * operations. The method kind selects the branch, and arg0 and arg1 carry that operation's
         * inputs.
         */
        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Events();
                // There are no required fields, so the check passes every time by returning a
                // non-null object.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Only the repeated list needs freezing. The other fields hold strings, which
                    // cannot change, and a message reference.
                    this.timeSeriesEvents.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                // Serves both merging and equality. For each field the visitor receives both
                // values, plus for strings whether each side is non-empty, and its return value
                // becomes this side's field.
                case VISIT:
                    Visitor visitor = (Visitor) arg0;
                    Events other = (Events) arg1;
                    this.integration = visitor.visitString(!this.integration.isEmpty(), this.integration, !other.integration.isEmpty(), other.integration);
                    this.sourceSystemId = visitor.visitString(!this.sourceSystemId.isEmpty(), this.sourceSystemId, !other.sourceSystemId.isEmpty(), other.sourceSystemId);
                    // On a merge, a null side takes the other side's Timestamp, and two present
                    // timestamps are merged field by field.
                    this.timestamp = visitor.visitMessage(this.timestamp, other.timestamp);
                    // On a merge, other's events are appended after this message's events, and
                    // this message's events are kept.
                    this.timeSeriesEvents = visitor.visitList(this.timeSeriesEvents, other.timeSeriesEvents);
                    return this;
                // Fills this instance in place from the stream until tag 0 or an end-group tag. A
                // repeated string field overwrites the earlier value, a repeated timestamp merges
                // into the earlier one, and events append.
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
                                // Tag 10 is field 1 with wire type 2, length-delimited (1 << 3 |
                                // 2). Invalid UTF-8 raises InvalidProtocolBufferException, which
                                // the catch below wraps.
                                case 10:
                                    this.integration = input.readStringRequireUtf8();
                                    break;
                                // Tag 18 is field 2, also length-delimited (2 << 3 | 2). A later
                                // record replaces the earlier string.
                                case 18:
                                    this.sourceSystemId = input.readStringRequireUtf8();
                                    break;
                                // Tag 26 is field 3 (3 << 3 | 2). If a timestamp is already
                                // present, the new one is merged into it rather than replacing it.
                                case 26: {
                                    Timestamp.Builder subBuilder = null;
                                    if (this.timestamp != null) {
                                        subBuilder = this.timestamp.toBuilder();
                                    }
                                    // readMessage reads the length prefix and parses exactly that
                                    // many bytes with Timestamp's parser.
                                    Timestamp value = input.readMessage(Timestamp.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(value);
                                        // buildPartial returns the merged result without any
                                        // required-field check.
                                        value = subBuilder.buildPartial();
                                    }
                                    this.timestamp = value;
                                    break;
                                }
                                // Tag 34 is field 4 (4 << 3 | 2). Each record is one event,
                                // appended in stream order once the list has been made mutable.
                                case 34:
                                    if (!this.timeSeriesEvents.isModifiable()) {
                                        this.timeSeriesEvents = mutableCopy(this.timeSeriesEvents);
                                    }
                                    this.timeSeriesEvents.add(input.readMessage(TimeSeriesEvent.getDefaultInstance().getParserForType(), extensionRegistryLite));
                                    break;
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
                            // Other I/O failures are first turned into
                            // InvalidProtocolBufferException. Both catch paths then wrap the same
                            // exception type, with the partly filled message attached.
                            throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    // The parsed data stays in this instance; the returned default is not the
                    // parse result.
                    return DEFAULT_INSTANCE;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                    if (PARSER == null) {
                        synchronized (Events.class) {
                            if (PARSER == null) {
                                // The parser makes a fresh instance from this default, fills it
                                // through MERGE_FROM_STREAM and freezes it.
                                PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    // Any other method kind is unsupported for this type and fails immediately.
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * One event: eventType (field 1), eventId (field 2), eventTimestamp (field 3) and attributes
     * (field 4, repeated).
     */
    public static final class TimeSeriesEvent extends GeneratedMessageLite<TimeSeriesEvent, TimeSeriesEvent.Builder> implements MessageLiteOrBuilder {
        /**
         * An empty string means absent, as with the other string fields. The parser leaves it
         * empty when field 1 is missing.
         */
        public String eventType = "";  // field 1
        /**
         * Null means absent, and getEventId returns the default UUIDWrapper in its place. A
         * UUIDWrapper with both halves zero is still written, as a field 2 with a zero-length
         * body.
         */
        public UUIDWrapper eventId;  // field 2
        /**
         * Null means absent. It is handled like Events.timestamp, including the merge when field 3
         * appears more than once in a stream.
         */
        public Timestamp eventTimestamp;  // field 3
        /**
         * Starts as the shared immutable empty list. addAllAttributes and the parser each make a
         * mutable copy before their first add.
         */
        public Internal.ProtobufList<Attribute> attributes = emptyProtobufList();  // field 4

        /**
         * Same builder pattern as Events.Builder: validate, copyOnWrite, then assign into the
         * working instance.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<TimeSeriesEvent, Builder> implements MessageLiteOrBuilder {
            public Builder() {
                super(TimeSeriesEvent.getDefaultInstance());
            }

            public final Builder setEventType(String value) {
                // Null is rejected before copyOnWrite. An empty type string is accepted but is not
                // written.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((TimeSeriesEvent) this.instance).eventType = value;
                return this;
            }

            /**
             * Keeps the given reference as the id. Its hi and lo values are not checked.
             */
            public final Builder setEventId(UUIDWrapper value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((TimeSeriesEvent) this.instance).eventId = value;
                return this;
            }

            public final Builder setEventTimestamp(Timestamp value) {
                // Null is rejected. Any Timestamp passed here, default or not, makes field 3
                // present.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((TimeSeriesEvent) this.instance).eventTimestamp = value;
                return this;
            }

            /**
             * Appends every element in iteration order after the existing attributes. A null
             * element throws NullPointerException only when reached, so the elements before it
             * stay added. A null Iterable throws when the loop starts.
             */
            public final Builder addAllAttributes(Iterable<? extends Attribute> values) {
                copyOnWrite();
                // The copy is made once, before the loop, so a whole batch costs a single list
                // copy.
                if (!((TimeSeriesEvent) this.instance).attributes.isModifiable()) {
                    ((TimeSeriesEvent) this.instance).attributes = mutableCopy(((TimeSeriesEvent) this.instance).attributes);
                }
                for (Attribute value : values) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ((TimeSeriesEvent) this.instance).attributes.add(value);
                }
                return this;
            }
        }

        /**
         * Shared frozen default, used as the prototype for builders and the parser; it must not be
         * changed.
         */
        public static final TimeSeriesEvent DEFAULT_INSTANCE;
        /**
         * Created lazily by the GET_PARSER branch below.
         */
        public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

        static {
            TimeSeriesEvent messageLite = new TimeSeriesEvent();
            DEFAULT_INSTANCE = messageLite;
            // Freezing runs the MAKE_IMMUTABLE branch, which locks the shared default's attribute
            // list.
            messageLite.makeImmutable();
        }

        public static TimeSeriesEvent getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
        }

        public String getEventType() {
            return eventType;
        }

        public UUIDWrapper getEventId() {
            // Never null. Test the eventId field itself to learn whether an id was set.
            return eventId == null ? UUIDWrapper.getDefaultInstance() : eventId;
        }

        public Timestamp getEventTimestamp() {
            // Never null; a missing timestamp reads as the default instance.
            return eventTimestamp == null ? Timestamp.getDefaultInstance() : eventTimestamp;
        }

        public List<Attribute> getAttributesList() {
            // Returns the stored list, not a copy. On a built message it rejects changes.
            return attributes;
        }

        /**
         * Follows the same pattern as Events.writeTo: eventType when non-empty, then eventId and
         * eventTimestamp when non-null, then one field 4 record per attribute, in that order.
         */
        public final void writeTo(CodedOutputStream output) throws IOException {
            // These conditions must match getSerializedSize.
            if (!this.eventType.isEmpty()) {
                output.writeString(1, this.eventType);
            }
            if (this.eventId != null) {
                // The nested id is written as tag 18, a length, then its own encoding. With hi = 1
                // and lo = 0 the bytes are 18, 2, 8, 1.
                output.writeMessage(2, this.eventId);
            }
            if (this.eventTimestamp != null) {
                output.writeMessage(3, this.eventTimestamp);
            }
            for (int i = 0; i < this.attributes.size(); i++) {
                output.writeMessage(4, this.attributes.get(i));
            }
        }

        /**
         * Mirrors writeTo's conditions. The id example above counts 1 tag byte + 1 length byte + 2
         * body bytes = 4.
         */
        public final int getSerializedSize() {
            // -1 means the size has not been computed yet.
            int size = this.memoizedSerializedSize;
            // The cached size is reused as is, so fields must stay unchanged once it is computed.
            if (size != -1) {
                return size;
            }
            size = 0;
            if (!this.eventType.isEmpty()) {
                size += CodedOutputStream.computeStringSize(1, this.eventType);
            }
            if (this.eventId != null) {
                size += CodedOutputStream.computeMessageSize(2, this.eventId);
            }
            if (this.eventTimestamp != null) {
                size += CodedOutputStream.computeMessageSize(3, this.eventTimestamp);
            }
            for (int i = 0; i < this.attributes.size(); i++) {
                size += CodedOutputStream.computeMessageSize(4, this.attributes.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new TimeSeriesEvent();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Only the attribute list needs freezing. The string and the two message
                    // references are left as they are.
                    this.attributes.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT:
                    Visitor visitor = (Visitor) arg0;
                    TimeSeriesEvent other = (TimeSeriesEvent) arg1;
                    // eventType uses non-empty as its presence test. The two messages use
                    // non-null, and a merge appends other's attributes after this side's.
                    this.eventType = visitor.visitString(!this.eventType.isEmpty(), this.eventType, !other.eventType.isEmpty(), other.eventType);
                    this.eventId = visitor.visitMessage(this.eventId, other.eventId);
                    this.eventTimestamp = visitor.visitMessage(this.eventTimestamp, other.eventTimestamp);
                    this.attributes = visitor.visitList(this.attributes, other.attributes);
                    return this;
                // Reads records until tag 0 or an end-group tag, filling this instance in place.
                // Unknown fields are skipped rather than kept.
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
                                // Tag 10 is field 1 (1 << 3 | 2). The last eventType record in the
                                // stream wins.
                                case 10:
                                    this.eventType = input.readStringRequireUtf8();
                                    break;
                                // Tag 18 (2 << 3 | 2) is the id. A second id record merges into
                                // the first, so a half that is zero in the later record keeps the
                                // earlier record's value.
                                case 18: {
                                    UUIDWrapper.Builder subBuilder = null;
                                    if (this.eventId != null) {
                                        subBuilder = this.eventId.toBuilder();
                                    }
                                    UUIDWrapper value = input.readMessage(UUIDWrapper.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(value);
                                        value = subBuilder.buildPartial();
                                    }
                                    this.eventId = value;
                                    break;
                                }
                                // Tag 26 (3 << 3 | 2) is the event time, merged into any timestamp
                                // already read.
                                case 26: {
                                    Timestamp.Builder subBuilder = null;
                                    if (this.eventTimestamp != null) {
                                        subBuilder = this.eventTimestamp.toBuilder();
                                    }
                                    Timestamp value = input.readMessage(Timestamp.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(value);
                                        value = subBuilder.buildPartial();
                                    }
                                    this.eventTimestamp = value;
                                    break;
                                }
                                // Tag 34 (4 << 3 | 2) is one attribute, appended in stream order.
                                case 34:
                                    if (!this.attributes.isModifiable()) {
                                        this.attributes = mutableCopy(this.attributes);
                                    }
                                    this.attributes.add(input.readMessage(Attribute.getDefaultInstance().getParserForType(), extensionRegistryLite));
                                    break;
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
                            // I/O errors become InvalidProtocolBufferException carrying the partly
                            // filled event before being rethrown unchecked.
                            throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    // The result lives in this instance; the returned default is ignored as a
                    // parse result.
                    return DEFAULT_INSTANCE;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                    if (PARSER == null) {
                        synchronized (TimeSeriesEvent.class) {
                            if (PARSER == null) {
                                // The parser creates new instances from DEFAULT_INSTANCE and fills
                                // them through MERGE_FROM_STREAM.
                                PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * One named value: name (field 1) and value (field 2).
     */
    public static final class Attribute extends GeneratedMessageLite<Attribute, Attribute.Builder> implements MessageLiteOrBuilder {
        /**
         * An empty name means absent and is neither written nor taken over in a merge.
         */
        public String name = "";  // field 1
        /**
         * Null means absent; getValue returns the default ValueField instead. A ValueField with no
         * case set is still present and is written as an empty field 2.
         */
        public ValueField value;  // field 2

        /**
         * Same builder pattern as the other types: reject null, copyOnWrite, assign, return this.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<Attribute, Builder> implements MessageLiteOrBuilder {
            public Builder() {
                super(Attribute.getDefaultInstance());
            }

            public final Builder setName(String value) {
                // Null is rejected before the copy, so a failed call changes nothing.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((Attribute) this.instance).name = value;
                return this;
            }

            public final Builder setValue(ValueField value) {
                // Null is rejected. Any ValueField, even one with fieldCase 0, makes field 2
                // present.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((Attribute) this.instance).value = value;
                return this;
            }
        }

        /**
         * Shared frozen default, also the builders' prototype, so it must not be changed.
         */
        public static final Attribute DEFAULT_INSTANCE;
        /**
         * Created once, lazily, in the GET_PARSER branch.
         */
        public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

        static {
            Attribute messageLite = new Attribute();
            DEFAULT_INSTANCE = messageLite;
            messageLite.makeImmutable();
        }

        public static Attribute getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
        }

        public String getName() {
            return name;
        }

        public ValueField getValue() {
            // Never null, so an unset value and an empty ValueField read the same through this
            // getter.
            return value == null ? ValueField.getDefaultInstance() : value;
        }

        /**
         * Writes name, then value. Example: name "n" with an integer value 5 gives 10, 1, 'n' (3
         * bytes) then 18, 2, 16, 5 (4 bytes), 7 bytes in all.
         */
        public final void writeTo(CodedOutputStream output) throws IOException {
            // These conditions must match getSerializedSize.
            if (!this.name.isEmpty()) {
                output.writeString(1, this.name);
            }
            if (this.value != null) {
                output.writeMessage(2, this.value);
            }
        }

        /**
         * Mirrors writeTo. For the example above: 1 + 1 + 1 for the name plus 1 + 1 + 2 for the
         * value = 7.
         */
        public final int getSerializedSize() {
            // -1 means the size has not been computed yet.
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (!this.name.isEmpty()) {
                size += CodedOutputStream.computeStringSize(1, this.name);
            }
            if (this.value != null) {
                size += CodedOutputStream.computeMessageSize(2, this.value);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Attribute();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // No repeated fields, so there is nothing to freeze.
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT:
                    Visitor visitor = (Visitor) arg0;
                    Attribute other = (Attribute) arg1;
                    // A non-empty name on the other side wins in a merge; an empty one keeps this
                    // side's name.
                    this.name = visitor.visitString(!this.name.isEmpty(), this.name, !other.name.isEmpty(), other.name);
                    // On a merge, two present values are combined, so other's oneof case replaces
                    // this one's only when other has a case set.
                    this.value = visitor.visitMessage(this.value, other.value);
                    return this;
                // Fills name and value from the stream until tag 0 or an end-group tag; unknown
                // fields are skipped.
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
                                // Tag 10 (1 << 3 | 2) is the name. The last record wins.
                                case 10:
                                    this.name = input.readStringRequireUtf8();
                                    break;
                                // Tag 18 (2 << 3 | 2) is the value. A second value record merges
                                // into the first, so its case replaces the first record's case
                                // when it carries one.
                                case 18: {
                                    ValueField.Builder subBuilder = null;
                                    if (this.value != null) {
                                        subBuilder = this.value.toBuilder();
                                    }
                                    ValueField value = input.readMessage(ValueField.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(value);
                                        value = subBuilder.buildPartial();
                                    }
                                    this.value = value;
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
                            // I/O errors become InvalidProtocolBufferException carrying the
                            // partial attribute.
                            throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    return DEFAULT_INSTANCE;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                    if (PARSER == null) {
                        synchronized (Attribute.class) {
                            if (PARSER == null) {
                                // The parser creates fresh instances from DEFAULT_INSTANCE and
                                // fills them through MERGE_FROM_STREAM.
                                PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * One value; only one of its fields is set at a time, and the others read as their defaults.
     */
    public static final class ValueField extends GeneratedMessageLite<ValueField, ValueField.Builder> implements MessageLiteOrBuilder {
        // oneof field: fieldString = 1, fieldInteger = 2, fieldLong = 3, fieldBoolean = 4, fieldFloat = 5, fieldDouble = 6, fieldUUID = 7, fieldDateTime = 8, fieldStringList = 9; fieldCase is the number of the field set, 0 if none.
        public int fieldCase;
        /**
         * Boxed value for the case in fieldCase: String, Integer, Long, Boolean, Float, Double,
         * UUIDWrapper, Timestamp or StringListWrapper for cases 1 to 9. The getters and writeTo
         * cast by fieldCase, so the two must always be assigned together, or a ClassCastException
         * follows.
         */
        public Object field;

        /**
         * Each setter stores its value in field and the matching number in fieldCase in one call.
         * Any case set before is dropped.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<ValueField, Builder> implements MessageLiteOrBuilder {
            public Builder() {
                super(ValueField.getDefaultInstance());
            }

            /**
             * Unlike plain string fields, an empty string set here is present: fieldCase 1 still
             * causes field 1 to be written, with length 0.
             */
            public final Builder setFieldString(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((ValueField) this.instance).field = value;
                ((ValueField) this.instance).fieldCase = 1;
                return this;
            }

            /**
             * The int is boxed into field. Zero is present too, because writeTo tests fieldCase
             * and not the value: 0 is written as tag 16 and byte 0.
             */
            public final Builder setFieldInteger(int value) {
                copyOnWrite();
                ((ValueField) this.instance).field = value;
                ((ValueField) this.instance).fieldCase = 2;
                return this;
            }

            /**
             * Written as a varint. Small values take one byte, while negative values take 10 bytes
             * after the tag.
             */
            public final Builder setFieldLong(long value) {
                copyOnWrite();
                ((ValueField) this.instance).field = value;
                ((ValueField) this.instance).fieldCase = 3;
                return this;
            }

            /**
             * Boxed into field. False is still written, as tag 32 and byte 0, because the case is
             * set.
             */
            public final Builder setFieldBoolean(boolean value) {
                copyOnWrite();
                ((ValueField) this.instance).field = value;
                ((ValueField) this.instance).fieldCase = 4;
                return this;
            }

            /**
             * Written as 4 fixed bytes, so together with its tag the field takes 5 bytes whatever
             * the value.
             */
            public final Builder setFieldFloat(float value) {
                copyOnWrite();
                ((ValueField) this.instance).field = value;
                ((ValueField) this.instance).fieldCase = 5;
                return this;
            }

            /**
             * Written as 8 fixed bytes, 9 with its tag.
             */
            public final Builder setFieldDouble(double value) {
                copyOnWrite();
                ((ValueField) this.instance).field = value;
                ((ValueField) this.instance).fieldCase = 6;
                return this;
            }

            public final Builder setFieldUUID(UUIDWrapper value) {
                // Null is rejected before the copy, so the earlier case stays in place.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((ValueField) this.instance).field = value;
                ((ValueField) this.instance).fieldCase = 7;
                return this;
            }

            public final Builder setFieldDateTime(Timestamp value) {
                // Null is rejected; otherwise this replaces any earlier case with case 8.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((ValueField) this.instance).field = value;
                ((ValueField) this.instance).fieldCase = 8;
                return this;
            }

            public final Builder setFieldStringList(StringListWrapper value) {
                // Null is rejected; otherwise this replaces any earlier case with case 9.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                ((ValueField) this.instance).field = value;
                ((ValueField) this.instance).fieldCase = 9;
                return this;
            }
        }

        /**
         * Frozen default with fieldCase 0 and field null, shared by builders and the parser.
         */
        public static final ValueField DEFAULT_INSTANCE;
        /**
         * Created lazily by the GET_PARSER branch.
         */
        public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

        static {
            ValueField messageLite = new ValueField();
            DEFAULT_INSTANCE = messageLite;
            // No repeated fields, so freezing changes nothing and leaves the default with no case
            // set.
            messageLite.makeImmutable();
        }

        public static ValueField getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
        }

        public String getFieldString() {
            // Falls back to "" when another case or none is set, so an empty result does not show
            // which of these holds.
            return fieldCase == 1 ? (String) field : "";
        }

        public int getFieldInteger() {
            // Returns 0 unless case 2 is set. A stored 0 and an unset value read the same, so
            // check fieldCase to tell them apart.
            return fieldCase == 2 ? ((Integer) field).intValue() : 0;
        }

        public long getFieldLong() {
            return fieldCase == 3 ? ((Long) field).longValue() : 0L;
        }

        public boolean getFieldBoolean() {
            // Returns false for every case other than 4.
            return fieldCase == 4 ? ((Boolean) field).booleanValue() : false;
        }

        public float getFieldFloat() {
            // Returns 0 for every case other than 5; the same fallback applies to getFieldDouble
            // below.
            return fieldCase == 5 ? ((Float) field).floatValue() : 0F;
        }

        public double getFieldDouble() {
            return fieldCase == 6 ? ((Double) field).doubleValue() : 0D;
        }

        public UUIDWrapper getFieldUUID() {
            // Returns the default id, not null, when case 7 is not set.
            return fieldCase == 7 ? (UUIDWrapper) field : UUIDWrapper.getDefaultInstance();
        }

        public Timestamp getFieldDateTime() {
            return fieldCase == 8 ? (Timestamp) field : Timestamp.getDefaultInstance();
        }

        public StringListWrapper getFieldStringList() {
            // Returns the default empty list wrapper, not null, when case 9 is not set.
            return fieldCase == 9 ? (StringListWrapper) field : StringListWrapper.getDefaultInstance();
        }

        /**
         * At most one branch runs, the one matching fieldCase, and with fieldCase 0 nothing is
         * written. Example: after setFieldInteger(5) the output is tag 16 then 5, two bytes.
         */
        public final void writeTo(CodedOutputStream output) throws IOException {
            // These conditions must match getSerializedSize.
            if (fieldCase == 1) {
                output.writeString(1, (String) field);
            }
            if (fieldCase == 2) {
                // writeInt32 sign-extends negatives, so -1 takes 10 bytes after its tag.
                output.writeInt32(2, ((Integer) field).intValue());
            }
            if (fieldCase == 3) {
                output.writeInt64(3, ((Long) field).longValue());
            }
            if (fieldCase == 4) {
                output.writeBool(4, ((Boolean) field).booleanValue());
            }
            if (fieldCase == 5) {
                output.writeFloat(5, ((Float) field).floatValue());
            }
            if (fieldCase == 6) {
                output.writeDouble(6, ((Double) field).doubleValue());
            }
            if (fieldCase == 7) {
                // Message cases write tag, length, then the nested message's own bytes.
                output.writeMessage(7, (UUIDWrapper) field);
            }
            if (fieldCase == 8) {
                output.writeMessage(8, (Timestamp) field);
            }
            if (fieldCase == 9) {
                output.writeMessage(9, (StringListWrapper) field);
            }
        }

        /**
         * Counts only the one case that is set. For setFieldDouble the result is 1 tag byte + 8 =
         * 9; for fieldCase 0 it is 0.
         */
        public final int getSerializedSize() {
            // -1 means the size has not been computed yet.
            int size = this.memoizedSerializedSize;
            // The cached size is reused, so field and fieldCase must not change after the first
            // call.
            if (size != -1) {
                return size;
            }
            size = 0;
            if (fieldCase == 1) {
                size += CodedOutputStream.computeStringSize(1, (String) field);
            }
            if (fieldCase == 2) {
                // Sign extension is counted too: -1 gives 1 + 10 = 11 bytes, matching writeInt32.
                size += CodedOutputStream.computeInt32Size(2, ((Integer) field).intValue());
            }
            if (fieldCase == 3) {
                size += CodedOutputStream.computeInt64Size(3, ((Long) field).longValue());
            }
            if (fieldCase == 4) {
                size += CodedOutputStream.computeBoolSize(4, ((Boolean) field).booleanValue());
            }
            if (fieldCase == 5) {
                size += CodedOutputStream.computeFloatSize(5, ((Float) field).floatValue());
            }
            if (fieldCase == 6) {
                size += CodedOutputStream.computeDoubleSize(6, ((Double) field).doubleValue());
            }
            if (fieldCase == 7) {
                size += CodedOutputStream.computeMessageSize(7, (UUIDWrapper) field);
            }
            if (fieldCase == 8) {
                size += CodedOutputStream.computeMessageSize(8, (Timestamp) field);
            }
            if (fieldCase == 9) {
                size += CodedOutputStream.computeMessageSize(9, (StringListWrapper) field);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ValueField();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                // Dispatch is on other's case. Each visitOneof call gets whether this side already
                // holds that same case, this side's value and other's value.
                case VISIT:
                    Visitor visitor = (Visitor) arg0;
                    ValueField other = (ValueField) arg1;
                    switch (other.fieldCase) {
                        case 1:
                            this.field = visitor.visitOneofString(this.fieldCase == 1, this.field, other.field);
                            break;
                        case 2:
                            this.field = visitor.visitOneofInt(this.fieldCase == 2, this.field, other.field);
                            break;
                        case 3:
                            this.field = visitor.visitOneofLong(this.fieldCase == 3, this.field, other.field);
                            break;
                        case 4:
                            this.field = visitor.visitOneofBoolean(this.fieldCase == 4, this.field, other.field);
                            break;
                        case 5:
                            this.field = visitor.visitOneofFloat(this.fieldCase == 5, this.field, other.field);
                            break;
                        case 6:
                            this.field = visitor.visitOneofDouble(this.fieldCase == 6, this.field, other.field);
                            break;
                        case 7:
                            // Message cases 7 to 9 share visitOneofMessage. On a merge, when both
                            // sides hold the same case the two messages are combined; otherwise
                            // other's message is taken.
                            this.field = visitor.visitOneofMessage(this.fieldCase == 7, this.field, other.field);
                            break;
                        case 8:
                            this.field = visitor.visitOneofMessage(this.fieldCase == 8, this.field, other.field);
                            break;
                        case 9:
                            this.field = visitor.visitOneofMessage(this.fieldCase == 9, this.field, other.field);
                            break;
                        default:
                            // Other has no case. visitOneofNotSet is told whether this side has
                            // one, and field stays unchanged.
                            visitor.visitOneofNotSet(this.fieldCase != 0);
                            break;
                    }
                    // Merging takes the other message's case when it has one.
                    if (visitor == MergeFromVisitor.INSTANCE && other.fieldCase != 0) {
                        // Only the merge visitor reaches this line; any other visitor leaves
                        // fieldCase unchanged.
                        this.fieldCase = other.fieldCase;
                    }
                    return this;
                // Each known tag stores its value and sets fieldCase, so the last oneof record in
                // the stream decides the case. A later record of a different case discards the
                // earlier value.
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
                                // Tag 10 (1 << 3 | 2) is the string case, read with UTF-8
                                // validation.
                                case 10:
                                    this.field = input.readStringRequireUtf8();
                                    this.fieldCase = 1;
                                    break;
                                // Tag 16 is field 2 with wire type 0, a varint (2 << 3 | 0). Tags
                                // 24 and 32 below follow the same rule for fields 3 and 4.
                                case 16:
                                    this.field = input.readInt32();
                                    this.fieldCase = 2;
                                    break;
                                case 24:
                                    this.field = input.readInt64();
                                    this.fieldCase = 3;
                                    break;
                                case 32:
                                    this.field = input.readBool();
                                    this.fieldCase = 4;
                                    break;
                                // Tag 45 is field 5 with wire type 5, four fixed bytes (5 << 3 |
                                // 5).
                                case 45:
                                    this.field = input.readFloat();
                                    this.fieldCase = 5;
                                    break;
                                // Tag 49 is field 6 with wire type 1, eight fixed bytes (6 << 3 |
                                // 1).
                                case 49:
                                    this.field = input.readDouble();
                                    this.fieldCase = 6;
                                    break;
                                // Tag 58 is field 7 (7 << 3 | 2). Only when case 7 is already set
                                // is the new id merged into the old one; any other case is simply
                                // replaced.
                                case 58: {
                                    UUIDWrapper.Builder subBuilder = null;
                                    if (this.fieldCase == 7) {
                                        subBuilder = ((UUIDWrapper) this.field).toBuilder();
                                    }
                                    UUIDWrapper value = input.readMessage(UUIDWrapper.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(value);
                                        value = subBuilder.buildPartial();
                                    }
                                    this.field = value;
                                    this.fieldCase = 7;
                                    break;
                                }
                                // Tag 66 is field 8 (8 << 3 | 2), merged only into an earlier case
                                // 8 timestamp.
                                case 66: {
                                    Timestamp.Builder subBuilder = null;
                                    if (this.fieldCase == 8) {
                                        subBuilder = ((Timestamp) this.field).toBuilder();
                                    }
                                    Timestamp value = input.readMessage(Timestamp.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(value);
                                        value = subBuilder.buildPartial();
                                    }
                                    this.field = value;
                                    this.fieldCase = 8;
                                    break;
                                }
                                // Tag 74 is field 9 (9 << 3 | 2). A merge with an earlier case 9
                                // list appends the new strings after the old ones.
                                case 74: {
                                    StringListWrapper.Builder subBuilder = null;
                                    if (this.fieldCase == 9) {
                                        subBuilder = ((StringListWrapper) this.field).toBuilder();
                                    }
                                    StringListWrapper value = input.readMessage(StringListWrapper.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(value);
                                        value = subBuilder.buildPartial();
                                    }
                                    this.field = value;
                                    this.fieldCase = 9;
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
                            // I/O errors become InvalidProtocolBufferException carrying whatever
                            // case was read so far.
                            throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    // The parsed case lives in this instance, not in the returned default.
                    return DEFAULT_INSTANCE;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                    if (PARSER == null) {
                        synchronized (ValueField.class) {
                            if (PARSER == null) {
                                // The parser creates fresh instances from DEFAULT_INSTANCE and
                                // fills them through MERGE_FROM_STREAM.
                                PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * A list of strings: value (field 1, repeated).
     */
    public static final class StringListWrapper extends GeneratedMessageLite<StringListWrapper, StringListWrapper.Builder> implements MessageLiteOrBuilder {
        /**
         * Every element is written, empty strings included, each as its own field 1 record.
         */
        public Internal.ProtobufList<String> value = emptyProtobufList();  // field 1

        /**
         * Builder with a single adder; it copies on write like the other builders.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<StringListWrapper, Builder> implements MessageLiteOrBuilder {
            public Builder() {
                super(StringListWrapper.getDefaultInstance());
            }

            public final Builder addValue(String value) {
                // Null is rejected before the copy, so the list cannot gain a null through this
                // path.
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                // The list may be the shared empty one or frozen by an earlier build, so it is
                // copied before the add.
                if (!((StringListWrapper) this.instance).value.isModifiable()) {
                    ((StringListWrapper) this.instance).value = mutableCopy(((StringListWrapper) this.instance).value);
                }
                ((StringListWrapper) this.instance).value.add(value);
                return this;
            }
        }

        /**
         * Shared frozen default with an empty, immutable list.
         */
        public static final StringListWrapper DEFAULT_INSTANCE;
        /**
         * Created lazily by the GET_PARSER branch.
         */
        public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

        static {
            StringListWrapper messageLite = new StringListWrapper();
            DEFAULT_INSTANCE = messageLite;
            // Freezing runs MAKE_IMMUTABLE, which locks the shared default's list.
            messageLite.makeImmutable();
        }

        public static StringListWrapper getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
        }

        public List<String> getValueList() {
            // Returns the stored list, not a copy; on a built message it rejects changes.
            return value;
        }

        /**
         * Writes one record per string in list order. For ["a", "bc"] the bytes are 10, 1, 'a',
         * 10, 2, 'b', 'c'.
         */
        public final void writeTo(CodedOutputStream output) throws IOException {
            // These conditions must match getSerializedSize.
            for (int i = 0; i < this.value.size(); i++) {
                output.writeString(1, this.value.get(i));
            }
        }

        /**
         * Adds tag, length and body per string. For ["a", "bc"] that is 3 + 4 = 7, matching
         * writeTo.
         */
        public final int getSerializedSize() {
            // -1 means the size has not been computed yet.
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            for (int i = 0; i < this.value.size(); i++) {
                size += CodedOutputStream.computeStringSize(1, this.value.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new StringListWrapper();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Freezes the list so a built message cannot gain strings afterwards.
                    this.value.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT:
                    Visitor visitor = (Visitor) arg0;
                    StringListWrapper other = (StringListWrapper) arg1;
                    // On a merge, other's strings are appended after this side's strings.
                    this.value = visitor.visitList(this.value, other.value);
                    return this;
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
                                // Tag 10 (1 << 3 | 2). Each record appends one string, so stream
                                // order and duplicates are kept.
                                case 10:
                                    if (!this.value.isModifiable()) {
                                        this.value = mutableCopy(this.value);
                                    }
                                    this.value.add(input.readStringRequireUtf8());
                                    break;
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
                            // I/O errors become InvalidProtocolBufferException carrying the
                            // strings read so far.
                            throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    return DEFAULT_INSTANCE;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                    if (PARSER == null) {
                        synchronized (StringListWrapper.class) {
                            if (PARSER == null) {
                                // The parser creates fresh instances from DEFAULT_INSTANCE and
                                // fills them through MERGE_FROM_STREAM.
                                PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * A UUID: hi (field 1) and lo (field 2), its most and least significant 64 bits.
     */
    public static final class UUIDWrapper extends GeneratedMessageLite<UUIDWrapper, UUIDWrapper.Builder> implements MessageLiteOrBuilder {
        /**
         * Zero means absent: a zero half is neither written nor taken over by a merge.
         */
        public long hi;  // field 1
        /**
         * Same zero rule as hi, applied independently.
         */
        public long lo;  // field 2

        /**
         * Builder with no checks, since both fields are primitives.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<UUIDWrapper, Builder> implements MessageLiteOrBuilder {
            public Builder() {
                super(UUIDWrapper.getDefaultInstance());
            }

            /**
             * Accepts any long. Zero leaves field 1 off the wire.
             */
            public final Builder setHi(long value) {
                copyOnWrite();
                ((UUIDWrapper) this.instance).hi = value;
                return this;
            }

            /**
             * Accepts any long. Zero leaves field 2 off the wire.
             */
            public final Builder setLo(long value) {
                copyOnWrite();
                ((UUIDWrapper) this.instance).lo = value;
                return this;
            }
        }

        /**
         * Frozen default with both halves zero, shared by builders and the parser.
         */
        public static final UUIDWrapper DEFAULT_INSTANCE;
        /**
         * Created lazily by the GET_PARSER branch.
         */
        public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

        static {
            UUIDWrapper messageLite = new UUIDWrapper();
            DEFAULT_INSTANCE = messageLite;
            // Freezing changes nothing here because there are no lists, but it marks the shared
            // default as built.
            messageLite.makeImmutable();
        }

        public static UUIDWrapper getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
        }

        public long getHi() {
            return hi;
        }

        public long getLo() {
            return lo;
        }

        /**
         * Writes each non-zero half as a varint. With hi = 1 and lo = 0 the output is the two
         * bytes 8, 1.
         */
        public final void writeTo(CodedOutputStream output) throws IOException {
            // These conditions must match getSerializedSize.
            if (this.hi != 0L) {
                // A half with its top bit set is negative and takes 10 bytes after its tag.
                output.writeInt64(1, this.hi);
            }
            if (this.lo != 0L) {
                output.writeInt64(2, this.lo);
            }
        }

        /**
         * Mirrors writeTo. hi = -1 and lo = 2 give 11 + 2 = 13 bytes, and both halves zero give 0.
         */
        public final int getSerializedSize() {
            // -1 means the size has not been computed yet.
            int size = this.memoizedSerializedSize;
            // The cached size is reused, so hi and lo must not change after the first call.
            if (size != -1) {
                return size;
            }
            size = 0;
            if (this.hi != 0L) {
                size += CodedOutputStream.computeInt64Size(1, this.hi);
            }
            if (this.lo != 0L) {
                size += CodedOutputStream.computeInt64Size(2, this.lo);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new UUIDWrapper();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // No repeated fields, so there is nothing to freeze.
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT:
                    Visitor visitor = (Visitor) arg0;
                    UUIDWrapper other = (UUIDWrapper) arg1;
                    // On a merge, a non-zero half from other replaces this side's half, and a zero
                    // half from other keeps this side's value.
                    this.hi = visitor.visitLong(this.hi != 0L, this.hi, other.hi != 0L, other.hi);
                    this.lo = visitor.visitLong(this.lo != 0L, this.lo, other.lo != 0L, other.lo);
                    return this;
                // Reads both halves from the stream until tag 0 or an end-group tag; the last
                // record of each wins.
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
                                // Tag 8 is field 1 with wire type 0, a varint (1 << 3 | 0).
                                case 8:
                                    this.hi = input.readInt64();
                                    break;
                                // Tag 16 is field 2 with wire type 0 (2 << 3 | 0).
                                case 16:
                                    this.lo = input.readInt64();
                                    break;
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
                            // I/O errors become InvalidProtocolBufferException carrying the halves
                            // read so far.
                            throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    // The parsed halves live in this instance, not in the returned default.
                    return DEFAULT_INSTANCE;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                    if (PARSER == null) {
                        synchronized (UUIDWrapper.class) {
                            if (PARSER == null) {
                                // The parser creates fresh instances from DEFAULT_INSTANCE and
                                // fills them through MERGE_FROM_STREAM.
                                PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    // Any other method kind is unsupported for this type.
                    throw new UnsupportedOperationException();
            }
        }
    }
}
