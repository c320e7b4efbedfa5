package com.quanora.dil.communication.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.exception.CommFailedException;
import com.quanora.stub.device.StandInDevice;

import org.junit.Test;

/** V2 sensors and relays. */
public class V2SensorsAndRelaysTest extends DeviceTestBase {

	@Test
	public void sensorsConfigurationAndRelays() throws Exception {
		StandInDevice device = callIn(false, false);
		DeviceServiceOSER service = openV2();

		// A write sub-command answers with an empty byte array; the read that follows returns the
		// bytes just written.
		assertArrayEquals(new byte[0], service.configure(2, OSERCommandGenerator.SUB_WRITE_CONFIGMEM, 0, new byte[] {4, 5, 6}));
		assertArrayEquals(new byte[] {4, 5, 6}, service.configure(2, OSERCommandGenerator.SUB_READ_CONFIGMEM, 1, null));
		service.configure(3, OSERCommandGenerator.SUB_WRITE_EEPROM, 0, new byte[] {1, 2, 3, 4});
		assertArrayEquals(new byte[] {1, 2, 3, 4}, service.configure(3, OSERCommandGenerator.SUB_READ_EEPROM, 0, null));

		assertEquals(BasicCommandResult.SUCCESS, service.assignSensors());
		assertTrue(device.sensorsAssigned);
		assertArrayEquals(new byte[] {1, 2}, service.mapSensorsCommand());
		assertArrayEquals(device.sensorHeaders.get(2), service.getSensorHeader((byte) 2));
		// Two zero bytes mean neither sensor header has an error.
		assertArrayEquals(new byte[2], service.getSensorHeaderErrors());
		service.writeProtection();

		assertArrayEquals(new byte[] {0, 0x01}, service.getRelayState());
		assertArrayEquals(new byte[] {0, 0x02, 0, 100, 0, (byte) 250}, service.getDefaultRelayStateAndPulseWidth());

		// A channel with no header fails as a CommFailedException whose message names the method.
		try {
			service.getSensorHeader((byte) 9);
			fail("header of an unknown channel returned");
		} catch (CommFailedException e) {
			assertTrue(e.getMessage().contains("getSensorHeader"));
		}
	}

	@Test
	public void configurationSubCommandBytes() {
		// getCommandPayload frames the command with a leading 5, the count of the bytes 0x5e, 1,
		// 2, 3, 7 that follow, and a trailing sum: 94 + 13 = 107.
		assertArrayEquals(new byte[] {5, 0x5e, 1, 2, 3, 7, (byte) (0x5e + 1 + 2 + 3 + 7)},
				OSERCommandGenerator.createConfigurationCommand(1, OSERCommandGenerator.SUB_READ_CONFIGMEM, 7, null).getCommandPayload());
		// getOserCommand returns the same kind of command without the count and sum bytes,
		// starting 0x5e followed by the channel.
		assertArrayEquals(new byte[] {0x5e, 2, 3, 7, 9, 8}, OSERCommandGenerator.createConfigurationCommand(2, OSERCommandGenerator.SUB_WRITE_CONFIGMEM, 0, new byte[] {9, 8}).getOserCommand());
		assertArrayEquals(new byte[] {0x5e, 1, 6, 8, 1, 2, 3, 4}, OSERCommandGenerator.createConfigurationCommand(1, OSERCommandGenerator.SUB_WRITE_EEPROM, 0, new byte[] {1, 2, 3, 4}).getOserCommand());
		assertArrayEquals(new byte[] {0x5e, 4, 2, 0x0b, 1}, OSERCommandGenerator.createConfigurationCommand(4, OSERCommandGenerator.SUB_EXC_BIT, 0, new byte[] {1}).getOserCommand());
		assertArrayEquals(new byte[] {0x5e, 0, 2, 0x01}, OSERCommandGenerator.createConfigurationCommand(0, OSERCommandGenerator.SUB_READ_RESET, 3, null).getOserCommand());
	}
}
