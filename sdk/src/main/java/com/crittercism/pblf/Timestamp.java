/*
 * Holds a point in time as two numeric fields and converts it to and from the protobuf wire format
 * on the lite runtime. New values are made through Builder, whose setters call copyOnWrite before
 * each write so the shared default is not changed in place. writeTo and getSerializedSize both
 * skip any field equal to zero, so the default instance encodes to zero bytes, and the size is
 * cached after its first computation. dynamicMethod is the hook the runtime calls to create
 * instances, builders and parsers, to merge one message into another field by field, and to read
 * fields from a stream by tag.
 */
package com.crittercism.pblf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.IOException;

/**
 * A point in time: seconds (field 1, int64) since the epoch and nanos (field 2, int32).
 */
public final class Timestamp extends GeneratedMessageLite<Timestamp, Timestamp.Builder> implements MessageLiteOrBuilder {
    /**
     * Zero here means absent on the wire: a zero value is neither written nor counted in the size.
     */
    public long seconds;  // field 1
    /**
     * No range check is done here or in setNanos, so any int is stored and encoded as given.
     */
    public int nanos;  // field 2

    /**
     * Starts from the shared default instance; copyOnWrite in each setter gives the builder its
     * own copy before the first change, so the default itself is never written to.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<Timestamp, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(Timestamp.getDefaultInstance());
        }

        public final Builder setSeconds(long value) {
            copyOnWrite();
            ((Timestamp) this.instance).seconds = value;
            return this;
        }

        public final Builder setNanos(int value) {
            copyOnWrite();
            ((Timestamp) this.instance).nanos = value;
            return this;
        }
    }

    public static final Timestamp DEFAULT_INSTANCE;
    public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

    static {
        Timestamp messageLite = new Timestamp();
        DEFAULT_INSTANCE = messageLite;
        // Freezing the default after assignment makes it read-only, so every builder made from it
        // must copy before setting a field.
        messageLite.makeImmutable();
    }

    public static Timestamp getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
    }

    public long getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    public final void writeTo(CodedOutputStream output) throws IOException {
        // These conditions must match getSerializedSize.
        if (this.seconds != 0L) {
            output.writeInt64(1, this.seconds);
        }
        if (this.nanos != 0) {
            output.writeInt32(2, this.nanos);
        }
    }

    public final int getSerializedSize() {
        // -1 means the size has not been computed yet.
        int size = this.memoizedSerializedSize;
        // Example: with seconds 1 and nanos 0, the size is computeInt64Size(1, 1), which is one
        // tag byte plus one value byte, so 2; that value is cached and returned on later calls.
        if (size != -1) {
            return size;
        }
        size = 0;
        if (this.seconds != 0L) {
            size += CodedOutputStream.computeInt64Size(1, this.seconds);
        }
        if (this.nanos != 0) {
            size += CodedOutputStream.computeInt32Size(2, this.nanos);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Timestamp();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                Timestamp other = (Timestamp) arg1;
                // Each visit is told whether each side is non-zero, along with both values, and
                // the visitor chooses which value is kept; this is how one message is merged into
                // another.
                this.seconds = visitor.visitLong(this.seconds != 0L, this.seconds, other.seconds != 0L, other.seconds);
                this.nanos = visitor.visitInt(this.nanos != 0, this.nanos, other.nanos != 0, other.nanos);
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
                            // Tag 8 is field 1 with varint wire type (1 << 3 | 0), and tag 16 is
                            // field 2 with varint wire type (2 << 3 | 0); if a field appears
                            // twice, the last value read wins.
                            case 8:
                                this.seconds = input.readInt64();
                                break;
                            case 16:
                                this.nanos = input.readInt32();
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
                        // Other I/O errors are first wrapped in InvalidProtocolBufferException, so
                        // callers see a single kind of failure.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // The fields read are stored on this instance; the value returned is only the
                // shared default.
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                if (PARSER == null) {
                    synchronized (Timestamp.class) {
                        if (PARSER == null) {
                            // The parser creates each new message starting from the default
                            // instance.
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
