/*
 * Defines a protobuf-lite message with one optional nested Uuid field, and codes its serialization
 * by hand. The protobuf-lite runtime calls dynamicMethod to create instances, builders and the
 * parser, and to merge fields read from a stream. Builder edits go through copyOnWrite, and
 * writeTo and getSerializedSize both test the same null check to decide whether field 1 is
 * present. The immutable default instance made in the static block is the starting point for every
 * Builder and for the parser.
 */
package com.crittercism.internal;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.IOException;

/**
 * Message naming one event: uuid (field 1). An unset uuid reads as the default Uuid.
 */
public final class EventIdentifier extends GeneratedMessageLite<EventIdentifier, EventIdentifier.Builder> implements MessageLiteOrBuilder {
    /**
     * Null means unset, and serialization then omits the field; getUuid returns the default Uuid
     * instead of null.
     */
    public Uuid uuid;  // field 1

    public static final class Builder extends GeneratedMessageLite.Builder<EventIdentifier, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(EventIdentifier.getDefaultInstance());
        }

        public final Builder setUuid(Uuid value) {
            // Null is rejected because a null field already means "unset" to writeTo and
            // getSerializedSize.
            if (value == null) {
                throw new NullPointerException();
            }
            // This must run before the assignment below, or a builder still sharing the default
            // instance would change that shared default.
            copyOnWrite();
            ((EventIdentifier) this.instance).uuid = value;
            return this;
        }
    }

    public static final EventIdentifier DEFAULT_INSTANCE;
    public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

    static {
        EventIdentifier messageLite = new EventIdentifier();
        DEFAULT_INSTANCE = messageLite;
        // Immutability is set after the field is assigned, and every Builder and the parser start
        // from this instance.
        messageLite.makeImmutable();
    }

    public static EventIdentifier getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public Uuid getUuid() {
        return uuid == null ? Uuid.getDefaultInstance() : uuid;
    }

    public final void writeTo(CodedOutputStream output) throws IOException {
        // These conditions must match getSerializedSize.
        if (this.uuid != null) {
            // Written length-delimited: tag 10, then the nested Uuid's size as a varint, then its
            // bytes.
            output.writeMessage(1, this.uuid);
        }
    }

    public final int getSerializedSize() {
        // -1 means the size has not been computed yet.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (this.uuid != null) {
            // This counts the tag, the length prefix and the body; a nested Uuid of 18 bytes gives
            // 1 + 1 + 18 = 20.
            size += CodedOutputStream.computeMessageSize(1, this.uuid);
        }
        // Later calls return this cached value, so fields must not change after the first call.
        this.memoizedSerializedSize = size;
        return size;
    }

    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new EventIdentifier();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                EventIdentifier other = (EventIdentifier) arg1;
                // The runtime's visitor decides what this does with the two uuids, for example a
                // merge or an equality check.
                this.uuid = visitor.visitMessage(this.uuid, other.uuid);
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
                            // Field 1 with wire type 2 (length-delimited) gives (1 << 3) | 2 = 10.
                            case 10: {
                                Uuid.Builder subBuilder = null;
                                // When field 1 appears again in the stream, the new value is
                                // merged into the uuid already read instead of replacing it.
                                if (this.uuid != null) {
                                    subBuilder = this.uuid.toBuilder();
                                }
                                Uuid value = input.readMessage(Uuid.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(value);
                                    // buildPartial builds without checking that the result is
                                    // initialized.
                                    value = subBuilder.buildPartial();
                                }
                                this.uuid = value;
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
                        // Other I/O failures are first wrapped as InvalidProtocolBufferException,
                        // so callers always see that type as the cause of the RuntimeException.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                if (PARSER == null) {
                    synchronized (EventIdentifier.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                // Any runtime request not handled above ends here.
                throw new UnsupportedOperationException();
        }
    }
}
