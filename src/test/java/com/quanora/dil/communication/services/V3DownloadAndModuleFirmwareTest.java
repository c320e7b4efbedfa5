package com.quanora.dil.communication.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.MultiBlockReadResponse;
import com.quanora.stub.device.StandInDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/** V3 data download and module firmware. */
public class V3DownloadAndModuleFirmwareTest extends DeviceTestBase {

	@Test
	public void blocksMissingBlocksNearTheDataFilePointerAndModuleFirmware() throws Exception {
		StandInDevice device = callIn(false, true);
		// Seed 14 makes the random memory the same on every run, while still differing byte to
		// byte so that misplaced blocks would show.
		new Random(14).nextBytes(device.memory);
		DeviceServiceGPB service = new DeviceServiceGPB(nextProcessor().session, true, COMMAND_TIMEOUT_SECONDS);

		// Three 512-byte blocks from 0x1000, with an inclusive end of 0x15FF.
		MultiBlockReadResponse blocks = service.readMultipleBlocks(0x1000, 0x1000 + 3 * 512 - 1, 3);
		assertEquals(MultiBlockReadResponse.Status.ALL_BLOCKS_RECEIVED, blocks.getResponseStatus());
		assertArrayEquals(Arrays.copyOfRange(device.memory, 0x1000, 0x1000 + 3 * 512), blocks.getDataAsByteArray());

		// the data file pointer lies within the fourth block
		int dataFilePointer = 0x2000 + 3 * 512 + 100;
		// The second, third and fourth blocks are withheld on the next read.
		device.blocksToLeaveOut.addAll(Arrays.asList(0x2000 + 512, 0x2000 + 2 * 512, 0x2000 + 3 * 512));
		blocks = service.readMultipleBlocks(0x2000, dataFilePointer - 1, 4);
		assertEquals(Arrays.asList(0x2000 + 512, 0x2000 + 2 * 512, 0x2000 + 3 * 512), blocks.getListOfMissingBlockAddresses());
		// The fourth block is partial, so the result ends at the pointer: 3 * 512 + 100 = 1636
		// bytes.
		blocks = service.getMissingBlocks(blocks, dataFilePointer);
		assertEquals(MultiBlockReadResponse.Status.ALL_BLOCKS_RECEIVED, blocks.getResponseStatus());
		assertArrayEquals(Arrays.copyOfRange(device.memory, 0x2000, dataFilePointer), blocks.getDataAsByteArray());

		Map<Integer, byte[]> firmware = new HashMap<Integer, byte[]>();
		for (int page = 0; page < 2; page++) {
			firmware.put(page, Arrays.copyOfRange(device.memory, page * 512, page * 512 + 512));
			assertEquals(BasicCommandResult.SUCCESS, service.writeModuleFlash((byte) 0, (byte) page, firmware.get(page)));
		}
		assertEquals(BasicCommandResult.SUCCESS, service.selectPicNode((byte) 0, (byte) 0, (byte) 0, (byte) 1, "obus-1"));
		assertEquals("obus-1", device.selectedPicNode);
		byte[] signature = StandInDevice.signature(firmware, 1);
		assertEquals(BasicCommandResult.SUCCESS, service.checkModuleSignature((byte) 0, (byte) 0, (byte) 1, signature));
		signature[0]++;
		assertEquals(BasicCommandResult.FAILURE, service.checkModuleSignature((byte) 0, (byte) 0, (byte) 1, signature));
		assertEquals(BasicCommandResult.SUCCESS, service.upgradeModuleFirmware());
		assertTrue(device.moduleFirmwareUpgraded);
	}

	@Test
	public void contiguousMissingBlocksOf512Bytes() {
		DeviceServiceGPB service = new DeviceServiceGPB(null, true, 1);
		// From index 0, 0x200 to 0x400 is one 512-byte step but 0x400 to 0x500 is not, giving 2.
		// From index 2, 0x500 to 0x800 is not a step, giving 1.
		assertEquals(2, service.getNumberOfContiguousBlocks(Arrays.asList(0x200, 0x400, 0x500, 0x800), 0));
		assertEquals(1, service.getNumberOfContiguousBlocks(Arrays.asList(0x200, 0x400, 0x500, 0x800), 2));

		MultiBlockReadResponse response = new MultiBlockReadResponse(0x1000, 3, 512);
		// With this result payload, all three blocks the response was built for are listed
		// missing, stepping by 0x200 from 0x1000.
		response.setCommandResultResponse(new MessagePayload((byte) 13, (byte) 4, new byte[] {0}));
		assertEquals(Arrays.asList(0x1000, 0x1200, 0x1400), response.getListOfMissingBlockAddresses());
	}
}
