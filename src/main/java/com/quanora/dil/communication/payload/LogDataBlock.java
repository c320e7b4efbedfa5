package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.util.Converter;

import java.nio.ByteBuffer;

/**
 * Class to hold payload bytes of log data block reply message.
 */

public class LogDataBlock implements Comparable<LogDataBlock> {
	/** Block number of this data block. */
	private int		blockNum;
	/** Raw byte array of the data block. */
	private byte[]	data;

	/**
	 * Constructor for log data block.
	 * 
	 * @param responsePayload Payload object of log data block response.
	 */
	public LogDataBlock(MessagePayload responsePayload) {
		// Create a buffer to read.
		ByteBuffer buf = ByteBuffer.wrap(responsePayload.getPayloadBytes());

		// Intialize block number (2 bytes).
		byte[] blockNumBuf = new byte[2];
		// The first 2 bytes are the block number. A payload shorter than 2 bytes throws
		// BufferUnderflowException here.
		buf.get(blockNumBuf);
		this.blockNum = Converter.convertToInteger(blockNumBuf, 0, blockNumBuf.length);

		// Initialize the data block.
		this.data = new byte[buf.limit() - blockNumBuf.length];
		buf.get(data);
	}

	/**
	 * Get block number.
	 * 
	 * @return Block number.
	 */
	public int getBlockNum() {
		return blockNum;
	}

	/**
	 * Get byte array of the data block.
	 * 
	 * @return Data block byte array.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Ordering uses blockNum only, so sorting puts blocks in block-number order.
	 */
	@Override
	public int compareTo(LogDataBlock that) {
		if (this.blockNum == that.blockNum) {
	        return 0;
		} else if (this.blockNum < that.blockNum) {
	        return -1;
		} else {
	        return 1;
		}
	}

	/**
	 * Equality ignores data, so two blocks with the same number but different bytes are equal.
	 */
	@Override
	public boolean equals(Object that) {
		if (!(that instanceof LogDataBlock)) {
			return false;
		}
		
		return this.compareTo((LogDataBlock) that) == 0;
	}

	@Override
	public int hashCode() {
		// The hash comes from blockNum alone, which keeps it consistent with equals.
		int hash = 3;
		hash = 53 * hash + this.blockNum;
		return hash;
	}
}
