/*
 * Parses and re-serializes one variable-length header tag with a fixed tag number. The tag is two
 * bytes of tag number, a chunk length that may span several bytes, then that many value bytes. The
 * constructor checks the tag number and that enough bytes remain, and keeps the length bytes
 * exactly as read. getBytes writes tag number, length bytes and value back in that same order.
 */
package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

/**
 * Tag added to log file while collecting a data assistant log.
 * <p>
 */
public class DataAssistantTag {

    public static final String TAG_NAME = "TAG_LP_DA_DATA";
    public static final int TAG_NUMBER = 0x817A;

    private int chunkLength;
    private byte[] tagBytes;
    private byte[] chunkLengthBytes;

    public DataAssistantTag(byte[] bytes) {
        // An empty array is rejected too, although the message mentions only null.
        if ((bytes == null) || (bytes.length == 0)) {
            throw new IllegalArgumentException(
                    "Cannot create " + TAG_NAME + " tag. Byte array is null");
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        //read unsigned short for tag number
        int tagNum = BufferUtil.getUnsignedShort(buffer);
        if (tagNum != TAG_NUMBER) {
            throw new IllegalArgumentException(
                    "Cannot create " + TAG_NAME + " tag. Invalid tag number, expected: 0x" +
                    Integer.toHexString(TAG_NUMBER).toUpperCase() + " received: 0x" +
                    Integer.toHexString(tagNum).toUpperCase());
        }

        if (buffer.remaining() < 1) {
            throw new IllegalArgumentException(
                    "Cannot create " + TAG_NAME + " tag. Not enough bytes passed in.");
        }

        byte firstChunkLengthByte = buffer.get();
        // HeaderValueUtil decides from the first byte alone how many bytes the chunk length spans.
        int numOfChunkLengthBytes = HeaderValueUtil.getHeaderValueByteLength(firstChunkLengthByte);

        //chunk length spans more than 1 byte
        if (numOfChunkLengthBytes > 1) {
            chunkLengthBytes = new byte[numOfChunkLengthBytes];
            chunkLengthBytes[0] = firstChunkLengthByte;
            // Reads the remaining length bytes after the one already taken; too few bytes throws
            // BufferUnderflowException.
            buffer.get(chunkLengthBytes, 1, (numOfChunkLengthBytes - 1));
            // Cast from long to int, so a length beyond the int range would wrap.
            chunkLength = (int) HeaderValueUtil.getHeaderLongValue(chunkLengthBytes);
        } else {
            chunkLengthBytes = new byte[] {firstChunkLengthByte};
            // The byte is used as a signed value, e.g. 0x05 gives a length of 5.
            chunkLength = firstChunkLengthByte;
        }

        // Only a shortfall is rejected; bytes after the chunk are left unread and are not kept.
        if (buffer.remaining() < chunkLength) {
            throw new IllegalArgumentException(
                    "Cannot create " + TAG_NAME + " tag. Number of bytes in array are less than chunk length. " +
                    "Expected: " + chunkLength + " actual: " + buffer.remaining());
        }

        //copy the rest of the bytes to the value in the tag
        tagBytes = new byte[chunkLength];
        buffer.get(tagBytes);
    }

    @Override
    public String toString() {
        return TAG_NAME + ": " + "Tag Number: 0x" +
               Integer.toHexString(TAG_NUMBER).toUpperCase() +
               " Chunk length: " + getChunkLength() +
               " (tag is ignored by HOBOlink)";
    }

    private int getChunkLength() {
        return chunkLength;
    }

    public byte[] getBytes() {
        // Two bytes of tag number plus the length bytes as originally read, so the output is as
        // long as the input that was consumed.
        int bufferSize = (2 + chunkLengthBytes.length + tagBytes.length);
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        BufferUtil.putUnsignedShort(buffer, TAG_NUMBER);
        buffer.put(chunkLengthBytes);
        buffer.put(tagBytes);
        return buffer.array();
    }

}
