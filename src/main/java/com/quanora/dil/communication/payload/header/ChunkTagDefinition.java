/*
 * Lists fixed-size header tags, each with a tag number, the bytes that number takes, a chunk
 * length and the bytes that length takes. From these it derives a tag's total byte size and the
 * byte forms of its number and length. These are used to check incoming tags and write them back
 * out.
 */
package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

public enum ChunkTagDefinition {

    /**
     * Arguments are tag number, bytes for the tag number, chunk length and bytes for the chunk
     * length, e.g. this tag totals 1 + 1 + 4 = 6 bytes.
     */
    TAG_SERIAL_NUMBER(0x1, 1, 4, 1),
    TAG_BEHAVIOR(0x3, 1, 1, 1),
    TAG_PROGRAM(0x4, 1, 1, 1),
    TAG_FIRMVERS(0x2, 1, 1, 1),
    TAG_HEADER_REVISION(0x1f, 1, 1, 1),
    TAG_LAUNCH_COUNT(0xA, 1, 2, 1),
    TAG_LAUNCH_PARAM_DATA(0x1E, 1, 74, 1),
    TAG_SEQ_COMMAND_LIST(0x5, 1, 41, 1),
    TAG_CREATOR(0x18, 1, 41, 1),
    TAG_MEMORY_SIZE_K(0x6, 1, 2, 1),
    /**
     * Two-byte tag numbers such as 0x8133 need tagNumByteLength 2, or the number's leading byte
     * would be cut off when written.
     */
    TAG_INTERFACE(0x8133, 2, 1, 1),
    TAG_DATA_START(0xC, 1, 4, 1),
    TAG_LAUNCH_TEMPLATE(0x1D, 1, 32, 1),
    TAG_PARAM_START(0xB, 1, 4, 1),
    TAG_CREATION_DATE(0x23, 1, 2, 1),
    TAG_PRODUCT_NAME(0x33, 1, 20, 1),
    TAG_PRODUCT_PART(0x32, 1, 8, 1),
    TAG_USER_AREA_TEMPLATE(0x8109, 2, 3, 1),
    TAG_LOG_BATTERY(0x8135, 2, 1, 1);
    
    private int tagNumber;
    //number of bytes used to encode the tag number
    private int tagNumByteLength;
    private int chunkLength;
    private int chunkLengthNumberOfBytes;

    private ChunkTagDefinition(int tagNumber, int tagNumByteLength, int chunkLength, int chunkLengthNumberOfBytes) {
        this.tagNumber = tagNumber;
        this.tagNumByteLength = tagNumByteLength;
        this.chunkLength = chunkLength;
        this.chunkLengthNumberOfBytes = chunkLengthNumberOfBytes;
    }

    public int getTagNumber() {
        return tagNumber;
    }

    public int getTagNumByteLength() {
        return tagNumByteLength;
    }

    public int getChunkLength() {
        return chunkLength;
    }

    /**
     * Size of a whole tag as stored, e.g. TAG_LAUNCH_PARAM_DATA gives 1 + 1 + 74 = 76 bytes.
     */
    public int getTotalExpectedTagByteLength() {
        return tagNumByteLength + chunkLengthNumberOfBytes + chunkLength;
    }

    public int getChunkLengthNumberOfBytes() {
        return chunkLengthNumberOfBytes;
    }

    /**
     * Keeps only the last length bytes of the 4-byte buffer filled by BufferUtil.putUnsignedInt,
     * e.g. TAG_INTERFACE with length 2 reads bytes 2 and 3. A length above 4 makes position
     * negative and throws.
     */
    private byte[] intToBytes(int value, int length) {
        ByteBuffer b = ByteBuffer.allocate(4);
        BufferUtil.putUnsignedInt(b, value);
        b.position(4 - length);
        byte[] byteValue = new byte[length];
        b.get(byteValue);
        return byteValue;
    }

    public byte[] getTagNumberAsByteArray() {
        return intToBytes(tagNumber, tagNumByteLength);
    }

    public byte[] getChunkLengthAsByteArray() {
        return intToBytes(chunkLength, chunkLengthNumberOfBytes);
    }

    public String getTagNumberAsHexString() {
        return "0x" + Hex.encodeHexString(getTagNumberAsByteArray()).toUpperCase();
    }

}
