/*
 * Decodes a reply holding a command status byte, the logger time and the contact interval. The
 * last two are unsigned 32-bit values, read in that order and kept in long fields.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

public class PipelineTimeInterval {
	private byte	commandStatus;
	private long			loggerTime;
	private long			contactInterval;

	public PipelineTimeInterval(byte[] payLoadBytes) {
		ByteBuffer buf = ByteBuffer.wrap(payLoadBytes);

		// An empty payload already fails here, at the status read, with a BufferUnderflowException
		// from the constructor.
		commandStatus = buf.get(); // 1-byte
		loggerTime = BufferUtil.getUnsignedInt(buf); // unsigned 32 bits
		contactInterval = BufferUtil.getUnsignedInt(buf); // unsigned 32 bits
	}

	/**
	 * Simple representation of what's inside this command
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The command status is left out of the text.
		StringBuilder retVal = new StringBuilder();
		retVal.append(getClass().getName()).append("{\n");
		retVal.append("  Logger time: ").append(loggerTime).append("\n");
		retVal.append("  Contact interval: ").append(contactInterval).append("\n");
		retVal.append("}");

		return retVal.toString();
	}

	public byte getCommandStatus() {
		return commandStatus;
	}

	public long getLoggerTime() {
		return loggerTime;
	}

	public long getContactInterval() {
		return contactInterval;
	}
}
