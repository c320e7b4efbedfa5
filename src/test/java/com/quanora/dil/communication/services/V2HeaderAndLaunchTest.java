package com.quanora.dil.communication.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.payload.header.Header;
import com.quanora.dil.communication.payload.header.UserNotes;
import com.quanora.stub.device.StandInDevice;

import java.util.Arrays;

import org.junit.Test;

/** V2 header and launch. */
public class V2HeaderAndLaunchTest extends DeviceTestBase {

	/**
	 * Runs the full launch round trip over the chosen transport, passing udp to callIn, and is
	 * shared by both launch tests.
	 */
	private void launch(boolean udp) throws Exception {
		StandInDevice device = callIn(udp, false);
		DeviceServiceOSER service = openV2();
		Header header = service.writeDefaultHeaderToLogger(12345);
		assertEquals("12345", header.getSerialNumber());
		assertEquals(60, header.getLaunchParameters().getLoggingInterval());
		// Bytes 6 to 9 of device memory hold the serial number as a big-endian int: 12345 is
		// 0x3039, giving {0, 0, 0x30, 0x39}.
		assertArrayEquals(new byte[] {0, 0, 0x30, 0x39}, Arrays.copyOfRange(device.memory, 6, 10));
		// Status is cleared here so that the later check for 1 can only pass if launchLogger set
		// it.
		device.status = 0;

		header.getLaunchParameters().setLoggingInterval(300);
		// a start long past is moved forward by whole intervals
		header.getLaunchParameters().setLoggingTime(1);
		header.setUserNotes(new UserNotes("north well"));
		assertTrue(service.launchLogger(header));
		assertEquals(1, device.status);
		byte[] written = header.getBytes();
		// the launch parameters as written, with the data end moved to the data start
		assertEquals(header.getDataStartFilePointerAddressAsInt(), header.getLaunchParameters().getDataEndBitAddress());
		assertArrayEquals(Arrays.copyOfRange(written, 28, 100), Arrays.copyOfRange(device.memory, 28, 100));
		assertArrayEquals(Arrays.copyOfRange(written, 196, written.length - 2), Arrays.copyOfRange(device.memory, 196, written.length - 2));

		Header readBack = service.getHeader();
		assertEquals(300, readBack.getLaunchParameters().getLoggingInterval());
		int loggingTime = readBack.getLaunchParameters().getLoggingTime();
		// Moving the start forward by whole 300-second intervals keeps the remainder, so a start
		// of 1 becomes 1 + k*300 for some k.
		assertEquals(1, loggingTime % 300);
		assertTrue(Math.abs(loggingTime - device.clock()) < 400);
		assertEquals("HOBOlink", readBack.getLaunchedBy().getLaunchedBy());
		// The data start address read back must match the one the written header carried.
		assertEquals(header.getDataStartByteAddress(), readBack.getDataStartByteAddress());
	}

	@Test
	public void tcpLaunchWritesTheHeaderAndStartsLogging() throws Exception {
		launch(false);
	}

	@Test
	public void udpLaunchWritesTheHeaderAndStartsLogging() throws Exception {
		launch(true);
	}

	@Test
	public void dataBlockAndBlockWrites() throws Exception {
		StandInDevice device = callIn(false, false);
		DeviceServiceOSER service = openV2();
		assertEquals(BasicCommandResult.SUCCESS, service.writeDataBlock(0x2000, 3, new byte[] {7, 8, 9}));
		assertArrayEquals(new byte[] {7, 8, 9}, Arrays.copyOfRange(device.memory, 0x2000, 0x2003));
		byte[] block = new byte[300];
		Arrays.fill(block, (byte) 5);
		assertEquals(BasicCommandResult.SUCCESS, service.oserBlockWrite(0x3000, block));
		assertArrayEquals(block, Arrays.copyOfRange(device.memory, 0x3000, 0x3000 + 300));
	}
}
