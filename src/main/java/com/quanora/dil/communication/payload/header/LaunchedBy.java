package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.codec.parser.ParserUtility;

import java.nio.ByteBuffer;

/**
 * Holds the user that launched the device (the TAG_LP_LAUNCHING_USER tag).
 */
public class LaunchedBy {
    public static final String TAG_NAME = "TAG_LP_LAUNCHING_USER";
    /**
     * One-byte tag number. It is compared as a signed byte, and 0x42 is positive, so no masking is
     * needed.
     */
    public static final byte TAG_NUMBER = (byte)0x42;
    
    private String launchedBy;
    
    public LaunchedBy(String launchedBy)
    {
        this.launchedBy = launchedBy;
    }
    
    /**
     * Create a LaunchedBy out of the byte array.
     * 
     * @param bytes
     *            Byte array containing the information to create the launched by. The number of bytes
     *            must be greater than or equal to the total number of bytes that make up the tag
     *            and value. The tag bytes are at the front of the array, additional bytes that are
     *            not part of the tag will be ignored.
     *            
     * @throws IllegalArgumentException if the byte array is too small or the tag number doesn't match
     *                                  the byte. 
     */
    public LaunchedBy(byte[] bytes)
    {
        // An empty array fails here rather than in buffer.get().
        if (bytes == null || bytes.length == 0)
        {
            throw new IllegalArgumentException("Cannot create LaunchedBy tag. Byte array is null");
        }
        
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        
        byte tagNum = buffer.get();
        if (tagNum != TAG_NUMBER)
        {
            throw new IllegalArgumentException("Cannot create LaunchedBy tag. Invalid tag number, expected: "
                            + "0x" + Integer.toHexString(TAG_NUMBER).toUpperCase() + " received: 0x"
                            + Integer.toHexString(tagNum).toUpperCase());
        }
        
        if (buffer.remaining() < 1)
        {
            throw new IllegalArgumentException("Cannot create LaunchedBy tag. Not enough bytes passed in.");
        }
        
        // Get the length of the chunk length bytes
        byte firstChunkLengthByte = buffer.get();
        // The leading 1 bits of the first length byte give the size of the length field, 1 to 8
        // bytes.
        int numOfChunkLengthBytes = HeaderValueUtil.getHeaderValueByteLength(firstChunkLengthByte);
        int chunkLength = 0;
        
        if (numOfChunkLengthBytes > 1)
        {
            byte[] lengthBytes = new byte[numOfChunkLengthBytes];
            lengthBytes[0] = firstChunkLengthByte; // Put the first one in since
            // it's already been retrieved.
            if (buffer.remaining() < numOfChunkLengthBytes - 1)
            {
                throw new IllegalArgumentException("Cannot create LaunchedBy tag. Not enough bytes passed in.");
            }
            buffer.get(lengthBytes, 1, numOfChunkLengthBytes - 1);
            
            // lengthBytes is a local array, so the in-place clearing of the marker bits by the
            // decoder does not matter here.
            chunkLength = (int) HeaderValueUtil.getHeaderLongValue(lengthBytes);
        }
        else
        {
            // With a single length byte its top bit is clear, so the value is already 0-127.
            chunkLength = firstChunkLengthByte;
        }
        
        if (buffer.remaining() < chunkLength)
        {
            throw new IllegalArgumentException("Cannot create LaunchedBy"
                            + " tag. Number of bytes in array are less than chunk length. Expected: "
                            + chunkLength + " actual: " + buffer.remaining());
        }
        byte[] launchedByBytes = new byte[chunkLength];
        buffer.get(launchedByBytes);
        
        // The bytes are decoded with the platform default charset, the same one getBytes() uses to
        // encode.
        this.launchedBy = new String(launchedByBytes);
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append(TAG_NAME + ": ");
        sb.append("Tag Number: 0x" + ParserUtility.getHexFromByte(TAG_NUMBER) +" ");
        sb.append("Chunk length: " + getChunkLength() +" ");
        sb.append("Launched By: " + launchedBy);
        return sb.toString();
    }
    
    private int getChunkLength()
    {
        // The chunk length is the encoded byte count, not the character count, so multi-byte
        // characters count as more than one.
        return this.launchedBy.getBytes().length;
    }
    
    public byte[] getBytes()
    {
        int chunkLength = getChunkLength();
        byte[] chunkLengthBytes = HeaderValueUtil.getHeaderValueLengthAsByteArray(chunkLength);
        // One tag byte, then the encoded length, then the text. Example: "abc" gives 1 + 1 + 3 = 5
        // bytes.
        int bufferSize =  1 + chunkLengthBytes.length + chunkLength;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        buffer.put(TAG_NUMBER);
        buffer.put(chunkLengthBytes);
        buffer.put(launchedBy.getBytes());
        
        return buffer.array();
    }
    
    public String getLaunchedBy()
    {
        return launchedBy;
    }
    
    public void setLaunchedBy(String launchedBy)
    {
        this.launchedBy = launchedBy;
    }
}
