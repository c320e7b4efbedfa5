package com.quanora.dil.communication.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.dil.communication.CommModuleType;
import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.codec.parser.ManufacturingDataParser;
import com.quanora.dil.communication.codec.parser.exception.ManufacturingDataValidationException;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.command.result.RSSICommandResult;
import com.quanora.dil.communication.payload.CommGatewayModuleInfo;
import com.quanora.dil.communication.payload.HtDeviceTable;
import com.quanora.dil.communication.payload.ManufacturingData;
import com.quanora.dil.communication.payload.PipelineSystemId;
import com.quanora.dil.communication.payload.ReceivedSignalStrengthIndication;
import com.quanora.dil.exception.CommFailedException;
import com.quanora.stub.device.StandInDevice;

import java.nio.ByteBuffer;

import org.junit.Test;

/** V2 identity and communication settings. */
public class V2IdentityTest extends DeviceTestBase {

	@Test
	public void identityAndCommunicationSettings() throws Exception {
		StandInDevice device = callIn(false, false);
		DeviceServiceOSER service = openV2();

		ManufacturingData data = service.getManufacturingData();
		assertEquals("RX3003", data.getModelNumber());
		assertEquals("20012345", data.getSerialNumber());
		assertEquals("v1.020", data.getArmFwVersion());
		assertEquals("+15085550100", data.getPhoneNumber());

		assertEquals(BasicCommandResult.SUCCESS, service.setLastConfigTimestamp());
		PipelineSystemId systemId = service.getPipelineSystemId();
		assertEquals("20012345", systemId.getSerialNumber());
		assertEquals(device.configTimestamp, systemId.getConfigTimestamp());
		// The firmware string "v1.020" is read back as the number 1.02.
		assertEquals(1.02, systemId.getFirmwareVersionAsDouble(), 0.0001);

		CommGatewayModuleInfo info = service.getCommGatewayModuleInfo();
		assertEquals("Quectel", info.getModuleManufacturer());
		assertEquals("310000000000001", info.getCellularSubscriberIdentity());

		HtDeviceTable table = service.getHoboTalkDeviceTable();
		assertEquals(9, table.getEntries().size());
		assertEquals(CommModuleType.GSM, table.getCommGatewatModuleType());

		// The firmware version is passed in by the caller; with 1.0 the same call reports that
		// RSSI is unsupported, as the next test shows.
		ReceivedSignalStrengthIndication rssi = service.getReceivedSignalStrengthIndication(CommModuleType.GSM, 1.02);
		assertEquals(Integer.valueOf(20), rssi.getRawSignalStrength());
		assertEquals(Integer.valueOf(3), rssi.getDisplayValue());

		assertEquals(BasicCommandResult.SUCCESS, service.setHostIPAddress("127.0.0.2"));
		assertEquals("127.0.0.2", service.getHostIPAddress());
		assertEquals(BasicCommandResult.SUCCESS, service.setDataPlanValue(5));
		assertEquals(Integer.valueOf(5), service.getDataPlanValue());
	}

	@Test
	public void rssiOnEthernetAndOldFirmwareAndAnIllegalPlan() throws Exception {
		callIn(true, false);
		DeviceServiceOSER service = openV2();
		assertEquals(RSSICommandResult.RSSI_NOT_SUPPORTED_ON_ETHERNET,
				service.getReceivedSignalStrengthIndication(CommModuleType.ETHERNET, 1.02).getCommandResult());
		assertEquals(RSSICommandResult.FW_DOES_NOT_SUPPORT_RSSI,
				service.getReceivedSignalStrengthIndication(CommModuleType.GSM, 1.0).getCommandResult());
		try {
			service.setDataPlanValue(StandInDevice.MAX_DATA_PLAN + 1);
			fail("illegal plan set");
		} catch (CommFailedException e) {
			assertEquals(BasicCommandResult.ILLEGAL_ARGUMENT.getCode(), e.getCommandResult().getCode());
		}
		// The failed set leaves the plan at its starting value of 1.
		assertEquals(Integer.valueOf(1), service.getDataPlanValue());
	}

	/**
	 * Builds a 141-byte manufacturing record. It holds a lead byte 52, the model left-justified in
	 * 8 characters, the serial as a 4-byte big-endian int, two 6-character text fields and a
	 * 2-byte short, which is 27 bytes in all. The remaining 114 bytes are spaces.
	 */
	private static byte[] manufacturingData(String model, int serialNumber) {
		ByteBuffer buffer = ByteBuffer.allocate(141).put((byte) 52);
		buffer.put(String.format("%-8s", model).getBytes()).putInt(serialNumber).put("B     ".getBytes()).put("1.0   ".getBytes()).putShort((short) 2);
		while (buffer.hasRemaining()) {
			buffer.put((byte) ' ');
		}
		return buffer.array();
	}

	@Test
	public void manufacturingDataParserRules() {
		assertEquals("RX3003", new ManufacturingDataParser().parse(manufacturingData("RX3003", 7)).getModelNumber());
		try {
			// A record one byte short, 140 instead of 141, fails the length check before any field
			// is read.
			new ManufacturingDataParser().parse(new byte[140]);
			fail("wrong length accepted");
		} catch (PayloadParseException e) {
			assertTrue(e.getMessage().contains("length"));
		}
		// An empty model (eight spaces) or a serial of 0 each fails field validation. This raises
		// a different exception type from the length error.
		for (byte[] bytes : new byte[][] {manufacturingData("", 7), manufacturingData("RX3003", 0)}) {
			try {
				new ManufacturingDataParser().parse(bytes);
				fail("missing field accepted");
			} catch (ManufacturingDataValidationException e) {
				assertTrue(e.getMessage().contains("required"));
			}
		}
	}
}
