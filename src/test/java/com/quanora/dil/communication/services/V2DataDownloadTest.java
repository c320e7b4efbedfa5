/*
 * Checks V2 data download against a StandInDevice whose memory holds seeded random bytes: plain
 * reads, multi-block reads with some blocks left out and fetched again, the system log, and the
 * logger data in the KnockKnock. It also checks the bookkeeping in MultiBlockReadResponse and
 * GetLogDataResponse, getNumberOfContiguousBlocks, and how command fields are split into bytes.
 */
package com.quanora.dil.communication.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.MultiBlockReadCommand;
import com.quanora.dil.communication.payload.DataBlock;
import com.quanora.dil.communication.payload.LogDataBlock;
import com.quanora.dil.communication.payload.message.GetLogDataResponse;
import com.quanora.dil.communication.payload.message.KnockKnock;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.MultiBlockReadResponse;
import com.quanora.dil.communication.util.Converter;
import com.quanora.stub.device.StandInDevice;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** V2 data download. */
public class V2DataDownloadTest extends DeviceTestBase {

	@Test
	public void readBlocksMissingBlocksLogAndKnockKnockData() throws Exception {
		StandInDevice device = new StandInDevice(false, false, "localhost", tcpPort, 1L);
		// Seed 5 gives the same memory content on every run.
		new Random(5).nextBytes(device.memory);
		// The data file pointers are set to byte offsets times 8, and the KnockKnock must then
		// carry memory bytes 0x400 up to 0x480.
		device.oldDataFilePointer = 0x400 * 8;
		device.newDataFilePointer = 0x480 * 8;
		device.systemLog = Arrays.copyOfRange(device.memory, 7, 7 + 1000);
		device.callIn();
		TestProcessor processor = nextProcessor();
		assertArrayEquals(Arrays.copyOfRange(device.memory, 0x400, 0x480), ((KnockKnock) processor.knockKnock).getLoggerData());

		DeviceServiceOSER service = new DeviceServiceOSER(processor.session, false, COMMAND_TIMEOUT_SECONDS);
		service.openSystem();
		assertArrayEquals(Arrays.copyOfRange(device.memory, 0x1234, 0x1234 + 20), service.read(0x1234, 20));

		// Four 256-byte blocks from 0x100 cover memory 0x100 up to 0x500.
		MultiBlockReadResponse blocks = service.readMultipleBlocks(0x100, 4);
		assertArrayEquals(Arrays.copyOfRange(device.memory, 0x100, 0x500), blocks.getDataAsByteArray());

		// With three of five blocks left out, the response lists their addresses. getMissingBlocks
		// must then fetch them so that all of 0x100 up to 0x600 is present.
		device.blocksToLeaveOut.addAll(Arrays.asList(0x200, 0x300, 0x400));
		blocks = service.readMultipleBlocks(0x100, 5);
		assertEquals(Arrays.asList(0x200, 0x300, 0x400), blocks.getListOfMissingBlockAddresses());
		blocks = service.getMissingBlocks(blocks);
		assertEquals(MultiBlockReadResponse.Status.ALL_BLOCKS_RECEIVED, blocks.getResponseStatus());
		assertArrayEquals(Arrays.copyOfRange(device.memory, 0x100, 0x600), blocks.getDataAsByteArray());

		// getLogInfo reports 2, and only the first 1000 bytes of the result are compared, the
		// length of the system log given to the device.
		assertEquals(Integer.valueOf(2), service.getLogInfo());
		GetLogDataResponse log = service.getLogData(1, 2);
		assertEquals(GetLogDataResponse.Status.ALL_BLOCKS_RECEIVED, log.getResponseStatus());
		assertArrayEquals(device.systemLog, Arrays.copyOf(log.getDataAsByteArray(), 1000));
	}

	/**
	 * Builds a block reply: the address in addressBytes bytes, highest byte first, followed by 256
	 * zero data bytes.
	 */
	private static MessagePayload block(int address, int addressBytes) {
		byte[] payload = new byte[addressBytes + 256];
		for (int i = 0; i < addressBytes; i++) {
			payload[i] = (byte) (address >> (8 * (addressBytes - 1 - i)));
		}
		return new MessagePayload((byte) 2, (byte) 9, payload);
	}

	@Test
	public void multiBlockResponseRules() throws Exception {
		// The response expects 4 blocks of 256 bytes from 0x1000, so at 0x1000, 0x1100, 0x1200 and
		// 0x1300.
		MultiBlockReadResponse response = new MultiBlockReadResponse(0x1000, 4, 256);
		response.addDataBlock(new DataBlock(block(0x1100, 3), 3));
		response.addDataBlock(new DataBlock(block(0x1300, 3), 3));
		assertEquals(MultiBlockReadResponse.Status.INCOMPLETE, response.getResponseStatus());
		// After a result reply with status byte 0, the blocks never received, 0x1000 and 0x1200,
		// are listed as missing.
		response.setCommandResultResponse(new MessagePayload((byte) 2, (byte) 10, new byte[] {0}));
		assertEquals(Arrays.asList(0x1000, 0x1200), response.getListOfMissingBlockAddresses());
		// 0x0F00 lies before the range, 0x1500 past it, and 0x1180 off a 256-byte boundary; each
		// must be refused.
		for (int address : new int[] {0x0F00, 0x1500, 0x1180}) {
			try {
				response.addDataBlock(new DataBlock(block(address, 3), 3));
				fail("block " + address + " accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
		// Adding 0x1100 a second time leaves the received count at 2.
		response.addDataBlock(new DataBlock(block(0x1100, 3), 3));
		assertEquals(2, response.getNumberOfBlocksReceived());
		try {
			response.getDataAsByteArray();
			fail("incomplete data returned");
		} catch (Exception expected) {
		}
		// A result byte of 1 makes the status FAILED and empties the missing list.
		response.setCommandResultResponse(new MessagePayload((byte) 2, (byte) 10, new byte[] {1}));
		assertEquals(MultiBlockReadResponse.Status.FAILED, response.getResponseStatus());
		assertTrue(response.getListOfMissingBlockAddresses().isEmpty());

		// getNumberOfContiguousBlocks works on the list alone, so a null session is enough. From
		// index 0, 0x100 to 0x300 give three in a row, and from index 3, 0x500 and 0x600 give two.
		// 0x100 followed by 0x300 stops after one.
		DeviceServiceOSER service = new DeviceServiceOSER(null, true, 1);
		assertEquals(3, service.getNumberOfContiguousBlocks(Arrays.asList(0x100, 0x200, 0x300, 0x500, 0x600), 0));
		assertEquals(2, service.getNumberOfContiguousBlocks(Arrays.asList(0x100, 0x200, 0x300, 0x500, 0x600), 3));
		assertEquals(1, service.getNumberOfContiguousBlocks(Arrays.asList(0x100, 0x300), 0));
	}

	@Test
	public void addressesAndFieldsUseAllTheirBytes() {
		// The address 0x900000 takes three bytes, followed by the count 2 in two bytes.
		assertArrayEquals(new byte[] {(byte) 0x90, 0, 0, 0, 2}, new MultiBlockReadCommand(0x900000, 2).getCommandPayload());
		// 40000 is 0x9C40, so the first byte has its top bit set. -2 comes out in four bytes of
		// two's complement.
		assertArrayEquals(new byte[] {(byte) 0x9C, 0x40}, Converter.convertIntToTwoByteArray(40000));
		assertArrayEquals(new byte[] {-1, -1, -1, -2}, Converter.convertIntToFourByteArray(-2));
	}

	@Test
	public void logDataResponseStatus() {
		// The status is INCOMPLETE before any block arrives. After one block and a result byte of
		// 0 it is SOME_BLOCKS_RECEIVED, and the second block makes it ALL_BLOCKS_RECEIVED. A
		// result byte of 3 then changes it to PAGES_NOT_IN_RANGE.
		GetLogDataResponse response = new GetLogDataResponse(2);
		assertEquals(GetLogDataResponse.Status.INCOMPLETE, response.getResponseStatus());
		response.addDataBlock(new LogDataBlock(new MessagePayload((byte) 3, (byte) 10, new byte[] {0, 1, 5})));
		response.setCommandResultResponse(new MessagePayload((byte) 3, (byte) 11, new byte[] {0}));
		assertEquals(GetLogDataResponse.Status.SOME_BLOCKS_RECEIVED, response.getResponseStatus());
		response.addDataBlock(new LogDataBlock(new MessagePayload((byte) 3, (byte) 10, new byte[] {0, 0, 4})));
		assertEquals(GetLogDataResponse.Status.ALL_BLOCKS_RECEIVED, response.getResponseStatus());
		response.setCommandResultResponse(new MessagePayload((byte) 3, (byte) 11, new byte[] {3}));
		assertEquals(GetLogDataResponse.Status.PAGES_NOT_IN_RANGE, response.getResponseStatus());
		try {
			// A block whose leading bytes are 4 and 1 must be refused with
			// IllegalArgumentException.
			response.addDataBlock(new LogDataBlock(new MessagePayload((byte) 3, (byte) 10, new byte[] {4, 1, 0})));
			fail("block out of range accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
