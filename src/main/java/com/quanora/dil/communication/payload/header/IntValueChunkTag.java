/*
 * Holds a chunk tag whose value is an integer stored in exactly the definition's chunk length of
 * bytes. getIntValue decodes those bytes with ParserUtility, and setIntValue checks the new value
 * against getMaxValue before re-encoding it into that same length.
 */
package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.codec.parser.ParserUtility;

import java.nio.ByteBuffer;

public class IntValueChunkTag extends ChunkTag
{
    public IntValueChunkTag(ChunkTagDefinition tagDefinition, byte[] bytes)
    {
        super(tagDefinition, bytes);
    }


    public Integer getIntValue() 
    {
        return ParserUtility.bytesToInt(value);
    }

    public int getMaxValue() 
    {
        // A 4-byte chunk returns Integer.MAX_VALUE directly instead of decoding four 0xFF bytes.
        if (tagDefinition.getChunkLength() == 4)
        {
            return Integer.MAX_VALUE;
        }

        // Shorter chunks take their limit from decoding a chunk-length array with every bit set.
        byte[] b = new byte[tagDefinition.getChunkLength()];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte)0xFF;
        }

        return ParserUtility.bytesToInt(b);
    }
    
    
    public void setIntValue(int newValue)
    {
        int maxValue = getMaxValue();
        if (newValue > maxValue)
        {
            throw new IllegalArgumentException("Cannot set tag int value. Max value is "
                            + maxValue + ", received: " + newValue);
        }
        
        // Set the byte array to the exact length required for the chunk.
        ByteBuffer b = ByteBuffer.allocate(4);
        BufferUtil.putUnsignedInt(b, newValue);
        // Skip the leading bytes of the 4-byte encoding so only the last chunk-length bytes are
        // copied; a 2-byte chunk, for example, starts reading at position 2.
        b.position(4 - tagDefinition.getChunkLength());
        byte[] byteValue = new byte[tagDefinition.getChunkLength()];
        b.get(byteValue);
        this.value = byteValue;
    }
    
    @Override
    public String toString() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.tagDefinition).append(": ");
        sb.append("Tag Number: ").append(getTagNumberAsHexString()).append(" ");
        sb.append("Chunk Length: " + getChunkLengthAsInt()).append(" ");
        sb.append("Value: " + getIntValue());
        return sb.toString();
    }

}
