/*
 * Requests a range of log data blocks with a fixed 4-byte binary payload, holding the starting
 * block followed by the number of blocks. Both values are kept from the constructor and written by
 * getCommandPayload through BufferUtil.
 */
package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

public class GetLogDataCommand extends HoboTalkCommand {

	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.GET_LOG_DATA;

	private int startingBlock;
	private int numberOfBlocks;

	public static final byte BLOCK_RESPONSE_BYTE = 10;


	public GetLogDataCommand(int startingBlock, int numberOfBlocks)
	{
		super(commandDef);

		this.startingBlock = startingBlock;
		this.numberOfBlocks = numberOfBlocks;
	}

	public byte[] getCommandPayload()
	{
		// Four bytes hold exactly two unsigned shorts. Values outside 0 to 65535 cannot be
		// represented in them.
		ByteBuffer buffer = ByteBuffer.allocate(4);

		// The order is fixed: the starting block first, then the count.
		BufferUtil.putUnsignedShort(buffer, getStartingBlock());
		BufferUtil.putUnsignedShort(buffer, getNumberOfBlocks());

		return buffer.array();
	}


	public byte getExpectedResponse()
	{
		return commandDef.getResponseId();
	}


	public int getStartingBlock()
	{
		return startingBlock;
	}

	public int getNumberOfBlocks()
	{
		return numberOfBlocks;
	}

}
