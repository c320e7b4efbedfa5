/*
 * Decodes a time reply: a command status byte followed by two unsigned 32-bit values, system time
 * and local offset, read in that order and held as longs.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

public class PipelineTime {
	private byte	commandStatus;
	private long			systemTime;
	private long			localOffset;

	public PipelineTime(byte[] payLoadBytes) {
		ByteBuffer buf = ByteBuffer.wrap(payLoadBytes);

		commandStatus = buf.get(); // 1-byte
		systemTime = BufferUtil.getUnsignedInt(buf); // unsigned 32 bits
		// Like systemTime, this is kept in a long, so the offset never comes out negative here.
		localOffset = BufferUtil.getUnsignedInt(buf); // unsigned 32 bits
	}

	/**
	 * Simple representation of what's inside this command
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Only the two time values are printed; the command status is left out.
		StringBuilder retVal = new StringBuilder();
		retVal.append(getClass().getName()).append("{\n");
		retVal.append("  System time: ").append(systemTime).append("\n");
		retVal.append("  Local Offset ").append(localOffset).append("\n");
		retVal.append("}");

		return retVal.toString();
	}

	public byte getCommandStatus() {
		return commandStatus;
	}

	public long getSystemTime() {
		return systemTime;
	}

	public long getLocalOffset() {
		return localOffset;
	}
}
