/*
 * Holds one attribute value as a protocol-buffer lite message with a single oneof that can carry a
 * string, text, boolean, number, UUID, timestamp or nested list. Builder setters change value and
 * valueCase together on a copy of the instance, so a message holds at most one variant and a later
 * setter replaces an earlier one. writeTo and getSerializedSize emit only the field that valueCase
 * names, and the size is cached after the first computation. dynamicMethod is the single entry the
 * protobuf runtime calls to create, merge, parse and find the parser, and each of these paths
 * keeps value and valueCase in step.
 */
package com.crittercism.internal;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Message holding one attribute value; only one of its fields is set at a time.
 */
public final class AttributeValue extends GeneratedMessageLite<AttributeValue, AttributeValue.Builder> implements MessageLiteOrBuilder {
    // oneof value: string = 1, text = 2, bool = 3, int = 4, long = 5, float = 6, double = 7, uuid = 8, timestamp = 9, list = 10; valueCase is the number of the field set, 0 if none.
    public int valueCase;
    /**
     * Holds the boxed variant (String, Boolean, Integer, Long, Float, Double, Uuid, TimedValue or
     * ValueList). Readers pick their cast from valueCase, so the two fields must always change
     * together or the casts in writeTo throw ClassCastException.
     */
    public Object value;

    /**
     * Each setter overwrites both fields, so calling setInt after setString leaves only the int,
     * under case 4.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<AttributeValue, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(AttributeValue.getDefaultInstance());
        }

        public final Builder setString(String value) {
            // Null is rejected before copyOnWrite, so a failed call leaves the builder unchanged.
            if (value == null) {
                throw new NullPointerException();
            }
            // copyOnWrite first clones an instance that build has already handed out, so messages
            // built earlier are not altered by this setter.
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 1;
            return this;
        }

        public final Builder setText(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 2;
            return this;
        }

        /**
         * Primitives are boxed into value (here a Boolean) and cannot be null, so no check is
         * needed.
         */
        public final Builder setBool(boolean value) {
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 3;
            return this;
        }

        public final Builder setInt(int value) {
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 4;
            return this;
        }

        public final Builder setLong(long value) {
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 5;
            return this;
        }

        public final Builder setFloat(float value) {
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 6;
            return this;
        }

        public final Builder setDouble(double value) {
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 7;
            return this;
        }

        public final Builder setUuid(Uuid value) {
            if (value == null) {
                throw new NullPointerException();
            }
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 8;
            return this;
        }

        public final Builder setTimestamp(TimedValue value) {
            if (value == null) {
                throw new NullPointerException();
            }
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 9;
            return this;
        }

        public final Builder setList(ValueList value) {
            if (value == null) {
                throw new NullPointerException();
            }
            copyOnWrite();
            ((AttributeValue) this.instance).value = value;
            ((AttributeValue) this.instance).valueCase = 10;
            return this;
        }
    }

    /**
     * Immutable empty message with valueCase 0. It seeds new builders, is returned after stream
     * parsing and serves as the parser's prototype.
     */
    public static final AttributeValue DEFAULT_INSTANCE;
    public static volatile GeneratedMessageLite.DefaultInstanceBasedParser PARSER;

    static {
        AttributeValue messageLite = new AttributeValue();
        DEFAULT_INSTANCE = messageLite;
        // Frozen so shared use of the default cannot change it; builders copy it before writing.
        messageLite.makeImmutable();
    }

    public static AttributeValue getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * The string field (1); empty when another field is set.
     */
    public String getStringValue() {
        // Example: a value built with setText("a") has case 2, so this returns an empty string,
        // not "a".
        return valueCase == 1 ? (String) value : "";
    }

    /**
     * At most one of the ten checks can match, because valueCase holds a single number; with case
     * 0 nothing is written and the message encodes to zero bytes.
     */
    public final void writeTo(CodedOutputStream output) throws IOException {
        // These conditions must match getSerializedSize.
        if (valueCase == 1) {
            output.writeString(1, (String) value);
        }
        if (valueCase == 2) {
            output.writeString(2, (String) value);
        }
        if (valueCase == 3) {
            output.writeBool(3, ((Boolean) value).booleanValue());
        }
        if (valueCase == 4) {
            // Negative ints are written as ten-byte varints under int32 encoding, and
            // computeInt32Size below counts the same.
            output.writeInt32(4, ((Integer) value).intValue());
        }
        if (valueCase == 5) {
            output.writeInt64(5, ((Long) value).longValue());
        }
        if (valueCase == 6) {
            output.writeFloat(6, ((Float) value).floatValue());
        }
        if (valueCase == 7) {
            output.writeDouble(7, ((Double) value).doubleValue());
        }
        if (valueCase == 8) {
            // Nested messages are written length-delimited, with their own serialized size as the
            // prefix.
            output.writeMessage(8, (Uuid) value);
        }
        if (valueCase == 9) {
            output.writeMessage(9, (TimedValue) value);
        }
        if (valueCase == 10) {
            output.writeMessage(10, (ValueList) value);
        }
    }

    public final int getSerializedSize() {
        // -1 means the size has not been computed yet.
        int size = this.memoizedSerializedSize;
        // The cached size stays valid because builder setters act on a copy, never on a built
        // message.
        if (size != -1) {
            return size;
        }
        size = 0;
        if (valueCase == 1) {
            // Example: setString("ab") gives 1 tag byte, 1 length byte and 2 data bytes, so 4.
            size += CodedOutputStream.computeStringSize(1, (String) value);
        }
        if (valueCase == 2) {
            size += CodedOutputStream.computeStringSize(2, (String) value);
        }
        if (valueCase == 3) {
            // A bool field always takes 2 bytes: tag 24 plus one value byte.
            size += CodedOutputStream.computeBoolSize(3, ((Boolean) value).booleanValue());
        }
        if (valueCase == 4) {
            size += CodedOutputStream.computeInt32Size(4, ((Integer) value).intValue());
        }
        if (valueCase == 5) {
            size += CodedOutputStream.computeInt64Size(5, ((Long) value).longValue());
        }
        if (valueCase == 6) {
            size += CodedOutputStream.computeFloatSize(6, ((Float) value).floatValue());
        }
        if (valueCase == 7) {
            size += CodedOutputStream.computeDoubleSize(7, ((Double) value).doubleValue());
        }
        if (valueCase == 8) {
            size += CodedOutputStream.computeMessageSize(8, (Uuid) value);
        }
        if (valueCase == 9) {
            size += CodedOutputStream.computeMessageSize(9, (TimedValue) value);
        }
        if (valueCase == 10) {
            size += CodedOutputStream.computeMessageSize(10, (ValueList) value);
        }
        // Cached so later calls, including the length prefix when this message is nested, return
        // at once.
        this.memoizedSerializedSize = size;
        return size;
    }

    /**
     * The protobuf lite runtime routes its per-message operations through this switch instead of
     * using reflection.
     */
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new AttributeValue();
            case IS_INITIALIZED:
                // With no required fields the message is always initialized; returning a non-null
                // instance reports that.
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // There are no repeated fields or maps to lock, so freezing needs no work here.
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                // The visitor gets whether this message already holds the same case, its own value
                // and the other message's value, and returns the value to keep.
                Visitor visitor = (Visitor) arg0;
                AttributeValue other = (AttributeValue) arg1;
                // The switch is on the other message's case, so when the other message has no
                // value, this one's value is left as it is apart from the visitOneofNotSet call.
                switch (other.valueCase) {
                    case 1:
                        this.value = visitor.visitOneofString(this.valueCase == 1, this.value, other.value);
                        break;
                    case 2:
                        this.value = visitor.visitOneofString(this.valueCase == 2, this.value, other.value);
                        break;
                    case 3:
                        this.value = visitor.visitOneofBoolean(this.valueCase == 3, this.value, other.value);
                        break;
                    case 4:
                        this.value = visitor.visitOneofInt(this.valueCase == 4, this.value, other.value);
                        break;
                    case 5:
                        this.value = visitor.visitOneofLong(this.valueCase == 5, this.value, other.value);
                        break;
                    case 6:
                        this.value = visitor.visitOneofFloat(this.valueCase == 6, this.value, other.value);
                        break;
                    case 7:
                        this.value = visitor.visitOneofDouble(this.valueCase == 7, this.value, other.value);
                        break;
                    case 8:
                        // When both sides hold a message of the same case, the merge visitor
                        // combines them field by field; otherwise the other message's value
                        // replaces this one.
                        this.value = visitor.visitOneofMessage(this.valueCase == 8, this.value, other.value);
                        break;
                    case 9:
                        this.value = visitor.visitOneofMessage(this.valueCase == 9, this.value, other.value);
                        break;
                    case 10:
                        this.value = visitor.visitOneofMessage(this.valueCase == 10, this.value, other.value);
                        break;
                    default:
                        visitor.visitOneofNotSet(this.valueCase != 0);
                        break;
                }
                // Merging takes the other message's case when it has one.
                if (visitor == MergeFromVisitor.INSTANCE && other.valueCase != 0) {
                    this.valueCase = other.valueCase;
                }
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
                            // Strings are length-delimited (wire type 2): 1<<3|2 = 10 and 2<<3|2 =
                            // 18; varint fields use wire type 0, e.g. 3<<3 = 24.
                            case 10:
                                // readStringRequireUtf8 rejects invalid UTF-8 with
                                // InvalidProtocolBufferException, which is caught below.
                                this.value = input.readStringRequireUtf8();
                                // A later oneof field in the same stream overrides an earlier one,
                                // so the last one read wins.
                                this.valueCase = 1;
                                break;
                            case 18:
                                this.value = input.readStringRequireUtf8();
                                this.valueCase = 2;
                                break;
                            case 24:
                                this.value = input.readBool();
                                this.valueCase = 3;
                                break;
                            case 32:
                                this.value = input.readInt32();
                                this.valueCase = 4;
                                break;
                            case 40:
                                this.value = input.readInt64();
                                this.valueCase = 5;
                                break;
                            // Float and double use fixed32 (wire type 5) and fixed64 (wire type
                            // 1): 6<<3|5 = 53 and 7<<3|1 = 57.
                            case 53:
                                this.value = input.readFloat();
                                this.valueCase = 6;
                                break;
                            case 57:
                                this.value = input.readDouble();
                                this.valueCase = 7;
                                break;
                            // 8<<3|2 = 66. When the current value is already a Uuid, the newly
                            // read one is merged into it instead of replacing it, as protobuf does
                            // for a message field that appears twice.
                            case 66: {
                                Uuid.Builder subBuilder = null;
                                if (this.valueCase == 8) {
                                    subBuilder = ((Uuid) this.value).toBuilder();
                                }
                                Uuid value = input.readMessage(Uuid.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(value);
                                    // buildPartial skips the initialization check, so the merged
                                    // result is taken as is.
                                    value = subBuilder.buildPartial();
                                }
                                this.value = value;
                                this.valueCase = 8;
                                break;
                            }
                            case 74: {
                                TimedValue.Builder subBuilder = null;
                                if (this.valueCase == 9) {
                                    subBuilder = ((TimedValue) this.value).toBuilder();
                                }
                                TimedValue value = input.readMessage(TimedValue.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(value);
                                    value = subBuilder.buildPartial();
                                }
                                this.value = value;
                                this.valueCase = 9;
                                break;
                            }
                            case 82: {
                                ValueList.Builder subBuilder = null;
                                if (this.valueCase == 10) {
                                    subBuilder = ((ValueList) this.value).toBuilder();
                                }
                                ValueList value = input.readMessage(ValueList.getDefaultInstance().getParserForType(), extensionRegistryLite);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(value);
                                    value = subBuilder.buildPartial();
                                }
                                this.value = value;
                                this.valueCase = 10;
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
                        // Plain I/O failures are wrapped the same way, keeping their message text,
                        // so callers see one exception type.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // Parsing fills this instance in place; the returned default is not the parsed
                // result.
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked lock; PARSER is volatile, so the parser is created at most once.
                if (PARSER == null) {
                    synchronized (AttributeValue.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                // Any other runtime request is not supported by this message.
                throw new UnsupportedOperationException();
        }
    }
}
