package com.quanora.dil.communication.payload.util;

import com.quanora.dil.communication.util.Converter;

public class FilePointerConverter {

	/**
	 * This method is responsible for taking the recPtr byte array from the device and converting it into a bit address.
	 *
	 * Expected length of the input is four bytes.
	 *
	 * @param dfp - File pointer in the device
	 * @return - A long (64-bit) value representing the bit address since the settings of the unit were reset
	 */
	public static long convertDeviceDfpToBitAddress(byte[] dfp) {
		// convertFilePointerToByteArray writes a 24-bit byte address into bytes 0..2, high byte
		// first, and the bit offset into byte 3.
		if (dfp.length != 4) {
			throw new IllegalArgumentException(
					"Data file pointer array should be four bytes, received " + dfp.length);
		}

		int dfpByteAddress = Converter.convertToInteger(dfp, 0, 3);
		// Widening to long before multiplying avoids int overflow. Example: byte address 258 with
		// bit offset 3 gives 258 * 8 + 3 = 2067.
		long dfpBitAddress = (long) dfpByteAddress * 8L;
		dfpBitAddress += (long) dfp[3];

		return dfpBitAddress;
	}

	/**
	 * This method is responsible for taking a 64-bit address and converting it into a four byte
	 * bitpacked application data file pointer.
	 *
	 * @param filePointer - 64 bit address represent the data file pointer written in the data file.
	 * @return - a file pointer in the format expected by the device
	 */
	public static byte[] convertFilePointerToByteArray(long filePointer) {
		byte[] nb = new byte[4];

		// The byte address must fit in 24 bits, at most 0xFFFFFF; larger pointers are rejected.
		long byteAddress = (long) ((int) (filePointer / 8L));
		if (byteAddress >>> 24 > 0) {
			throw new RuntimeException("Value is too big to convert to dfp");
		}

		// Example: 2067 gives byte address 258, written as 00 01 02, and bit offset 3.
		int bitOffset = (int) (filePointer % 8L); // nbNumberOfBits
		if (bitOffset > 7) {
			throw new RuntimeException(
					"Calculated bit offset is invalid. Value must be less than 8, actual is "
							+ bitOffset);
		}

		byte[] optBuffer = new byte[4];
		optBuffer[0] = (byte) (byteAddress >>> 16 & 0xFF);
		optBuffer[1] = (byte) (byteAddress >> 8 & 0xFF);
		optBuffer[2] = (byte) (byteAddress & 0xFF);
		optBuffer[3] = (byte) bitOffset;


		return optBuffer;
	}

}
