package com.quanora.dil.communication.payload.header;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Utility for working with header chunk length and values.
 * 
 * Encoding
 *
 *         The length and value integers in tag values are encoded using an unsigned integer
 *         encoding. This encoding has the characteristic that smaller values use fewer bytes, and
 *         large values use more bytes, to minimize the overall number of bytes required. The
 *         encoding is as follows:
 *
 *         Unsigned values are stored big-endian.
 *
 *         Type Range Bits stored Bytes
 *
 *         0 0-127 7 1
 *
 *         1 128-16383 14 2
 *
 *         2 16384-2097151 21 3
 *
 *         3 2097152-268435455 28 4
 *
 *         4 268435456-34359738367 35 5
 *
 *         5 34359738368-4398046511103 42 6
 *
 *         6 4398046511104-562949953421311 49 7
 *
 *         7 562949953421312-72057594037927935 56 8
 *
 *         In order to decode any encoded integer, the first byte is read and the number of 1 bits
 *         at the front of the byte is counted. That number plus one is equal to the number of
 *         bytes used to encode the value.
 *
 *
 *         Encoding proceeds as follows. The value is written into a number of bytes determined by
 *         the above table. Then the number of bytes less one is used to set that many leading 1
 *         bits in the first byte.
 *
 *         In decoding, those leading 1 bits are cleared from the first byte. The resulting byte
 *         is the first byte of the decoded value. Subsequent bytes are appended to the value.
 *
 */
public class HeaderValueUtil
{
    /**
     * The maximum numerical values for header values.
     */
    public static final long MAX_1_BYTE_VAL = (long)Math.pow(2, 7) - 1;
    /**
     * The cast applies to Math.pow alone, and the subtraction is done in long. Powers of two up to
     * 2^56 are exact as doubles, so each maximum is exact: 2^14 - 1 = 16383.
     */
    public static final long MAX_2_BYTE_VAL = (long)Math.pow(2, 14) - 1;
    public static final long MAX_3_BYTE_VAL = (long)Math.pow(2, 21) - 1;
    public static final long MAX_4_BYTE_VAL = (long)Math.pow(2, 28) - 1;
    public static final long MAX_5_BYTE_VAL = (long)Math.pow(2, 35) - 1;
    public static final long MAX_6_BYTE_VAL = (long)Math.pow(2, 42) - 1;
    public static final long MAX_7_BYTE_VAL = (long)Math.pow(2, 49) - 1;
    public static final long MAX_8_BYTE_VAL = (long)Math.pow(2, 56) - 1;

    /**
     * Examine the passsed in byte and return the number of bytes that make up a header length/value.
     *
     * See {@link HeaderValueUtil} for more info on the encoding.
     *
     * @param byteValue The first byte of either a chunk length or chunk value header
     *
     * @return The number of bytes required to represent the length or value.
     */
    public static int getHeaderValueByteLength(byte byteValue)
    {
        // The loop tests bits 7 down to 1 only, so 0xFF yields 8 and the result never exceeds 8.
        // Example: 0xC1 has two leading 1 bits, giving length 3.
        int length = 1; // At least one byte is always used in this encoding scheme.
        for (int i = 0; i < 7; i++)
        {
            if ((byteValue & (1 << (7 - i))) != 0)
            {
                length++;
            }
            else
            {
                break; // Done with counting leading 1 bits.
            }
        }

        return length;
    }
    
    /**
     * Gets the long value represented by the bytes passed in. See {@link HeaderValueUtil}
     * for more information on decoding the length. The length bits of the first byte
     * are cleared in the passed in array.
     * 
     * @param bytes The bytes that make up a length/value.
     * 
     * @return The long value represented by the bytes.
     * 
     */
    public static long getHeaderLongValue(byte[] bytes)
    {
        // The first byte must announce exactly as many bytes as the array holds; any other size is
        // rejected.
        int expectedLength = getHeaderValueByteLength(bytes[0]);
        if (bytes.length != expectedLength)
        {
            throw new IllegalArgumentException("Invalid number of bytes passed in, "
                            + " expected " + expectedLength + " but received " + bytes.length);
        }
        
        // Clear the bits that specify the length.
        int bitsToClear = expectedLength - 1;
        // This clears the length marker bits in the caller's array itself, so callers that need
        // the encoded bytes afterwards must pass a copy.
        for ( int i = 0; i < bitsToClear; i++)
        {
            bytes[0] &= ~(1 << (7 - i));
        }
        
        // Pad the bytes back out to a long.
        byte[] longValueBytes = new byte[Long.SIZE/Byte.SIZE]; // Longs are 8 bytes.
        Arrays.fill(longValueBytes, (byte)0);
        // The value bytes are right-aligned in an 8-byte big-endian buffer. Example: {0x81, 0x00}
        // becomes {0x01, 0x00} after clearing, which reads as 256.
        System.arraycopy(bytes, 0, longValueBytes, longValueBytes.length - bytes.length, bytes.length);
        ByteBuffer buffer = ByteBuffer.wrap(longValueBytes);
        long val = buffer.getLong();
        return val;
    }
    
    
    /**
     * Gets the number of bytes required to hold the value specified by the parameter.
     */
    private static int getNumberOfBytesRequired(long lengthValue)
    {
        // The thresholds are checked from smallest to largest, so the first match is the minimal
        // byte count. Example: 200 exceeds 127 but not 16383, so it needs 2 bytes.
        if (lengthValue <= MAX_1_BYTE_VAL)
        {
            return 1;
        }
        else if (lengthValue <= MAX_2_BYTE_VAL)
        {
            return  2;
        }
        else if (lengthValue <= MAX_3_BYTE_VAL)
        {
            return 3;
        }
        else if (lengthValue <= MAX_4_BYTE_VAL)
        {
            return 4;
        }
        else if (lengthValue <= MAX_5_BYTE_VAL)
        {
            return 5;
        }
        else if (lengthValue <= MAX_6_BYTE_VAL)
        {
            return 6;
        }
        else if (lengthValue <= MAX_7_BYTE_VAL)
        {
            return 7;
        }
        else if (lengthValue <= MAX_8_BYTE_VAL)
        {
            return 8;
        }
        else
        {
            // Values above 2^56 - 1 cannot be marked within 8 bytes.
            throw new IllegalArgumentException("Value is too large to hold as a header value");
        }
    }
    
    /**
     * Encodes the length value into 1-8 bytes.
     * 
     * Algorithm based on the Encoding section in {@link HeaderValueUtil HeaderValueUtil}.
     */
    public static byte[] getHeaderValueLengthAsByteArray(long lengthValue)
    {
        int numBytesRequired = getNumberOfBytesRequired(lengthValue);
        
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // Write all 8 bytes big-endian and then keep the low-order bytes. Example: 200 keeps
        // {0x00, 0xC8}.
        buffer.putLong(lengthValue);
        byte[] longValue = buffer.array();
        byte[] value = Arrays.copyOfRange(longValue, 8 - numBytesRequired, 8);

        // Set the bits that specify the length.
        for ( int i = 0; i < numBytesRequired - 1; i++)
        {
            // Set numBytesRequired - 1 leading 1 bits. For 200 this gives {0x80, 0xC8}, which
            // getHeaderLongValue decodes back to 200.
            value[0] |= (1 << (7 - i));
        }
        
        return value;
    }

    
}
