package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.codec.parser.ParserUtility;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

/**
 * A base class used to parse header tags. This is a generic header tag and makes no
 * attempt to parse the actual data contained in the tag
 * <p>
 */
public class ChunkTag {

    //The byte value for the tag number
    private byte[] tagNumber;
    //The byte value for the chunk length
    private byte[] chunkLength;
    //The chunk data
    protected byte[] value;
    protected ChunkTagDefinition tagDefinition;

    /**
     * tagDefinition must be non-null because parse reads it at once. bytes must hold the whole
     * tag: number, length, then value.
     */
    public ChunkTag(ChunkTagDefinition tagDefinition, byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException(
                    "Error creating chunk tag, bytes received is null");
        }

        this.tagDefinition = tagDefinition;
        parse(bytes);
    }

    private void parse(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int expectedByteCount = tagDefinition.getTotalExpectedTagByteLength();
        // The length must match exactly, e.g. TAG_SERIAL_NUMBER needs 1 + 1 + 4 = 6 bytes. Extra
        // or missing bytes throw.
        if (buffer.remaining() != tagDefinition.getTotalExpectedTagByteLength()) {
            throw new IllegalArgumentException("Error parsing tag: " + tagDefinition +
                                               ". Expected bytes: " + expectedByteCount + " received: " + buffer.remaining());
        }

        //get the tag number and check if it matches the tag number definition
        tagNumber = new byte[tagDefinition.getTagNumByteLength()];
        buffer.get(tagNumber);
        if (getTagNumberAsInt() != tagDefinition.getTagNumber()) {
            throw new IllegalArgumentException("Error parsing tag. Invalid tag number: " +
                                               "Expecting: " + tagDefinition.getTagNumberAsHexString() +
                                               " received: " + getTagNumberAsHexString());
        }

        //get the chunk length and check if it matches the tag length definition
        chunkLength = new byte[tagDefinition.getChunkLengthNumberOfBytes()];
        buffer.get(chunkLength);
        // After this check and the total-length check, exactly chunkLength bytes remain for value.
        if (getChunkLengthAsInt() != tagDefinition.getChunkLength()) {
            throw new IllegalArgumentException("Error parsing tag. Invalid chunk length: " +
                                               "Expecting: " + tagDefinition.getChunkLength() +
                                               " received: " + getChunkLengthAsInt());
        }

        //get the value of the header tag
        value = new byte[buffer.remaining()];
        // Subclasses decode their data from value.
        buffer.get(value);
    }

    public int getTagNumberAsInt() {
        return ParserUtility.bytesToInt(tagNumber);
    }

    public int getChunkLengthAsInt() {
        return ParserUtility.bytesToInt(chunkLength);
    }

    public String getTagNumberAsHexString() {
        return "0x" + Hex.encodeHexString(tagNumber).toUpperCase();
    }

    public String getValueAsHexString() {
        return "0x" + Hex.encodeHexString(value).toUpperCase();
    }

    @Override
    public String toString() {
        return tagDefinition + ": " +
               "Tag Number: " +
               getTagNumberAsHexString() +
               " Chunk Length: " +
               getChunkLengthAsInt() +
               " Value: " +
               getValueAsHexString();
    }

    public String getName() {
        return tagDefinition.toString();
    }

    public ChunkTagDefinition getChunkTagDefinition() {
        return tagDefinition;
    }

    /**
     * Rebuilt from the definition, not the stored number and length bytes. parse proved they
     * match, so this reproduces the input while value keeps chunkLength bytes.
     */
    public byte[] getBytes() {
        int bufferSize = tagDefinition.getTotalExpectedTagByteLength();
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

        buffer.put(tagDefinition.getTagNumberAsByteArray());
        buffer.put(tagDefinition.getChunkLengthAsByteArray());
        buffer.put(value);

        return buffer.array();
    }

}
