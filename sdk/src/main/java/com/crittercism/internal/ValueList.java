/*
 * Holds an ordered list of strings as a repeated protobuf string field and implements the lite
 * message protocol by hand. The Builder appends through copyOnWrite into its instance, writeTo and
 * getSerializedSize walk the list in order, and dynamicMethod creates instances and builders,
 * merges, parses from a stream and hands out the shared parser. MAKE_IMMUTABLE freezes the list,
 * so both the builder and the parser make a mutable copy before they add. An empty list serializes
 * to zero bytes.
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
 * Message with a list of strings: values (field 1, repeated string).
 */
public final class ValueList extends GeneratedMessageLite<ValueList, ValueList.Builder> implements MessageLiteOrBuilder {
    /**
     * Starts as the shared empty list, which cannot be modified; every writer copies it first.
     */
    public Internal.ProtobufList<String> values = emptyProtobufList();  // field 1

    public static final class Builder extends GeneratedMessageLite.Builder<ValueList, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(ValueList.getDefaultInstance());
        }

        public final Builder addAllValues(Iterable<? extends String> values) {
            copyOnWrite();
            // The list may be frozen or shared with a built message, so it is replaced by a
            // mutable copy before any add.
            if (!((ValueList) this.instance).values.isModifiable()) {
                ((ValueList) this.instance).values = mutableCopy(((ValueList) this.instance).values);
            }
            for (String value : values) {
                // Values before a null element are already added when the exception is thrown, so
                // a failed call leaves a partial list.
                if (value == null) {
                    throw new NullPointerException();
                }
                ((ValueList) this.instance).values.add(value);
            }
            return this;
        }
    }

    public static final ValueList DEFAULT_INSTANCE;
    public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

    static {
        ValueList messageLite = new ValueList();
        DEFAULT_INSTANCE = messageLite;
        messageLite.makeImmutable();
    }

    public static ValueList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final void writeTo(CodedOutputStream output) throws IOException {
        // These conditions must match getSerializedSize.
        for (int i = 0; i < this.values.size(); i++) {
            // Every element is written, empty strings included, in list order, so order and
            // duplicates survive a round trip.
            output.writeString(1, this.values.get(i));
        }
    }

    public final int getSerializedSize() {
        // -1 means the size has not been computed yet.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        for (int i = 0; i < this.values.size(); i++) {
            // Each element costs one tag byte, a varint length and its UTF-8 bytes: "abc" is 1+1+3
            // = 5 and "" is 2, so the list ["abc", ""] totals 7.
            size += CodedOutputStream.computeStringSize(1, this.values.get(i));
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ValueList();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Freezing the list is what forces the isModifiable checks in the builder and the
                // parser.
                this.values.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                ValueList other = (ValueList) arg1;
                // visitList combines the two lists; this.values is reassigned because the result
                // may be a new list.
                this.values = visitor.visitList(this.values, other.values);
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
                            // Tag 10 is field 1 as a length-delimited value; each occurrence
                            // appends one string.
                            case 10:
                                if (!this.values.isModifiable()) {
                                    this.values = mutableCopy(this.values);
                                }
                                // Bytes that are not valid UTF-8 throw
                                // InvalidProtocolBufferException, which the catch below wraps with
                                // this partly filled list.
                                this.values.add(input.readStringRequireUtf8());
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
                // The parsed strings were appended to this message; the returned default instance
                // is not the result.
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                if (PARSER == null) {
                    synchronized (ValueList.class) {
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
