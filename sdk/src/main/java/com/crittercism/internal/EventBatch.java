/*
 * Protocol-buffers-lite message whose only content is a repeated list of Event messages, forming
 * the body of an upload. EventBatchBuilder appends events to its own copy of a message, while
 * writeTo and getSerializedSize encode each event as field 1. dynamicMethod answers the protobuf
 * runtime's calls for new instances, builders, merging, stream parsing, freezing and the shared
 * parser. The default instance is built and frozen once in the static initializer and is the
 * starting point for builders and parsing.
 */
package com.crittercism.internal;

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
 * The body of an upload: events (field 1, repeated Event).
 */
public final class EventBatch extends GeneratedMessageLite<EventBatch, EventBatch.EventBatchBuilder> implements MessageLiteOrBuilder {
    /**
     * Starts as the shared empty list, which is not modifiable, so each add path swaps in a
     * mutable copy before adding.
     */
    public Internal.ProtobufList<Event> events = emptyProtobufList();  // field 1

    public static final class EventBatchBuilder extends GeneratedMessageLite.Builder<EventBatch, EventBatchBuilder> implements MessageLiteOrBuilder {
        public EventBatchBuilder() {
            super(EventBatch.getDefaultInstance());
        }

        /**
         * A null event is rejected before the instance is touched, so a failed call leaves the
         * batch unchanged.
         */
        public final EventBatchBuilder addEvents(Event value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Gives the builder a private instance first, so an add never changes the default
            // instance or a message already built from this builder.
            copyOnWrite();
            if (!((EventBatch) this.instance).events.isModifiable()) {
                ((EventBatch) this.instance).events = mutableCopy(((EventBatch) this.instance).events);
            }
            ((EventBatch) this.instance).events.add(value);
            return this;
        }
    }

    public static final EventBatch DEFAULT_INSTANCE;
    public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

    static {
        // makeImmutable runs the MAKE_IMMUTABLE case below, which freezes the events list of this
        // shared instance.
        EventBatch messageLite = new EventBatch();
        DEFAULT_INSTANCE = messageLite;
        messageLite.makeImmutable();
    }

    public static EventBatch getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Parse errors are rethrown unchecked.
     */
    public static EventBatch parseFrom(byte[] data) {
        try {
            // Parsing starts from DEFAULT_INSTANCE and fills a new message through the
            // MERGE_FROM_STREAM case.
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        }
    }

    public final void writeTo(CodedOutputStream output) throws IOException {
        // These conditions must match getSerializedSize.
        for (int i = 0; i < this.events.size(); i++) {
            // Each event is written as a tag, its byte length, then its own encoding, in list
            // order.
            output.writeMessage(1, this.events.get(i));
        }
    }

    public final int getSerializedSize() {
        // -1 means the size has not been computed yet.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        // For example, an event whose own encoding is 20 bytes adds 1 tag byte, 1 length byte and
        // 20 body bytes, 22 in all.
        for (int i = 0; i < this.events.size(); i++) {
            size += CodedOutputStream.computeMessageSize(1, this.events.get(i));
        }
        // The result is cached in the message, so later calls return it without walking the list
        // again.
        this.memoizedSerializedSize = size;
        return size;
    }

    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new EventBatch();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                this.events.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new EventBatchBuilder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                EventBatch other = (EventBatch) arg1;
                // The visitor decides how this list and the other message's list combine, and the
                // result replaces this list.
                this.events = visitor.visitList(this.events, other.events);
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
                            // 10 is (1 << 3) | 2, field 1 with the length-delimited wire type, so
                            // each such tag carries one Event.
                            case 10:
                                if (!this.events.isModifiable()) {
                                    this.events = mutableCopy(this.events);
                                }
                                // Each Event is parsed with Event's own parser and appended,
                                // keeping the order of the input.
                                this.events.add(input.readMessage(Event.getDefaultInstance().getParserForType(), extensionRegistryLite));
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
                        // Plain I/O errors are wrapped the same way, so callers of parsing only
                        // see RuntimeException.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                if (PARSER == null) {
                    synchronized (EventBatch.class) {
                        if (PARSER == null) {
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
