/*
 * A protobuf-lite message that holds a seconds and nanos pair. Builder changes the instance it
 * wraps through copyOnWrite. writeTo and getSerializedSize handle only the non-zero fields, and
 * the protobuf runtime drives parsing, merging, builder creation and parser lookup through the
 * dynamicMethod switch. DEFAULT_INSTANCE is made immutable in the static initializer and serves as
 * the default value, the parse prototype and the starting point of every new Builder.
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
 * Message with two optional varint fields: seconds (field 1) and nanos (field 2). Zero means
 * unset, so zeros are never written and read back as zero.
 */
public final class TimedValue extends GeneratedMessageLite<TimedValue, TimedValue.Builder> implements MessageLiteOrBuilder {
    /**
     * Written with writeInt64, so a negative value takes a ten-byte varint after its tag.
     */
    public long seconds_;

    public static final class Builder extends GeneratedMessageLite.Builder<TimedValue, Builder> implements MessageLiteOrBuilder {
        /**
         * Starts from the shared default; the first setter's copyOnWrite swaps in a mutable copy,
         * so DEFAULT_INSTANCE itself is not changed.
         */
        public Builder() {
            super(TimedValue.getDefaultInstance());
        }

        public final Builder setSeconds(long seconds) {
            // Must come before the assignment: if the instance was already built and handed out,
            // it is copied first, so the earlier message keeps its values.
            copyOnWrite();
            ((TimedValue) this.instance).seconds_ = seconds;
            return this;
        }

        public final Builder setNanos(int nanos) {
            copyOnWrite();
            ((TimedValue) this.instance).nanos_ = nanos;
            return this;
        }
    }
    public static final TimedValue DEFAULT_INSTANCE;
    /**
     * Created lazily in GET_PARSER; volatile lets the double-checked lock publish a fully
     * constructed parser to other threads.
     */
    public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;
    public int nanos_;

    static {
        TimedValue messageLite = new TimedValue();
        DEFAULT_INSTANCE = messageLite;
        // Freezes the default before any builder can reach it, so builders starting from it must
        // copy before writing.
        messageLite.makeImmutable();
    }

    public static TimedValue getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final void writeTo(CodedOutputStream output) throws IOException {
        // Zero fields are skipped, so a message with both fields zero serializes to no bytes at
        // all.
        if (this.seconds_ != 0) {
            output.writeInt64(1, this.seconds_);
        }
        if (this.nanos_ != 0) {
            output.writeInt32(2, this.nanos_);
        }
    }

    public final int getSerializedSize() {
        // -1 means not yet computed; after the first call the stored size is returned without
        // recomputing.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        // Example: seconds 1000 takes a 1-byte tag and a 2-byte varint (3 bytes); nanos 5 adds 2,
        // so the size is 5. A negative nanos value always takes 11 bytes.
        if (this.seconds_ != 0) {
            size += CodedOutputStream.computeInt64Size(1, this.seconds_);
        }
        if (this.nanos_ != 0) {
            size += CodedOutputStream.computeInt32Size(2, this.nanos_);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new TimedValue();
            case IS_INITIALIZED:
                // A non-null result reports the message as initialized; with no required fields
                // there is nothing to check.
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Nothing to freeze, because both fields are primitives.
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                TimedValue other = (TimedValue) arg1;
                // Each call tells the visitor whether this message and the other one hold a
                // non-zero value, so the visitor can decide per field, with zero treated as unset.
                this.seconds_ = visitor.visitLong(this.seconds_ != 0, this.seconds_, other.seconds_ != 0, other.seconds_);
                this.nanos_ = visitor.visitInt(this.nanos_ != 0, this.nanos_, other.nanos_ != 0, other.nanos_);
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistryLite = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // A tag is the field number times 8 plus the wire type: field 1 as a
                        // varint is 1*8+0 = 8, field 2 is 2*8+0 = 16, and 0 marks the end of
                        // input.
                        int readTag = input.readTag();
                        switch (readTag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.seconds_ = input.readInt64();
                                break;
                            case 16:
                                this.nanos_ = input.readInt32();
                                break;
                            default:
                                // Unknown fields are skipped; skipField returns false on an
                                // end-group tag, which also ends this message.
                                if (!input.skipField(readTag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partly filled message is attached to the exception, so callers can
                        // see what was read before the failure.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (TimedValue.class) {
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
