/*
 * Runs V2 alarm handling against a StandInDevice over TCP. The KnockKnock reports a tripped alarm;
 * DeviceServiceOSER then sets system alarms, adds a definition, reads info, state and values, and
 * deletes all definitions. bitListsAndSystemAlarmBitZero checks the 256-bit alarm bitmaps and that
 * system alarm 0 is never reported as cleared.
 */
package com.quanora.dil.communication.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.payload.AlarmInfoResponse;
import com.quanora.dil.communication.payload.AlarmStateResponse;
import com.quanora.dil.communication.payload.AlarmValueResponse;
import com.quanora.dil.communication.payload.NewClearedAlarmsResponse;
import com.quanora.dil.communication.payload.NewTrippedAlarmsResponse;
import com.quanora.dil.communication.payload.SystemAlarmSettings;
import com.quanora.dil.communication.payload.message.KnockKnock;
import com.quanora.dil.communication.payload.util.AlarmUtilities;
import com.quanora.stub.device.StandInDevice;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Test;

/** V2 alarms. */
public class V2AlarmsTest extends DeviceTestBase {

	private static final Logger LOG = Logger.getLogger(V2AlarmsTest.class);

	private static Map<String, Object> alarm(int slot, long serialNumber) {
		Map<String, Object> alarm = new HashMap<String, Object>();
		alarm.put("Slot number", slot);
		alarm.put("Low limit", (short) -10);
		alarm.put("High limit", (short) 300);
		alarm.put("Serial number", serialNumber);
		alarm.put("Sensor type", 1);
		alarm.put("Alarm enabled flag", 1);
		alarm.put("Check type", 2);
		alarm.put("Alarm set action code", (short) 1);
		alarm.put("Alarm clear action code", (short) 2);
		alarm.put("Hysteresis count", 3);
		alarm.put("Flag number", 0);
		return alarm;
	}

	@Test
	public void alarmsDefinedTrippedAndCleared() throws Exception {
		StandInDevice device = new StandInDevice(false, false, "localhost", tcpPort, 1L);
		// One empty 18-byte definition is present before the call-in, and the definition
		// configured later must come back as alarm 2.
		device.alarmDefinitions.add(new byte[18]);
		device.setAlarm(1, true);
		device.alarmValues[1] = 345;
		device.callIn();
		TestProcessor processor = nextProcessor();
		KnockKnock knockKnock = (KnockKnock) processor.knockKnock;
		assertTrue(knockKnock.isAlarmTriggered());
		assertEquals(Integer.valueOf(1), knockKnock.getAlarmReportId());
		assertArrayEquals(new int[] {1}, new NewTrippedAlarmsResponse(new AlarmInfoResponse(knockKnock.getAlarmInfo()),
				new AlarmStateResponse(knockKnock.getAlarmState()), LOG).getNewTrippedAlarms());

		DeviceServiceOSER service = new DeviceServiceOSER(processor.session, false, COMMAND_TIMEOUT_SECONDS);
		service.openSystem();
		assertEquals(BasicCommandResult.SUCCESS, service.configureSystemAlarms(new SystemAlarmSettings(true, false, true)));
		// SystemAlarmSettings(true, false, true) must reach the device as 0xA0, with bits 7 and 5
		// set.
		assertEquals((byte) 0xA0, device.systemAlarms);
		assertEquals(2, service.configureNewAlarm(alarm(2, 0x1002)).getAlarmNumber());
		// The new definition is stored second in the device's list, and its first byte holds slot
		// 2.
		assertEquals(0x02, device.alarmDefinitions.get(1)[0]);

		device.setAlarm(2, true);
		device.setAlarm(1, false);
		AlarmInfoResponse info = service.getAlarmInfo();
		AlarmStateResponse state = service.getAlarmState();
		assertEquals(2, info.getNumAlarmsConfigured());
		// Both alarms changed since the last read: 2 is tripped and 1 is no longer set. The
		// new-tripped list therefore holds only 2, and the new-cleared list only 1.
		assertArrayEquals(new int[] {1, 2}, info.getChangedAlarmList());
		assertArrayEquals(new int[] {2}, state.getTrippedAlarmList());
		assertArrayEquals(new int[] {2}, new NewTrippedAlarmsResponse(info, state, LOG).getNewTrippedAlarms());
		assertArrayEquals(new int[] {1}, new NewClearedAlarmsResponse(info, state, LOG).getNewClearedAlarms());
		// Flags 0x60 (bits 6 and 5) must read back as battery and memory alarms but not a sensor
		// alarm.
		device.systemAlarmFlags = 0x60;
		AlarmValueResponse values = service.getAlarmValues();
		assertEquals(345, values.getRawAlarmValues()[1]);
		assertTrue(values.isBatteryAlarm() && values.isMemoryAlarm() && !values.isSensorAlarm());

		assertEquals(BasicCommandResult.SUCCESS, service.deleteAlarmDefinitions());
		assertEquals(0, service.getAlarmInfo().getNumAlarmsConfigured());
		assertEquals(0, service.getAlarmState().getTrippedAlarmList().length);
	}

	/**
	 * Builds a 32-byte bitmap with the highest alarms first: alarm n sets bit n%8 of byte 31 -
	 * n/8. For example, alarm 9 sets bit 1 of byte 30, and alarm 255 sets bit 7 of byte 0.
	 */
	private static byte[] bits(int... alarms) {
		byte[] bits = new byte[32];
		for (int alarm : alarms) {
			bits[31 - alarm / 8] |= 1 << (alarm % 8);
		}
		return bits;
	}

	@Test
	public void bitListsAndSystemAlarmBitZero() {
		boolean[] set = new boolean[256];
		// Set alarms come back in ascending order and are also marked in the boolean array; alarm
		// 8 stays unmarked.
		assertArrayEquals(new int[] {0, 9, 255}, AlarmUtilities.getListOfBitsSet(bits(0, 9, 255), AlarmUtilities.faStateFlags, null, set));
		assertTrue(set[9] && set[255] && !set[8]);
		// A 31-byte array, one short of the full bitmap, gives null.
		assertEquals(null, AlarmUtilities.getListOfBitsSet(new byte[31], 0, null, null));

		byte[] infoBytes = new byte[33];
		// The info response has one leading byte, left at 0 here, before its 32-byte changed
		// bitmap.
		System.arraycopy(bits(0, 3, 4), 0, infoBytes, 1, 32);
		AlarmInfoResponse info = new AlarmInfoResponse(infoBytes);
		// system alarm 0 changed and is no longer set: it still counts as tripped, never as cleared
		AlarmStateResponse state = new AlarmStateResponse(bits(3, 7));
		// The changed alarms are 0, 3 and 4, and the set alarms are 3 and 7. Alarm 3 is newly
		// tripped and 4 newly cleared, while 0 counts as tripped though unset. Alarm 7 did not
		// change and appears in neither list.
		assertArrayEquals(new int[] {0, 3}, new NewTrippedAlarmsResponse(info, state, LOG).getNewTrippedAlarms());
		assertArrayEquals(new int[] {4}, new NewClearedAlarmsResponse(info, state, LOG).getNewClearedAlarms());
	}
}
