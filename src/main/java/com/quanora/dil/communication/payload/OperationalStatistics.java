/*
 * Reads a statistics reply: it skips the status byte, then reads an unsigned short count and two
 * unsigned 32-bit byte totals, in that order.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

public class OperationalStatistics {

	private int	unansweredKnockKnockTotal	= 0;
	/**
	 * Held as a long so that totals from 2^31 up to 2^32 - 1 stay positive.
	 */
	private long	u30ReceivedBytesTotal			= 0;
	private long	u30TransmittedBytesTotal	= 0;

	public OperationalStatistics(byte[] payLoadBytes) {
		ByteBuffer buf = ByteBuffer.wrap(payLoadBytes);

		buf.get(); // command status, 1-byte
		unansweredKnockKnockTotal = BufferUtil.getUnsignedShort(buf);
		u30ReceivedBytesTotal = BufferUtil.getUnsignedInt(buf); // unsigned 32 bits
		u30TransmittedBytesTotal = BufferUtil.getUnsignedInt(buf); // unsigned 32 bits
	}

	public int getUnansweredKnockKnockTotal() {
		return unansweredKnockKnockTotal;
	}

	public long getU30ReceivedBytesTotal() {
		return u30ReceivedBytesTotal;
	}

	public long getU30TransmittedBytesTotal() {
		return u30TransmittedBytesTotal;
	}

}
