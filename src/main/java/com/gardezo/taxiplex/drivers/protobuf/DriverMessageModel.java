/*
 * Defines a protocol buffer message with seven optional fields (six strings and one bool), its
 * mutable builder and a read-only interface shared by both, and converts it to and from the binary
 * wire format. A static initializer first builds the descriptor and reflection accessor table that
 * the message and builder both read. Incoming bytes go through PARSER into a private parsing
 * constructor that fills an immutable message, while outgoing data flows from Builder setters
 * through buildPartial into a message that writeTo serializes. Presence of each field is tracked
 * by one bit in bitField0_. String fields are held as either String or ByteString and switched
 * lazily by the getters.
 */
package com.gardezo.taxiplex.drivers.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class DriverMessageModel {
    /**
     * Assigned only inside the assigner callback during static initialization, so getDescriptor
     * returns null until the static block has run that callback.
     */
    private static Descriptors.FileDescriptor descriptor;
    /**
     * The one message type in this file's descriptor, taken as index 0 of its message types; both
     * DriverMessage and Builder return it as their descriptor.
     */
    private static final Descriptors.Descriptor internal_static_test_DriverMessage_descriptor;
    /**
     * Maps the seven field names to reflective accessors; it is assigned only in the static block,
     * and its accessors are resolved lazily by ensureFieldAccessorsInitialized on first reflective
     * use.
     */
    private static GeneratedMessage.FieldAccessorTable internal_static_test_DriverMessage_fieldAccessorTable;

    static {
        // A serialized file descriptor held as a Java string literal and parsed by the library at
        // class load. Its bytes must stay a valid serialized descriptor, and the accessor table
        // below pairs its names with the descriptor's fields in order, so the two must change
        // together.
        String[] descriptorData = new String[] {
                "\n\014driver.proto\022\004test\"~\n\rDriverMessage\022\020\n"
                        + "\010driverID\030\001 \001(\t\022\013\n\003lat\030\002 \001(\t\022\013\n\003lon\030\003 "
                        + "\001(\t\022\017\n\007message\030\004 \001(\t\022\023\n\013isEmergency\030\005 \001(\010"
                        + "\022\016\n\006sender\030\006 \001(\t\022\013\n\003cmd\030\007 \001(\tB;\n%com.gardezo."
                        + "taxiplex.drivers.protobufB\022DriverMessag"
                        + "eModel"
        };
        // The library calls this with the built root descriptor; storing it here is what makes
        // getDescriptor work, and returning null tells the library there is no extension registry
        // to fill.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        // Builds the descriptor with an empty dependency array; this must run before the next
        // line, because getDescriptor only returns a value after the assigner has stored it.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {}, assigner);
        internal_static_test_DriverMessage_descriptor = getDescriptor().getMessageTypes().get(0);
        // The names are matched to the descriptor's fields by position and turned into accessor
        // method names (for example "Lat" gives getLat, hasLat and setLat), so order and spelling
        // must match the accessors below.
        internal_static_test_DriverMessage_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_test_DriverMessage_descriptor,
                new String[] { "DriverID", "Lat", "Lon", "Message", "IsEmergency", "Sender", "Cmd", });
    }

    /**
     * Private constructor: the outer class only holds static descriptor state and is never
     * instantiated.
     */
    private DriverMessageModel() {
    }

    /**
     * Adds nothing to the registry; the method body is empty, so callers can pass any registry and
     * it is left unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Protobuf type {@code test.DriverMessage}
     */
    public static final class DriverMessage extends GeneratedMessage implements DriverMessageOrBuilder {
        /**
         * Field numbers combine with a wire type to form the tags read in the parsing constructor,
         * for example field 2 shifted left by three bits and ORed with wire type 2 gives tag 18.
         */
        public static final int DRIVERID_FIELD_NUMBER = 1;
        public static final int LAT_FIELD_NUMBER = 2;
        public static final int LON_FIELD_NUMBER = 3;
        public static final int MESSAGE_FIELD_NUMBER = 4;
        public static final int ISEMERGENCY_FIELD_NUMBER = 5;
        public static final int SENDER_FIELD_NUMBER = 6;
        public static final int CMD_FIELD_NUMBER = 7;
        /**
         * Every parse creates a new DriverMessage through the stream constructor; parsePartialFrom
         * does no initialization check, and the AbstractParser parseFrom variants used below are
         * built on top of it.
         */
        public static Parser<DriverMessage> PARSER = new AbstractParser<DriverMessage>() {
            public DriverMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new DriverMessage(input, extensionRegistry);
            }
        };
        /**
         * Fixed serialization id; Java serialization of the message goes through writeReplace
         * rather than these fields directly.
         */
        private static final long serialVersionUID = 0L;
        /**
         * Built with the no-init constructor, so its string fields stay null until the static
         * block below calls initFields; that block must follow this line for the default instance
         * to be usable.
         */
        private static final DriverMessage defaultInstance = new DriverMessage(true);

        static {
            defaultInstance.initFields();
        }

        /**
         * Fields whose tags this type does not recognize, kept so that writeTo emits them again
         * after the known fields.
         */
        private final UnknownFieldSet unknownFields;
        /**
         * Presence bits, one per field: 0x01 driverID, 0x02 lat, 0x04 lon, 0x08 message, 0x10
         * isEmergency, 0x20 sender, 0x40 cmd. For example, the value 0x05 means only driverID and
         * lon are set.
         */
        private int bitField0_;
        /**
         * Each string field holds either a String or a ByteString; the getters convert between the
         * two forms and cache the result in place.
         */
        private Object cmd_;
        private Object driverID_;
        private Object lat_;
        private Object lon_;
        private Object message_;
        private Object sender_;
        private boolean isEmergency_;
        /**
         * Memo for isInitialized: -1 means not yet computed, 1 means true and 0 means false.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * Cached byte size, -1 until getSerializedSize computes it. Field values are not
         * reassigned after construction, so the cached size stays valid.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Parsing constructor. initFields runs first so fields absent from the input read as "" or
         * false rather than null.
         */
        private DriverMessage(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            initFields();
            boolean done = false;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                while (!done) {
                    // readTag returns 0 at the end of input or the current length limit, which is
                    // the case that stops the loop.
                    int tag = input.readTag();
                    // Each tag is the field number shifted left by three bits, ORed with the wire
                    // type. For example, 10 is field 1 with wire type 2 (length-delimited), and 40
                    // is field 5 with wire type 0 (varint).
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10:
                            // Raw bytes are stored without a UTF-8 check; decoding waits for the
                            // getter. If a tag appears twice, the later value overwrites the
                            // earlier one.
                            ByteString driverID = input.readBytes();
                            bitField0_ |= 0x00000001;
                            driverID_ = driverID;
                            break;
                        case 18:
                            ByteString lat = input.readBytes();
                            bitField0_ |= 0x00000002;
                            lat_ = lat;
                            break;
                        case 26:
                            ByteString lon = input.readBytes();
                            bitField0_ |= 0x00000004;
                            lon_ = lon;
                            break;
                        case 34:
                            ByteString message = input.readBytes();
                            bitField0_ |= 0x00000008;
                            message_ = message;
                            break;
                        // The bool arrives as a varint; its presence bit is set before the read,
                        // so a failing read still leaves the bit set on the unfinished message.
                        case 40:
                            bitField0_ |= 0x00000010;
                            isEmergency_ = input.readBool();
                            break;
                        case 50:
                            ByteString sender = input.readBytes();
                            bitField0_ |= 0x00000020;
                            sender_ = sender;
                            break;
                        case 58:
                            ByteString cmd = input.readBytes();
                            bitField0_ |= 0x00000040;
                            cmd_ = cmd;
                            break;
                        // Unrecognized tags are copied into unknownFields. parseUnknownField
                        // returns false on an end-group tag, which ends this message's loop.
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message to the exception so Builder.mergeFrom can
                // still merge what was read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Any other I/O failure is rewrapped as a protocol buffer exception that carries
                // the partial message.
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and failure alike, so the final unknownFields field is always
                // assigned before the object escapes, either as the result or through
                // setUnfinishedMessage.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * Takes only the unknown fields from the builder; buildPartial copies the field values and
         * presence bits onto the result after this returns.
         */
        private DriverMessage(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance; its unknown-field set is empty and its field values
         * are left for initFields.
         */
        private DriverMessage(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return internal_static_test_DriverMessage_descriptor;
        }

        /**
         * Shared empty instance: every presence bit is 0, so every has* method returns false and
         * every getter returns "" or false.
         */
        public static DriverMessage getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Every parseFrom overload below only forwards to PARSER, which reads the whole input as
         * one message.
         */
        public static DriverMessage parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DriverMessage parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DriverMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DriverMessage parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DriverMessage parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static DriverMessage parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * follow each other on one stream; AbstractParser returns null if the stream is already at
         * its end.
         */
        public static DriverMessage parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static DriverMessage parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        /**
         * The CodedInputStream overloads declare IOException instead of only
         * InvalidProtocolBufferException.
         */
        public static DriverMessage parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static DriverMessage parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Starts from an empty builder and merges the prototype, so only fields the prototype has
         * set are copied, along with its unknown fields.
         */
        public static Builder newBuilder(DriverMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * <code>optional string driverID = 1;</code>
         */
        @Override
        public boolean hasDriverID() {
            // True only when the field was present in parsed input or set on the builder, even if
            // the value is ""; getDriverID cannot tell these cases apart.
            return (bitField0_ & 0x00000001) == 0x00000001;
        }

        /**
         * <code>optional string driverID = 1;</code>
         */
        @Override
        public String getDriverID() {
            // If the field still holds parsed bytes, they are decoded as UTF-8. The String
            // replaces the bytes only when they are valid UTF-8, so invalid bytes are decoded
            // again on every call (with replacement characters) and the original bytes are kept
            // for writeTo.
            Object ref = driverID_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    driverID_ = s;
                }
                return s;
            }
        }

        /**
         * <code>optional string driverID = 1;</code>
         */
        @Override
        public ByteString getDriverIDBytes() {
            // Encodes a String value as UTF-8 once and caches the ByteString in the field, so
            // getSerializedSize and writeTo reuse the same bytes instead of encoding twice.
            Object ref = driverID_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                driverID_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string lat = 2;</code>
         */
        @Override
        public boolean hasLat() {
            // Presence bit 0x02, kept separately from the value so an explicitly set "" still
            // counts as present.
            return (bitField0_ & 0x00000002) == 0x00000002;
        }

        /**
         * <code>optional string lat = 2;</code>
         */
        @Override
        public String getLat() {
            // Same lazy decode as getDriverID: invalid UTF-8 is never cached as a String, so the
            // stored bytes survive unchanged.
            Object ref = lat_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    lat_ = s;
                }
                return s;
            }
        }

        /**
         * <code>optional string lat = 2;</code>
         */
        @Override
        public ByteString getLatBytes() {
            // Caches the UTF-8 encoding in lat_, replacing the String form until getLat swaps it
            // back.
            Object ref = lat_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                lat_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string lon = 3;</code>
         */
        @Override
        public boolean hasLon() {
            return (bitField0_ & 0x00000004) == 0x00000004;
        }

        /**
         * <code>optional string lon = 3;</code>
         */
        @Override
        public String getLon() {
            // Decodes and, for valid UTF-8, caches the String in lon_; both forms stand for the
            // same value.
            Object ref = lon_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    lon_ = s;
                }
                return s;
            }
        }

        /**
         * <code>optional string lon = 3;</code>
         */
        @Override
        public ByteString getLonBytes() {
            Object ref = lon_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                lon_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string message = 4;</code>
         */
        @Override
        public boolean hasMessage() {
            return (bitField0_ & 0x00000008) == 0x00000008;
        }

        /**
         * <code>optional string message = 4;</code>
         */
        @Override
        public String getMessage() {
            // Decodes stored bytes on demand; a later getMessageBytes call turns the cached String
            // back into bytes.
            Object ref = message_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    message_ = s;
                }
                return s;
            }
        }

        /**
         * <code>optional string message = 4;</code>
         */
        @Override
        public ByteString getMessageBytes() {
            Object ref = message_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                message_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional bool isEmergency = 5;</code>
         */
        @Override
        public boolean hasIsEmergency() {
            // Distinguishes an explicit false from an absent field, since getIsEmergency returns
            // false in both cases.
            return (bitField0_ & 0x00000010) == 0x00000010;
        }

        /**
         * <code>optional bool isEmergency = 5;</code>
         */
        @Override
        public boolean getIsEmergency() {
            return isEmergency_;
        }

        /**
         * <code>optional string sender = 6;</code>
         */
        @Override
        public boolean hasSender() {
            return (bitField0_ & 0x00000020) == 0x00000020;
        }

        /**
         * <code>optional string sender = 6;</code>
         */
        @Override
        public String getSender() {
            // Same decode-and-cache rule as the other string getters, applied to sender_.
            Object ref = sender_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    sender_ = s;
                }
                return s;
            }
        }

        /**
         * <code>optional string sender = 6;</code>
         */
        @Override
        public ByteString getSenderBytes() {
            Object ref = sender_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                sender_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>optional string cmd = 7;</code>
         */
        @Override
        public boolean hasCmd() {
            return (bitField0_ & 0x00000040) == 0x00000040;
        }

        /**
         * <code>optional string cmd = 7;</code>
         */
        @Override
        public String getCmd() {
            // Same decode-and-cache rule as the other string getters, applied to cmd_.
            Object ref = cmd_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    cmd_ = s;
                }
                return s;
            }
        }

        /**
         * <code>optional string cmd = 7;</code>
         */
        @Override
        public ByteString getCmdBytes() {
            Object ref = cmd_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                cmd_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Gives every field its default: "" for strings and false for the bool. Presence bits are
         * not touched, so has* methods stay false for fields this sets.
         */
        private void initFields() {
            driverID_ = "";
            lat_ = "";
            lon_ = "";
            message_ = "";
            isEmergency_ = false;
            sender_ = "";
            cmd_ = "";
        }

        @Override
        public final boolean isInitialized() {
            // The message has no required fields, so the first call memoizes 1 and later calls
            // return from the memo.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Called first so the size is memoized and each set string field is turned into its
            // ByteString form; the writes below then reuse those cached bytes.
            getSerializedSize();
            // Fields are written in field-number order and only when their presence bit is set. A
            // field set to "" is still written, as a tag and a zero length.
            if ((bitField0_ & 0x00000001) == 0x00000001) {
                output.writeBytes(1, getDriverIDBytes());
            }
            if ((bitField0_ & 0x00000002) == 0x00000002) {
                output.writeBytes(2, getLatBytes());
            }
            if ((bitField0_ & 0x00000004) == 0x00000004) {
                output.writeBytes(3, getLonBytes());
            }
            if ((bitField0_ & 0x00000008) == 0x00000008) {
                output.writeBytes(4, getMessageBytes());
            }
            if ((bitField0_ & 0x00000010) == 0x00000010) {
                output.writeBool(5, isEmergency_);
            }
            if ((bitField0_ & 0x00000020) == 0x00000020) {
                output.writeBytes(6, getSenderBytes());
            }
            if ((bitField0_ & 0x00000040) == 0x00000040) {
                output.writeBytes(7, getCmdBytes());
            }
            // Unknown fields kept from parsing are written last, after all known fields.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // Returns the cached size when present; the message is not modified after
            // construction, so the value computed once stays correct.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((bitField0_ & 0x00000001) == 0x00000001) {
                // computeBytesSize counts the tag, the varint length and the bytes. For example,
                // driverID "ab" takes 1 tag byte, 1 length byte and 2 data bytes, which is 4.
                size += CodedOutputStream.computeBytesSize(1, getDriverIDBytes());
            }
            if ((bitField0_ & 0x00000002) == 0x00000002) {
                size += CodedOutputStream.computeBytesSize(2, getLatBytes());
            }
            if ((bitField0_ & 0x00000004) == 0x00000004) {
                size += CodedOutputStream.computeBytesSize(3, getLonBytes());
            }
            if ((bitField0_ & 0x00000008) == 0x00000008) {
                size += CodedOutputStream.computeBytesSize(4, getMessageBytes());
            }
            if ((bitField0_ & 0x00000010) == 0x00000010) {
                // A bool field takes 2 bytes: 1 for tag 40 and 1 for the varint value.
                size += CodedOutputStream.computeBoolSize(5, isEmergency_);
            }
            if ((bitField0_ & 0x00000020) == 0x00000020) {
                size += CodedOutputStream.computeBytesSize(6, getSenderBytes());
            }
            if ((bitField0_ & 0x00000040) == 0x00000040) {
                size += CodedOutputStream.computeBytesSize(7, getCmdBytes());
            }
            // Adds the unknown fields, so the total matches exactly what writeTo emits.
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected Object writeReplace() throws ObjectStreamException {
            // Java serialization substitutes whatever object the GeneratedMessage base class
            // returns here, rather than writing this class's fields.
            return super.writeReplace();
        }

        @Override
        public Parser<DriverMessage> getParserForType() {
            return PARSER;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            // Copies this message into a new builder; changes to the builder never affect this
            // message.
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            // Builders created with a parent report their changes to that parent through
            // onChanged.
            return new Builder(parent);
        }

        @Override
        public DriverMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            // Resolves the reflective accessors against both classes on first use; the later calls
            // return the already initialized table.
            return internal_static_test_DriverMessage_fieldAccessorTable.ensureFieldAccessorsInitialized(DriverMessage.class, Builder.class);
        }

        /**
         * Mutable counterpart of DriverMessage. Its string fields start as "" and its presence
         * bits as 0, so a fresh builder reads like the default instance.
         */
        public static final class Builder extends GeneratedMessage.Builder<Builder> implements DriverMessageOrBuilder {
            private Object cmd_ = "";
            private Object driverID_ = "";
            private Object lat_ = "";
            private Object lon_ = "";
            private Object message_ = "";
            private Object sender_ = "";
            private boolean isEmergency_;
            /**
             * Same bit layout as the message's bitField0_; buildPartial copies it bit for bit.
             */
            private int bitField0_;

            /**
             * Root builder with no parent, created through create and newBuilder.
             */
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private static Builder create() {
                return new Builder();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return DriverMessageModel.internal_static_test_DriverMessage_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return DriverMessageModel.internal_static_test_DriverMessage_fieldAccessorTable.ensureFieldAccessorsInitialized(DriverMessage.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {

                }
            }

            /**
             * super.clear resets the unknown fields. Each field then goes back to its default
             * value with its presence bit cleared, so afterwards build gives a message equal to
             * the default instance.
             */
            @Override
            public Builder clear() {
                super.clear();
                driverID_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                lat_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                lon_ = "";
                bitField0_ = (bitField0_ & ~0x00000004);
                message_ = "";
                bitField0_ = (bitField0_ & ~0x00000008);
                isEmergency_ = false;
                bitField0_ = (bitField0_ & ~0x00000010);
                sender_ = "";
                bitField0_ = (bitField0_ & ~0x00000020);
                cmd_ = "";
                bitField0_ = (bitField0_ & ~0x00000040);
                return this;
            }

            @Override
            public Builder clone() {
                // Copies through a built message: buildPartial captures the current values and
                // bits, and mergeFrom puts the set fields and unknown fields into a new builder.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return DriverMessageModel.internal_static_test_DriverMessage_descriptor;
            }

            @Override
            public DriverMessage getDefaultInstanceForType() {
                return DriverMessage.getDefaultInstance();
            }

            @Override
            public DriverMessage build() {
                // buildPartial does the copying; the check only throws when the result reports
                // that it is not initialized.
                DriverMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public DriverMessage buildPartial() {
                // Values are copied for every field whether set or not, but a presence bit reaches
                // the result only if it is set here. The result shares the same String or
                // ByteString references, both immutable types, and the builder stays usable
                // afterwards.
                DriverMessage result = new DriverMessage(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.driverID_ = driverID_;
                if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                    to_bitField0_ |= 0x00000002;
                }
                result.lat_ = lat_;
                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                    to_bitField0_ |= 0x00000004;
                }
                result.lon_ = lon_;
                if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                    to_bitField0_ |= 0x00000008;
                }
                result.message_ = message_;
                if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                    to_bitField0_ |= 0x00000010;
                }
                result.isEmergency_ = isEmergency_;
                if ((from_bitField0_ & 0x00000020) == 0x00000020) {
                    to_bitField0_ |= 0x00000020;
                }
                result.sender_ = sender_;
                if ((from_bitField0_ & 0x00000040) == 0x00000040) {
                    to_bitField0_ |= 0x00000040;
                }
                result.cmd_ = cmd_;
                result.bitField0_ = to_bitField0_;
                // Base-class hook run once the message is built, before the builder hands it back.
                onBuilt();
                return result;
            }

            @Override
            public Builder mergeFrom(Message other) {
                // The same type takes the field-by-field merge below; any other Message goes
                // through the base class's descriptor-based merge.
                if (other instanceof DriverMessage) {
                    return mergeFrom((DriverMessage) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(DriverMessage other) {
                // Identity check against the shared default instance: it has no fields set, so
                // merging it would change nothing.
                if (other == DriverMessage.getDefaultInstance()) {
                    return this;
                }
                // Only fields set in other overwrite this builder. For example, if this has lat
                // "1" and other has only lon set, lat stays "1". The raw stored object is copied,
                // so bytes are not decoded here.
                if (other.hasDriverID()) {
                    bitField0_ |= 0x00000001;
                    driverID_ = other.driverID_;
                    onChanged();
                }
                if (other.hasLat()) {
                    bitField0_ |= 0x00000002;
                    lat_ = other.lat_;
                    onChanged();
                }
                if (other.hasLon()) {
                    bitField0_ |= 0x00000004;
                    lon_ = other.lon_;
                    onChanged();
                }
                if (other.hasMessage()) {
                    bitField0_ |= 0x00000008;
                    message_ = other.message_;
                    onChanged();
                }
                if (other.hasIsEmergency()) {
                    // The bool goes through its setter, which sets the bit and calls onChanged
                    // just as the string branches do by hand.
                    setIsEmergency(other.getIsEmergency());
                }
                if (other.hasSender()) {
                    bitField0_ |= 0x00000020;
                    sender_ = other.sender_;
                    onChanged();
                }
                if (other.hasCmd()) {
                    bitField0_ |= 0x00000040;
                    cmd_ = other.cmd_;
                    onChanged();
                }
                // Unknown fields are merged, not replaced, so fields unknown to both sides are all
                // kept.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                DriverMessage parsedMessage = null;
                try {
                    // Parses into a separate message first, so this builder is only changed by the
                    // merge in the finally block.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On a parse failure, the partial message carried by the exception is kept so
                    // the finally block merges it before the exception is rethrown; after a
                    // failure, the builder holds whatever fields were read.
                    parsedMessage = (DriverMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }


                return this;
            }

            /**
             * <code>optional string driverID = 1;</code>
             */
            @Override
            public boolean hasDriverID() {
                // Reads the builder's own presence bit, which setDriverID and setDriverIDBytes set
                // and clearDriverID clears.
                return (bitField0_ & 0x00000001) == 0x00000001;
            }

            /**
             * <code>optional string driverID = 1;</code>
             */
            @Override
            public String getDriverID() {
                // Same lazy decode as the message getter; bytes set through setDriverIDBytes are
                // decoded here, and cached as a String only if they are valid UTF-8.
                Object ref = driverID_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        driverID_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string driverID = 1;</code>
             */
            public Builder setDriverID(String value) {
                // Null is rejected before the bit is set, so a failed call leaves both the bit and
                // the value unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                driverID_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string driverID = 1;</code>
             */
            @Override
            public ByteString getDriverIDBytes() {
                Object ref = driverID_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    driverID_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string driverID = 1;</code>
             */
            public Builder clearDriverID() {
                bitField0_ = (bitField0_ & ~0x00000001);
                // Resets to the default instance's value, which initFields set to "".
                driverID_ = DriverMessage.getDefaultInstance().getDriverID();
                onChanged();
                return this;
            }

            /**
             * <code>optional string driverID = 1;</code>
             */
            public Builder setDriverIDBytes(ByteString value) {
                // Stores the bytes without a UTF-8 check; writeTo sends them unchanged, while
                // getDriverID decodes them with replacement characters if they are not valid
                // UTF-8.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                driverID_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string lat = 2;</code>
             */
            @Override
            public boolean hasLat() {
                return (bitField0_ & 0x00000002) == 0x00000002;
            }

            /**
             * <code>optional string lat = 2;</code>
             */
            @Override
            public String getLat() {
                // Decodes bytes set through setLatBytes or merged from a parsed message.
                Object ref = lat_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        lat_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string lat = 2;</code>
             */
            public Builder setLat(String value) {
                // Stores the String as given; it is first encoded to UTF-8 when getLatBytes or a
                // size computation on the built message needs it.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                lat_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string lat = 2;</code>
             */
            @Override
            public ByteString getLatBytes() {
                Object ref = lat_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    lat_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string lat = 2;</code>
             */
            public Builder clearLat() {
                bitField0_ = (bitField0_ & ~0x00000002);
                // Takes the value from the default instance, so the default stays defined in one
                // place, initFields.
                lat_ = DriverMessage.getDefaultInstance().getLat();
                onChanged();
                return this;
            }

            /**
             * <code>optional string lat = 2;</code>
             */
            public Builder setLatBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                lat_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string lon = 3;</code>
             */
            @Override
            public boolean hasLon() {
                return (bitField0_ & 0x00000004) == 0x00000004;
            }

            /**
             * <code>optional string lon = 3;</code>
             */
            @Override
            public String getLon() {
                // Same lazy decode for lon_; valid UTF-8 replaces the stored bytes with the
                // String.
                Object ref = lon_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        lon_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string lon = 3;</code>
             */
            public Builder setLon(String value) {
                // Same null rule as the other string setters: the exception is thrown before any
                // state changes.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                lon_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string lon = 3;</code>
             */
            @Override
            public ByteString getLonBytes() {
                Object ref = lon_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    lon_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string lon = 3;</code>
             */
            public Builder clearLon() {
                bitField0_ = (bitField0_ & ~0x00000004);
                // Presence bit cleared first, then the value reset to the default instance's "".
                lon_ = DriverMessage.getDefaultInstance().getLon();
                onChanged();
                return this;
            }

            /**
             * <code>optional string lon = 3;</code>
             */
            public Builder setLonBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                lon_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string message = 4;</code>
             */
            @Override
            public boolean hasMessage() {
                return (bitField0_ & 0x00000008) == 0x00000008;
            }

            /**
             * <code>optional string message = 4;</code>
             */
            @Override
            public String getMessage() {
                // Decodes bytes set through setMessageBytes or copied in by mergeFrom.
                Object ref = message_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        message_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string message = 4;</code>
             */
            public Builder setMessage(String value) {
                // Sets presence bit 0x08, so the field is written even when the value is "".
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                message_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string message = 4;</code>
             */
            @Override
            public ByteString getMessageBytes() {
                Object ref = message_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    message_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string message = 4;</code>
             */
            public Builder clearMessage() {
                bitField0_ = (bitField0_ & ~0x00000008);
                message_ = DriverMessage.getDefaultInstance().getMessage();
                onChanged();
                return this;
            }

            /**
             * <code>optional string message = 4;</code>
             */
            public Builder setMessageBytes(ByteString value) {
                // Bytes are kept as given and reach the wire unchanged through getMessageBytes.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                message_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional bool isEmergency = 5;</code>
             */
            @Override
            public boolean hasIsEmergency() {
                return (bitField0_ & 0x00000010) == 0x00000010;
            }

            /**
             * <code>optional bool isEmergency = 5;</code>
             */
            @Override
            public boolean getIsEmergency() {
                // Returns false both when unset and when explicitly set to false; hasIsEmergency
                // separates the two.
                return isEmergency_;
            }

            /**
             * <code>optional bool isEmergency = 5;</code>
             */
            public Builder setIsEmergency(boolean value) {
                // Unlike the string setters there is no null check, because the parameter is a
                // primitive.
                bitField0_ |= 0x00000010;
                isEmergency_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional bool isEmergency = 5;</code>
             */
            public Builder clearIsEmergency() {
                // Clears presence bit 0x10 and restores false; after this, a built message omits
                // field 5 from the output.
                bitField0_ = (bitField0_ & ~0x00000010);
                isEmergency_ = false;
                onChanged();
                return this;
            }

            /**
             * <code>optional string sender = 6;</code>
             */
            @Override
            public boolean hasSender() {
                return (bitField0_ & 0x00000020) == 0x00000020;
            }

            /**
             * <code>optional string sender = 6;</code>
             */
            @Override
            public String getSender() {
                // Same decode-and-cache rule as the other builder string getters, applied to
                // sender_.
                Object ref = sender_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        sender_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string sender = 6;</code>
             */
            public Builder setSender(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                sender_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string sender = 6;</code>
             */
            @Override
            public ByteString getSenderBytes() {
                Object ref = sender_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    sender_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string sender = 6;</code>
             */
            public Builder clearSender() {
                bitField0_ = (bitField0_ & ~0x00000020);
                // Restores the default "" read from the shared default instance.
                sender_ = DriverMessage.getDefaultInstance().getSender();
                onChanged();
                return this;
            }

            /**
             * <code>optional string sender = 6;</code>
             */
            public Builder setSenderBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                sender_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string cmd = 7;</code>
             */
            @Override
            public boolean hasCmd() {
                return (bitField0_ & 0x00000040) == 0x00000040;
            }

            /**
             * <code>optional string cmd = 7;</code>
             */
            @Override
            public String getCmd() {
                // Same decode-and-cache rule as the other builder string getters, applied to cmd_.
                Object ref = cmd_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        cmd_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string cmd = 7;</code>
             */
            public Builder setCmd(String value) {
                // Sets presence bit 0x40, so buildPartial carries the value, and the bit, into the
                // built message.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000040;
                cmd_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string cmd = 7;</code>
             */
            @Override
            public ByteString getCmdBytes() {
                Object ref = cmd_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    cmd_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string cmd = 7;</code>
             */
            public Builder clearCmd() {
                bitField0_ = (bitField0_ & ~0x00000040);
                cmd_ = DriverMessage.getDefaultInstance().getCmd();
                onChanged();
                return this;
            }

            /**
             * <code>optional string cmd = 7;</code>
             */
            public Builder setCmdBytes(ByteString value) {
                // Keeps the given bytes without decoding them; getCmd decodes them later, and
                // caches the String only if they are valid UTF-8.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000040;
                cmd_ = value;
                onChanged();
                return this;
            }
        }
    }

    /**
     * Read-only view implemented by both DriverMessage and its Builder, so code that only reads
     * fields can accept either without building a message first.
     */
    public interface DriverMessageOrBuilder extends MessageOrBuilder {
        /**
         * <code>optional string driverID = 1;</code>
         */
        boolean hasDriverID();

        /**
         * <code>optional string driverID = 1;</code>
         */
        String getDriverID();

        /**
         * <code>optional string driverID = 1;</code>
         */
        ByteString getDriverIDBytes();

        /**
         * <code>optional string lat = 2;</code>
         */
        boolean hasLat();

        /**
         * <code>optional string lat = 2;</code>
         */
        String getLat();

        /**
         * <code>optional string lat = 2;</code>
         */
        ByteString getLatBytes();

        /**
         * <code>optional string lon = 3;</code>
         */
        boolean hasLon();

        /**
         * <code>optional string lon = 3;</code>
         */
        String getLon();

        /**
         * <code>optional string lon = 3;</code>
         */
        ByteString getLonBytes();

        /**
         * <code>optional string message = 4;</code>
         */
        boolean hasMessage();

        /**
         * <code>optional string message = 4;</code>
         */
        String getMessage();

        /**
         * <code>optional string message = 4;</code>
         */
        ByteString getMessageBytes();

        /**
         * <code>optional bool isEmergency = 5;</code>
         */
        boolean hasIsEmergency();

        /**
         * <code>optional bool isEmergency = 5;</code>
         */
        boolean getIsEmergency();

        /**
         * <code>optional string sender = 6;</code>
         */
        boolean hasSender();

        /**
         * <code>optional string sender = 6;</code>
         */
        String getSender();

        /**
         * <code>optional string sender = 6;</code>
         */
        ByteString getSenderBytes();

        /**
         * <code>optional string cmd = 7;</code>
         */
        boolean hasCmd();

        /**
         * <code>optional string cmd = 7;</code>
         */
        String getCmd();

        /**
         * <code>optional string cmd = 7;</code>
         */
        ByteString getCmdBytes();
    }
}
