/*
 * Parses a parameters reply in a fixed order: a status byte that is skipped, a flag byte, two
 * unsigned shorts, then two unsigned bytes. The flag byte is split into three booleans. The last
 * byte is split into a seven-bit interval and an enable bit. Every field is set in the constructor
 * and only read afterwards.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

public class OperationalParameters {

	private boolean	doNotIncludeDataInKnocKnock;
	private boolean	doNotIncludeAlarmsInKnockKnock;
	private boolean	enableAutoDataSwitch;
	private int		maxPacketSize							= 0;
	private int		knockKnockMaxData				= 0;
	private int		autoDisableDataThreshold	= 0;
	private int		keepAliveInterval					= 0;
	private boolean	enableKeepAlive;

	public OperationalParameters(byte[] payLoadBytes) {
		ByteBuffer buf = ByteBuffer.wrap(payLoadBytes);

		buf.get(); // command status, 1 byte
		byte configFlags = buf.get();
		parseConfigFlags(configFlags);
		maxPacketSize = BufferUtil.getUnsignedShort(buf);
		knockKnockMaxData = BufferUtil.getUnsignedShort(buf);
		autoDisableDataThreshold = BufferUtil.getUnsignedByte(buf);
		int temp = BufferUtil.getUnsignedByte(buf);
		// The last byte packs the interval and the switch: 0x85 (133) gives an interval of 133 &
		// 0x7F = 5 and 133 >> 7 = 1, so keep-alive is enabled.
		keepAliveInterval = temp & 0x7F; // get low 7-bits
		enableKeepAlive = (temp >> 7) == 1; // get high bit
	}

	/**
	 * Only bits 0, 1 and 2 are used, and higher bits are ignored. For example 0x05 sets the
	 * data-exclusion and auto-switch flags and leaves the alarm-exclusion flag false.
	 */
	private void parseConfigFlags(byte configFlags) {
		final int doNot_Include_Data_In_KK_Mask = 0x01;
		final int doNot_Include_Alarms_In_KK_Mask = 0x02;
		final int enableAutoDataSwitchMask = 0x04;

		// Each masked bit is shifted down to position 0 so it can be compared with 1. The sign of
		// the byte does not matter, because every mask is below 0x80.
		int dnidikk = configFlags & doNot_Include_Data_In_KK_Mask;
		int dniaikk = (configFlags & doNot_Include_Alarms_In_KK_Mask) >> 1;
		int eads = (configFlags & enableAutoDataSwitchMask) >> 2;

		doNotIncludeDataInKnocKnock = dnidikk == 1;
		doNotIncludeAlarmsInKnockKnock = dniaikk == 1;
		enableAutoDataSwitch = eads == 1;
	}

	public boolean isDoNotIncludeDataInKnocKnock() {
		return doNotIncludeDataInKnocKnock;
	}

	public boolean isDoNotIncludeAlarmsInKnockKnock() {
		return doNotIncludeAlarmsInKnockKnock;
	}

	public boolean isEnableAutoDataSwitch() {
		return enableAutoDataSwitch;
	}

	public int getMaxPacketSize() {
		return maxPacketSize;
	}

	public int getKnockKnockMaxData() {
		return knockKnockMaxData;
	}

	public int getAutoDisableDataThreshold() {
		return autoDisableDataThreshold;
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public boolean isKeepAliveEnabled() {
		return enableKeepAlive;
	}

	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		retVal.append("OperationalParameters {\n");
		retVal.append("  Do not include data in knock knock:").append(doNotIncludeDataInKnocKnock)
			.append("\n");
		retVal.append("  Do not include alarms in knock knock:")
			.append(doNotIncludeAlarmsInKnockKnock).append("\n");
		retVal.append("  Enable auto data switch:").append(enableAutoDataSwitch).append("\n");
		retVal.append("  Max packet size:").append(maxPacketSize).append("\n");
		retVal.append("  Max knock knock data:").append(knockKnockMaxData).append("\n");
		retVal.append("  Auto disable data threshold:").append(autoDisableDataThreshold)
			.append("\n");
		retVal.append("  Keep alive interval:").append(keepAliveInterval).append("\n");
		retVal.append("  Enable keep alive:").append(enableKeepAlive).append("\n");
		retVal.append("}");

		return retVal.toString();
	}
}
