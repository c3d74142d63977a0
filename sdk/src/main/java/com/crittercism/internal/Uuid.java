/*
 * Holds a UUID as two signed 64-bit protobuf fields and implements the lite message protocol by
 * hand. writeTo and getSerializedSize emit or measure only the non-zero fields, and dynamicMethod
 * answers the runtime's requests for new instances, builders, merging, stream parsing and the
 * shared parser. Builders mutate their instance through copyOnWrite, while the frozen
 * DEFAULT_INSTANCE from the static block is the template for builders and the parser. A UUID whose
 * halves are both zero serializes to no bytes at all and parses back as these default zeros.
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
 * Message with the two 64-bit halves of a UUID: mostSignificantBits (field 1) and
 * leastSignificantBits (field 2), both int64.
 */
public final class Uuid extends GeneratedMessageLite<Uuid, Uuid.Builder> implements MessageLiteOrBuilder {
    /**
     * Zero is the proto3 default and is never written, so an absent field and an explicit zero
     * read back the same.
     */
    public long mostSignificantBits;  // field 1
    public long leastSignificantBits;  // field 2

    public static final class Builder extends GeneratedMessageLite.Builder<Uuid, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(Uuid.getDefaultInstance());
        }

        /**
         * copyOnWrite runs before the assignment so a message that was already built from this
         * builder is not changed afterwards.
         */
        public final Builder setMostSignificantBits(long value) {
            copyOnWrite();
            ((Uuid) this.instance).mostSignificantBits = value;
            return this;
        }

        public final Builder setLeastSignificantBits(long value) {
            copyOnWrite();
            ((Uuid) this.instance).leastSignificantBits = value;
            return this;
        }
    }

    public static final Uuid DEFAULT_INSTANCE;
    public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

    static {
        Uuid messageLite = new Uuid();
        DEFAULT_INSTANCE = messageLite;
        // Frozen so that the shared default cannot be altered; builders start from it and copy
        // before writing.
        messageLite.makeImmutable();
    }

    public static Uuid getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final void writeTo(CodedOutputStream output) throws IOException {
        // These conditions must match getSerializedSize.
        if (this.mostSignificantBits != 0L) {
            // Worked size: a value of 1 costs one tag byte plus one varint byte, 2 bytes; a
            // negative value is sign-extended to ten varint bytes, 11 in all.
            output.writeInt64(1, this.mostSignificantBits);
        }
        if (this.leastSignificantBits != 0L) {
            output.writeInt64(2, this.leastSignificantBits);
        }
    }

    public final int getSerializedSize() {
        // -1 means the size has not been computed yet.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (this.mostSignificantBits != 0L) {
            size += CodedOutputStream.computeInt64Size(1, this.mostSignificantBits);
        }
        if (this.leastSignificantBits != 0L) {
            size += CodedOutputStream.computeInt64Size(2, this.leastSignificantBits);
        }
        // Cached because the message is treated as immutable once built; a later change to the
        // public fields would not refresh this value.
        this.memoizedSerializedSize = size;
        return size;
    }

    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Uuid();
            // No field is required, so a non-null answer reports every instance as initialized.
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                Uuid other = (Uuid) arg1;
                // The presence flags are the non-zero checks, so a merge only takes a half from
                // other where other's value is non-zero.
                this.mostSignificantBits = visitor.visitLong(this.mostSignificantBits != 0L, this.mostSignificantBits, other.mostSignificantBits != 0L, other.mostSignificantBits);
                this.leastSignificantBits = visitor.visitLong(this.leastSignificantBits != 0L, this.leastSignificantBits, other.leastSignificantBits != 0L, other.leastSignificantBits);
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
                            case 8:
                                // Tag 8 is field 1 as a varint and tag 16 is field 2; if a tag
                                // repeats in the stream, the last value read wins.
                                this.mostSignificantBits = input.readInt64();
                                break;
                            case 16:
                                this.leastSignificantBits = input.readInt64();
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
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // The parsed halves are stored in this message; the returned default instance is
                // not the result.
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                if (PARSER == null) {
                    synchronized (Uuid.class) {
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
