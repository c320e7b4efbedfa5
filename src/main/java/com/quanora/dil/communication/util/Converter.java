package com.quanora.dil.communication.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Converter 
{

	/**
	 * Takes a byte array and converts it to an unsigned integer
	 * 
	 * This method will not convert any bytea that exceed the max value of an int:
	 * 2147483647
	 * 
	 * @param bySource the byte array to pull the data from 
	 * @param iOffset the offset into the array that the data begins
	 * @param iBytes the number of bytes of data
	 * @return an integer containing the data
	 */
	public static int convertToInteger(byte bySource[], int iOffset, int iBytes)
	{
		
		// A negative iOffset passes this check, but then makes the arraycopy throw.
		if (iBytes < 1 || bySource.length < iOffset + iBytes)
		{
			throw new IllegalArgumentException("An invalid value was passed in. Value cannot be converted.");
		}

		byte[] valueArray = new byte[iBytes];

		System.arraycopy(bySource, iOffset, valueArray, 0, iBytes);
		
		int value = 0;
		long longValue = 0;

		for (int i = 0; i < valueArray.length; i++) 
		{
			// Bytes are read big-endian and unsigned. The mask stops sign extension, so 0xFF adds
			// 255, not -1. For example, {0x01, 0x02} gives 258.
			longValue += ((long) valueArray[i] & 0xffL) << (8 * (valueArray.length - 1 - i));
		}

		// Four bytes with the top bit set, such as 80 00 00 00, are rejected rather than returned
		// as a negative int.
		if (longValue > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException(
					"Value is too large to convert to an int. MAX INT VALUE: "
							+ Integer.MAX_VALUE + ", converted value: " + longValue);
		}

		value = (int) longValue;

		return value;
	}
	
	/**
	 * Returns a byte array representing an int
	 *
	 * @param value an int to be converted to bytes
	 * @return a byte array
	 */
	public static byte[] convertIntToByteArray(int value)
	{
		// The result has a variable length of 1 to 4 bytes in minimal two's complement. For
		// example, 255 gives {0x00, 0xFF} and -1 gives {0xFF}.
		BigInteger hbiValue = new BigInteger(Integer.toString(value));
		byte[] bytes = hbiValue.toByteArray();

		return bytes;
	}

	/**
	 * This method converts an int value into a three byte array
	 * 
	 * @param value an int to be converted to bytes
	 */
	public static byte[] convertIntToThreeByteArray(int value)
	{
		// Both ranges are accepted, so FF FF FF can mean either 0xFFFFFF or -1, and the reader
		// must know which applies.
		if (value > 0xFFFFFF || value < -0x800000)
		{
			throw new IllegalArgumentException(value
					+ " cannot be converted into a 3 byte array, it is too large.");
		}

		// the three low bytes of the int: an unsigned value up to 0xFFFFFF, or a negative one in two's complement
		return Arrays.copyOfRange(convertIntToFourByteArray(value), 1, 4);
	}
	
	/**
	 * This method converts an int value into a four byte array
	 * 
	 * @param value an int to be converted to bytes
	 */
	public static byte[] convertIntToFourByteArray(int value)
	{
		// the int's four bytes, a negative value in two's complement
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * This method converts an int value into a two byte array
	 * 
	 * @param value an int to be converted to bytes
	 */
	public static byte[] convertIntToTwoByteArray(int value)
	{
		if (value > 0xFFFF || value < Short.MIN_VALUE)
		{
			throw new IllegalArgumentException(value
					+ " cannot be converted into a 2 byte array, it is too large.");
		}

		// the two low bytes of the int: an unsigned value up to 0xFFFF, or a negative one in two's complement
		return Arrays.copyOfRange(convertIntToFourByteArray(value), 2, 4);
	}

	/**
	 * This method converts the a two byte array from the two-byte-length header fields. The violation
	 * flag appears in the MSBit. Convert to int, remove the flag bit, and return the value.
	 * 
	 * @param btyes a two byte array contained in an array. The violation flag
	 * @return the length without the violation flag
	 */
	public static int convertTwoByteHeaderLengthFieldToInt(byte[] btyes)
	{
		// The input must hold at least 2 bytes, or convertToInteger throws. For example, {0x80,
		// 0x05} gives 0x8005, which becomes 5 once the flag is cleared.
		int length = Converter.convertToInteger(btyes, 0, 2);
		// clear the highest bit
		length &= 0x7FFF;
		return length;
	}
}
