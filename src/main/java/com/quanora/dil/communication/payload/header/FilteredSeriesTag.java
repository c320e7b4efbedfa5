package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

/**
 * Holds the raw bytes of the TAG_LP_FILTERED_SERIES tag.
 */
public class FilteredSeriesTag {

    /**
     * Tag name used as the prefix of every error message and of toString().
     */
    public final static String TAG_NAME = "TAG_LP_FILTERED_SERIES";
    
    /**
     * Two-byte tag number, read and written as an unsigned short, unlike the one-byte tag number
     * of LaunchedBy.
     */
    public static final int TAG_NUMBER = 0x817B;
    
    private int chunkLength;
    private byte[] tagBytes;
    
    private byte[] chunkLengthBytes;

    /**
     * Create a FilteredSeriesTag out of the byte array.
     * 
     * @param bytes
     *            Byte array containing the information to create the tag. The number of bytes
     *            must be greater than or equal to the total number of bytes that make up the tag
     *            and value. The tag bytes are at the front of the array, additional bytes that are
     *            not part of the tag will be ignored.
     */
    public FilteredSeriesTag(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
        {
            throw new IllegalArgumentException("Cannot create " + TAG_NAME + " tag. Byte array is null");
        }
        
        // Parsing starts at index 0, so the tag must be at the front of the array; bytes after the
        // chunk are left unread.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        
        int tagNum = BufferUtil.getUnsignedShort(buffer);
        if (tagNum != TAG_NUMBER)
        {
            throw new IllegalArgumentException("Cannot create " + TAG_NAME + " tag. Invalid tag number, expected: "
                            + "0x" + Integer.toHexString(TAG_NUMBER).toUpperCase() + " received: 0x"
                            + Integer.toHexString(tagNum).toUpperCase());
        }
        
        // At least one byte must follow the tag number to hold the start of the chunk length.
        if (buffer.remaining() < 1)
        {
            throw new IllegalArgumentException("Cannot create " + TAG_NAME + " tag. Not enough bytes passed in.");
        }
        
        // Get the length of the chunk length bytes
        byte firstChunkLengthByte = buffer.get();
        // The leading 1 bits of this byte give the total length-field size, 1 to 8 bytes. For
        // example, 0x81 means two bytes.
        int numOfChunkLengthBytes = HeaderValueUtil.getHeaderValueByteLength(firstChunkLengthByte);
        
        if (numOfChunkLengthBytes > 1)
        {
            chunkLengthBytes = new byte[numOfChunkLengthBytes];
            chunkLengthBytes[0] = firstChunkLengthByte; // Put the first one in since
            // it's already been retrieved.
            buffer.get(chunkLengthBytes, 1, numOfChunkLengthBytes - 1);
            
            // Decode a copy so the encoded length bytes stay intact for getBytes().
            chunkLength = (int) HeaderValueUtil.getHeaderLongValue(chunkLengthBytes.clone());
        }
        else
        {
            chunkLengthBytes = new byte[] { firstChunkLengthByte };
            // A one-byte length has its top bit clear, so the signed byte is already 0-127 and
            // needs no masking.
            chunkLength = firstChunkLengthByte;
        }
        
        if (buffer.remaining() < chunkLength)
        {
            throw new IllegalArgumentException("Cannot create " + TAG_NAME
                            + " tag. Number of bytes in array are less than chunk length. Expected: "
                            + chunkLength + " actual: " + buffer.remaining());
        }
        // Only the value bytes are kept here; the length bytes are kept separately in
        // chunkLengthBytes.
        tagBytes = new byte[chunkLength];
        buffer.get(tagBytes);
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append(TAG_NAME + ": ");
        sb.append("Tag Number: 0x" + Integer.toHexString(TAG_NUMBER).toUpperCase()+" ");
        sb.append("Chunk length: " + getChunkLength() +" ");
        sb.append("(tag is ignored by HOBOlink)");
        return sb.toString();
    }
    
    private int getChunkLength()
    {
        return chunkLength;
    }
    
    public byte[] getBytes()
    {
        // Two bytes for the tag number, then the length bytes as received, then the value. The
        // chunk is re-emitted exactly as parsed, not re-encoded.
        int bufferSize = 2 + chunkLengthBytes.length + tagBytes.length;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        BufferUtil.putUnsignedShort(buffer, TAG_NUMBER);
        buffer.put(chunkLengthBytes);
        buffer.put(tagBytes);
        
        return buffer.array();
    }
}
