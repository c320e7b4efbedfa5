package com.quanora.dil.communication.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanora.dil.communication.DateUtil;
import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.command.result.GPBCommandResponse;
import com.quanora.dil.communication.payload.GetAlarmsResponse;
import com.quanora.dil.communication.payload.SetAlarmConfigResponse;
import com.quanora.payload.proto.AlarmPb;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.payload.proto.RelayPb;
import com.quanora.stub.device.StandInDevice;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

/** V3 logging, relays and alarms. */
public class V3LoggingRelaysAlarmsTest extends DeviceTestBase {

	/**
	 * Sets only the id. Protobuf messages compare by value, so two alarms built with the same id
	 * are equal in the list checks below.
	 */
	private static AlarmPb.AlarmConfig alarm(int id) {
		return AlarmPb.AlarmConfig.newBuilder().setAlarmId(id).build();
	}

	@Test
	public void loggingRelaysAndAlarms() throws Exception {
		StandInDevice device = callIn(true, true);
		DeviceServiceGPB service = new DeviceServiceGPB(nextProcessor().session, true, COMMAND_TIMEOUT_SECONDS);
		// Status is cleared so that startLogging is seen setting it to 1.
		device.status = 0;
		long start = System.currentTimeMillis() + 60000;
		assertEquals(CommandPb.OperationStatus.SUCCESS, service.startLogging(start).getOpStatus());
		assertEquals(1, device.status);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(start);
		assertEquals(DateUtil.getSecsSince2000(calendar), device.loggingStartTime);
		assertEquals(CommandPb.OperationStatus.SUCCESS, service.stopLogging().getOpStatus());
		assertEquals(0, device.status);

		assertEquals(CommandPb.OperationStatus.SUCCESS, service.setRelayState(3, RelayPb.RelayAction.RELAY_PULSE).getOpStatus());
		assertEquals(RelayPb.RelayAction.RELAY_PULSE, device.relayActions.get(3));

		// With no alarms defined yet, delete-all reports FAILURE; once alarm 6 remains, the same
		// call succeeds and empties the device's list.
		assertEquals(BasicCommandResult.FAILURE, service.deleteAlarmDefinitions());
		SetAlarmConfigResponse set = service.setAlarms(alarm(4));
		assertEquals(CommandPb.OperationStatus.SUCCESS, set.getCommandResponse().getOpStatus());
		assertEquals(Collections.singletonList(alarm(4)), set.getAlarmConfigList());
		service.setAlarms(alarm(6));
		// Asking for all alarms returns both in the order set, and zero further responses means
		// they came in one.
		GetAlarmsResponse alarms = service.getAlarms(true, null);
		assertEquals(Arrays.asList(alarm(4), alarm(6)), alarms.getMessageBlock().getAlarmConfigList());
		assertEquals(0, alarms.getMoreResponsesForthComing());
		assertEquals(Collections.singletonList(alarm(6)), service.getAlarms(false, Collections.singletonList(6)).getMessageBlock().getAlarmConfigList());
		// Deleting alarm 4 a second time yields one error because it is already gone.
		assertEquals(0, service.deleteAlarms(false, Collections.singletonList(4)).getErrorCount());
		assertEquals(1, service.deleteAlarms(false, Collections.singletonList(4)).getErrorCount());
		assertEquals(BasicCommandResult.SUCCESS, service.deleteAlarmDefinitions());
		assertTrue(device.alarmConfigs.isEmpty());
	}

	@Test
	public void commandResponseStatusAndErrors() {
		// Builds the bytes the response constructor expects, a serialized MessageBlock with one
		// command response, here failing with two errors.
		GPBCommandResponse response = new GPBCommandResponse(HOBOPb.MessageBlock.newBuilder().addCmdResponse(CommandPb.CommandResponse
				.newBuilder().setOpStatus(CommandPb.OperationStatus.FAILURE).addError("no alarm 9").addError("no alarm 10")).build().toByteArray());
		assertEquals(CommandPb.OperationStatus.FAILURE, response.getCommandResponse().getOpStatus());
		assertEquals(Arrays.asList("no alarm 9", "no alarm 10"), response.getCommandResponse().getErrorList());
		response = new GPBCommandResponse(HOBOPb.MessageBlock.newBuilder().addCmdResponse(CommandPb.CommandResponse
				.newBuilder().setOpStatus(CommandPb.OperationStatus.SUCCESS)).build().toByteArray());
		// A successful response carries no errors.
		assertEquals(0, response.getCommandResponse().getErrorCount());
		assertEquals(CommandPb.OperationStatus.SUCCESS, response.getCommandResponse().getOpStatus());
	}
}
