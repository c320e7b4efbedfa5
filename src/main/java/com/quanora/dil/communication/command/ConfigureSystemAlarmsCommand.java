/*
 * Packs three on/off system alarm settings into a single flag byte and sends it as a one-byte
 * payload for the system-alarms configuration command. The byte is computed once in the
 * constructor from a SystemAlarmSettings object. getCommandPayload and getBytePacket both expose
 * that stored value.
 */
package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.payload.SystemAlarmSettings;

import java.nio.ByteBuffer;

public class ConfigureSystemAlarmsCommand extends HoboTalkCommand {

	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.CONFIGURE_SYSTEM_ALARMS;

	private byte systemAlarms;

	public static final byte seBatteryLow     = 0x20;
	public static final byte seLoggerMemoryLow   = 0x40;
	public static final byte seSensorFailError = (byte)0x80;

	public ConfigureSystemAlarmsCommand(SystemAlarmSettings systemAlarmsSettings)
	{
		super(commandDef);

		systemAlarms = createCommandByte(systemAlarmsSettings);
	}

	private byte createCommandByte(SystemAlarmSettings systemAlarmsSettings)
	{
		// Starts from zero so that only the enabled alarms set bits. The low five bits are never
		// set here. Battery low plus sensor failure gives 0x20 | 0x80 = 0xA0.
		byte systemAlarmByte = 0;
		if (systemAlarmsSettings.isBatteryLowEnabled()) {
			systemAlarmByte |= seBatteryLow;
		}
		if (systemAlarmsSettings.isMemoryLowEnabled()) {
			systemAlarmByte |= seLoggerMemoryLow;
		}
		if (systemAlarmsSettings.isSensorFailureEnabled()) {
			systemAlarmByte |= seSensorFailError;
		}

		return systemAlarmByte;
	}

	public byte[] getCommandPayload()
	{
		ByteBuffer buffer = ByteBuffer.allocate(1);

		BufferUtil.putUnsignedByte(buffer, systemAlarms);

		return buffer.array();
	}

	public byte getExpectedResponse()
	{
		return commandDef.getResponseId();
	}

	public byte getBytePacket() {
		return systemAlarms;
	}
}
