package com.quanora.dil.communication;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Unsigned reads and writes of byte, short and int values (big endian, the buffer's own order)
 * on java.nio and MINA buffers.
 */
public class BufferUtil {

	/**
	 * The mask maps a negative byte to 0..255, e.g. 0xFF (read as -1) gives 255; a short holds
	 * that without a sign.
	 */
	public static short getUnsignedByte(ByteBuffer buffer) {
		return (short) (buffer.get() & 0xFF);
	}

	public static short getUnsignedByte(IoBuffer buffer) {
		return (short) (buffer.get() & 0xFF);
	}

	public static int getUnsignedShort(ByteBuffer buffer) {
		return buffer.getShort() & 0xFFFF;
	}

	public static int getUnsignedShort(IoBuffer buffer) {
		return buffer.getShort() & 0xFFFF;
	}

	/**
	 * Returned as a long because values above 0x7FFFFFFF do not fit a signed int, e.g. 0xFFFFFFFF
	 * gives 4294967295.
	 */
	public static long getUnsignedInt(ByteBuffer buffer) {
		return buffer.getInt() & 0xFFFFFFFFL;
	}

	/**
	 * Only the low 8 bits of value are written, so 256 is written as 0.
	 */
	public static void putUnsignedByte(ByteBuffer buffer, int value) {
		buffer.put((byte) (value & 0xFF));
	}

	public static void putUnsignedShort(ByteBuffer buffer, int value) {
		buffer.putShort((short) (value & 0xFFFF));
	}

	public static void putUnsignedInt(ByteBuffer buffer, long value) {
		buffer.putInt((int) (value & 0xFFFFFFFFL));
	}
}
