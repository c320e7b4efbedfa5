package com.quanora.dil.communication.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.GetOperationalStatisticsCommand;
import com.quanora.dil.communication.command.SetOperationalParametersCommand;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.payload.OperationalParameters;
import com.quanora.dil.communication.payload.OperationalStatistics;
import com.quanora.stub.device.StandInDevice;

import org.junit.Test;

/** V2 operational parameters and statistics. */
public class V2OperationalParametersTest extends DeviceTestBase {

	@Test
	public void parametersReadBackAndStatisticsReset() throws Exception {
		StandInDevice device = callIn(false, false);
		DeviceServiceOSER service = openV2();
		assertEquals(BasicCommandResult.SUCCESS, service.setOperationalParameters(
				new SetOperationalParametersCommand(true, false, true, 512, 300, 7, 60, true)));
		OperationalParameters parameters = service.getOperationalParameters();
		assertTrue(parameters.isDoNotIncludeDataInKnocKnock());
		assertFalse(parameters.isDoNotIncludeAlarmsInKnockKnock());
		assertTrue(parameters.isEnableAutoDataSwitch());
		assertEquals(512, parameters.getMaxPacketSize());
		assertEquals(300, parameters.getKnockKnockMaxData());
		assertEquals(7, parameters.getAutoDisableDataThreshold());
		assertEquals(60, parameters.getKeepAliveInterval());
		assertTrue(parameters.isKeepAliveEnabled());

		OperationalStatistics statistics = service.getOperationalStatistics(false, true, false, false);
		assertEquals(3, statistics.getUnansweredKnockKnockTotal());
		assertTrue(statistics.getU30ReceivedBytesTotal() > 0);
		assertEquals(0, device.unansweredKnockKnocks);
		// The count cleared by the previous call now reads 0.
		statistics = service.getOperationalStatistics(true, false, false, false);
		assertEquals(0, statistics.getUnansweredKnockKnockTotal());
		assertTrue(statistics.getU30TransmittedBytesTotal() > 0);
		statistics = service.getOperationalStatistics(false, false, false, false);
		// After the previous call set the first flag, the received-byte total starts over and
		// stays below 40.
		assertTrue(statistics.getU30ReceivedBytesTotal() < 40);
	}

	@Test
	public void flagBytes() {
		// The four flags become bits of the second byte, first flag lowest: (false, true, false,
		// true) gives 0x02 | 0x08 = 0x0A, and (true, false, true, false) gives 0x01 | 0x04 = 0x05.
		assertArrayEquals(new byte[] {0, 0x0A}, new GetOperationalStatisticsCommand(false, true, false, true).getCommandPayload());
		assertArrayEquals(new byte[] {0, 0x05}, new GetOperationalStatisticsCommand(true, false, true, false).getCommandPayload());
		// The layout is a flag byte (false, true, true gives 0x06), then 512 as 0x02 0x00 and 300
		// as 0x01 0x2C, then threshold 9, and last the interval 100 with 0x80 added because
		// keep-alive is enabled.
		assertArrayEquals(new byte[] {0x06, 0x02, 0x00, 0x01, 0x2C, 9, (byte) (0x80 | 100)},
				new SetOperationalParametersCommand(false, true, true, 512, 300, 9, 100, true).getCommandPayload());
		assertArrayEquals(new byte[] {0x01, 0, 0, 0, 0, 0, 5}, new SetOperationalParametersCommand(true, false, false, 0, 0, 0, 5, false).getCommandPayload());
		try {
			// All three values past their limits (576, 566 and 127) are reported together in one
			// message. 127 is the most that fits in the 7 bits beside the enable bit.
			new SetOperationalParametersCommand(false, false, false, 577, 567, 0, 128, false);
			fail("values past their limits accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("576") && e.getMessage().contains("566") && e.getMessage().contains("127"));
		}
	}
}
