/*
 * Writes ARM flash pages, checks their signature and starts a firmware upgrade through
 * DeviceServiceOSER against a StandInDevice. It also checks the error given when the device closes
 * mid-session, and the payload layout of both signature command classes.
 */
package com.quanora.dil.communication.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.ListenAndDispatchTest;
import com.quanora.dil.communication.command.CheckARMSignatureCommand;
import com.quanora.dil.communication.command.CheckARMSignatureCommandNew;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.stub.device.StandInDevice;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** V2 ARM firmware. */
public class V2ArmFirmwareTest extends DeviceTestBase {

	@Test
	public void writeCheckAndUpgrade() throws Exception {
		StandInDevice device = callIn(false, false);
		DeviceServiceOSER service = openV2();
		Map<Integer, byte[]> firmware = new HashMap<Integer, byte[]>();
		// Three 256-byte pages filled with 1, 2 and 3 are written. The same map is passed to
		// StandInDevice.signature, so the expected signature covers exactly what was written.
		for (int page = 0; page < 3; page++) {
			byte[] data = new byte[256];
			java.util.Arrays.fill(data, (byte) (page + 1));
			firmware.put(page, data);
			assertEquals(BasicCommandResult.SUCCESS, service.writeArmFlash((byte) 0, (byte) page, data));
		}
		assertArrayEquals(firmware.get(2), device.armFlash.get(2));
		byte[] signature = StandInDevice.signature(firmware, 2);
		assertEquals(BasicCommandResult.SUCCESS, service.checkARMSignature(0, 2, signature));
		// Both checkARMSignature overloads accept pages 0 to 2 with the right signature. Ending at
		// page 1, or changing one signature byte, gives FAILURE.
		assertEquals(BasicCommandResult.SUCCESS, service.checkARMSignature((byte) 0, (byte) 0, (byte) 2, signature));
		assertEquals(BasicCommandResult.FAILURE, service.checkARMSignature(0, 1, signature));
		signature[3]++;
		assertEquals(BasicCommandResult.FAILURE, service.checkARMSignature((byte) 0, (byte) 0, (byte) 2, signature));
		assertEquals(BasicCommandResult.SUCCESS, service.upgradeARMFirmware());
		// The device's upgrade flag is polled, since it may be set only after the reply has
		// arrived.
		ListenAndDispatchTest.waitFor(() -> device.firmwareUpgraded, 5);
	}

	@Test
	public void deviceThatStopsAnsweringGivesAnError() throws Exception {
		StandInDevice device = callIn(true, false);
		// A one-second command timeout makes the write after the device closes end quickly with
		// GENERAL_ERROR.
		DeviceServiceOSER service = new DeviceServiceOSER(nextProcessor().session, false, 1);
		service.openSystem();
		device.close();
		assertEquals(BasicCommandResult.GENERAL_ERROR, service.writeArmFlash((byte) 0, (byte) 0, new byte[256]));
	}

	@Test
	public void signatureCommandBytes() {
		byte[] crc = {1, 2, 3, 4};
		// The int overload keeps only the low byte of each value, so 0x101 gives 0x01 and 0x180
		// gives 0x80, followed by the four CRC bytes.
		assertArrayEquals(new byte[] {0x01, (byte) 0x80, 1, 2, 3, 4}, new CheckARMSignatureCommand(0x101, 0x180, crc).getCommandPayload());
		assertArrayEquals(new byte[] {5, 6, 7, 1, 2, 3, 4}, new CheckARMSignatureCommand((byte) 5, (byte) 6, (byte) 7, crc).getCommandPayload());
		assertArrayEquals(new byte[] {5, 6, 7, 1, 2, 3, 4}, new CheckARMSignatureCommandNew(5, 6, 7, crc).getCommandPayload());
	}
}
