package com.quanora.dil.communication.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.dil.communication.DateUtil;
import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.ListenAndDispatchTest;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.command.CloseSessionCommand;
import com.quanora.dil.communication.command.DeleteConfigCommand;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.command.result.GPBCommandResponse;
import com.quanora.dil.communication.payload.GetConfigResponse;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.stub.device.StandInDevice;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/** V3 session and configuration. */
public class V3SessionAndConfigTest extends DeviceTestBase {

	private static ConfigPb.ConfigRecord record(int uid) {
		return ConfigPb.ConfigRecord.newBuilder().setUid(uid).build();
	}

	@Test
	public void sessionConfigurationAndClose() throws Exception {
		StandInDevice device = callIn(false, true);
		DeviceServiceGPB service = new DeviceServiceGPB(nextProcessor().session, true, COMMAND_TIMEOUT_SECONDS);
		SORPayload open = service.openSystemwithGPB();
		assertEquals("20012345", open.getSerialNumber());
		assertEquals(Long.valueOf(device.newDataFilePointer), open.getNewDataFilePointer());

		assertEquals(CommandPb.OperationStatus.SUCCESS, service.enumerate().getOpStatus());
		assertEquals(CommandPb.OperationStatus.SUCCESS, service.setConfig(record(7)).getOpStatus());
		assertEquals(CommandPb.OperationStatus.SUCCESS, service.setConfigAt(record(9)).getOpStatus());
		HOBOPb.MessageBlock all = service.getConfig(true, null);
		assertEquals(Arrays.asList(record(1), record(2), record(7), record(9)), all.getConfigList());
		assertEquals(Collections.singletonList(record(7)), service.getConfig(false, Collections.singletonList(7)).getConfigList());

		assertEquals(0, service.deleteConfig(Arrays.asList(7, 9)).getErrorCount());
		// Deleting 7 and 9 leaves the two starting records.
		assertEquals(2, service.getConfig(true, null).getConfigCount());
		// A list that includes the device uid returns null, and record 2 stays too, so no uid in
		// that list is deleted.
		assertNull(service.deleteConfig(Arrays.asList(2, DeviceServiceGPB.DEVICE_UID)));
		assertTrue(device.configRecords.containsKey(2));

		assertArrayEquals(device.sensorHeaders.get(1), service.getSensorHeader(1).getSensorHeaderBlock());

		long now = DateUtil.getSecsSince2000(Calendar.getInstance());
		assertEquals(BasicCommandResult.SUCCESS, service.setPipelineTime(now - 600, 7200));
		assertTrue(Math.abs(device.clock() - (now - 600)) <= 1);
		// The pointer is in bits, 4096 * 8, byte address 4096, and is returned unchanged.
		device.newDataFilePointer = 4096 * 8;
		assertEquals(4096 * 8, service.getDFPFromDevice());
		assertEquals(Integer.valueOf(1), service.getDataPlanValue());
		assertEquals(BasicCommandResult.SUCCESS, service.resetSystem());
		ListenAndDispatchTest.waitFor(() -> device.resets == 1, 5);

		assertNotNull(service.closeSession(new CloseSessionCommand(new Date(), new Date(), new Date(), 60, false, 0,
				CloseSessionCommand.TimeAdjustMethod.NONE, true, true)));
		ListenAndDispatchTest.waitFor(device::isClosed, 5);
	}

	/**
	 * Builds a config response payload. Byte 0 is the response number and byte 1 is the count of
	 * responses still to come, followed by a serialized MessageBlock holding one record per given
	 * uid.
	 */
	private static GetConfigResponse configResponse(int number, int more, int... uids) {
		HOBOPb.MessageBlock.Builder block = HOBOPb.MessageBlock.newBuilder();
		for (int uid : uids) {
			block.addConfig(record(uid));
		}
		byte[] bytes = block.build().toByteArray();
		byte[] payload = new byte[bytes.length + 2];
		payload[0] = (byte) number;
		payload[1] = (byte) more;
		System.arraycopy(bytes, 0, payload, 2, bytes.length);
		return new GetConfigResponse((byte) 11, (byte) 2, payload);
	}

	@Test
	public void configResponsesMerge() {
		GetConfigResponse first = configResponse(1, 2, 3);
		assertEquals(1, first.getCurrentResponseNumber());
		assertEquals(2, first.getMoreResponsesForthComing());
		// The first response must add itself; with two more added, three are counted. The merge
		// keeps records in the order received, and the last response has none.
		first.addConfigToList(first);
		first.addConfigToList(configResponse(2, 1, 4, 5));
		first.addConfigToList(configResponse(3, 0));
		assertEquals(3, first.getNumberOfResponsesReceived());
		assertEquals(Arrays.asList(record(3), record(4), record(5)), first.mergeConfigResponses().getConfigList());

		// Two raw bytes give response 1 with none to come and an empty record list.
		GetConfigResponse fromRawBytes = new GetConfigResponse(new byte[] {1, 0});
		fromRawBytes.addConfigToList(fromRawBytes);
		assertEquals(1, fromRawBytes.getNumberOfResponsesReceived());
	}

	@Test
	public void malformedResponsesAreRefused() {
		// A lone 0xFF starts a protobuf varint that never ends, so parsing fails and both
		// constructors raise PayloadParseException.
		byte[] truncated = {(byte) 0xFF};
		try {
			new GPBCommandResponse(truncated);
			fail("malformed command response accepted");
		} catch (PayloadParseException expected) {
		}
		try {
			new SORPayload((byte) 0, (byte) 0x4C, truncated);
			fail("malformed session open response accepted");
		} catch (PayloadParseException expected) {
		}
	}

	@Test
	public void deleteConfigCommandCarriesDeleteAll() throws Exception {
		// DeleteConfigCmd is a protobuf extension, so parsing needs the extension registry;
		// without it, the field would be kept only as unknown bytes.
		HOBOPb.MessageBlock block = HOBOPb.MessageBlock.parseFrom(new DeleteConfigCommand(true, null).getCommandPayload(),
				MessagePayload.initPbExtensions());
		assertTrue(block.getCommand(0).getExtension(CommandPb.DeleteConfigCmd.deleteConfig).getDeleteAll());
	}

	@Test
	public void sessionOpenResponseFields() {
		CommandPb.SessionOpenResp.Builder open = CommandPb.SessionOpenResp.newBuilder().setSerialNumber("42")
				.setPowerResetReason(CommandPb.PowerResetReason.NO_RESET).setCurrentDfp(800).setLastDfp(400)
				.setSessionOpenDfp(600).setWrapCount(2).setSuspendMode(false);
		SORPayload payload = new SORPayload((byte) 0, (byte) 0x4C, HOBOPb.MessageBlock.newBuilder()
				.addCmdResponse(CommandPb.CommandResponse.newBuilder().setSessionOpenResp(open)).build().toByteArray());
		assertEquals("42", payload.getSerialNumber());
		// NO_RESET maps to no power reset and suspend mode false to transfers not suspended; the
		// second build flips both.
		assertFalse(payload.isPowerReset());
		assertFalse(payload.isDataTransferSuspended());
		assertEquals(Long.valueOf(800), payload.getNewDataFilePointer());
		assertEquals(Long.valueOf(400), payload.getOldDataFilePointer());
		assertEquals(Long.valueOf(600), payload.getSORDataFilePointer());
		assertEquals(Integer.valueOf(2), payload.getWrapCount());
		// Without an op status, the payload reports no command response; the second build sets
		// SUCCESS and one appears.
		assertNull(payload.getCommandResponse());
		assertFalse(payload.getRssi().isCommandError());

		// The builder is reused, so only the reset reason and suspend mode change for the second
		// payload.
		open.setPowerResetReason(CommandPb.PowerResetReason.WATCHDOG_RESET).setSuspendMode(true);
		payload = new SORPayload((byte) 0, (byte) 0x4C, HOBOPb.MessageBlock.newBuilder().addCmdResponse(CommandPb.CommandResponse
				.newBuilder().setOpStatus(CommandPb.OperationStatus.SUCCESS).setSessionOpenResp(open)).build().toByteArray());
		assertTrue(payload.isPowerReset());
		assertTrue(payload.isDataTransferSuspended());
		assertNotNull(payload.getCommandResponse());
	}
}
