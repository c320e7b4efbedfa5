package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.payload.util.AlarmUtilities;
import com.quanora.util.datatype.ByteUtilities;

import org.apache.log4j.Logger;

/**
 * This class represents a set of alarms that have tripped: alarms whose sticky bit and current
 * state bit are both set. System alarm bit 0 is reported whenever its sticky bit is set.
 */

public class NewTrippedAlarmsResponse {

	/**
	 * List of tripped alarms.
	 */
	private int[]	newTrippedAlarms;

	/**
	 * Constructor.
	 * 
	 * @param alarmInfoResponse source of the sticky bits
	 * @param alarmStateResponse source of the state bits
	 * @param log logger for the resulting bitmap
	 */
	public NewTrippedAlarmsResponse(AlarmInfoResponse alarmInfoResponse, AlarmStateResponse alarmStateResponse,
		Logger log) {

		// Extract the sticky bits and state bits.
		byte[] stickyBits = alarmInfoResponse.getStickyBits();
		byte[] stateBits = alarmStateResponse.getStateBits();

		// Both bit arrays need at least 32 bytes, or indexing throws
		// ArrayIndexOutOfBoundsException.
		final int NUM_ALARM_BYTES = 32;
		final int SYSTEM_ALARM_BYTE_INDEX = 31;

		// Populate tripped alarms bitmap.
		byte[] trippedAlarms = new byte[NUM_ALARM_BYTES];
		for (int i = 0; i < NUM_ALARM_BYTES; i++) {
			// Tripped means sticky and state both set. Example: sticky 0x05 with state 0x04 gives
			// 0x04.
			trippedAlarms[i] = (byte) (stickyBits[i] & stateBits[i]);
		}

		// Keep system alarm bit 0 from the tripped alarm(s).
		if ((stickyBits[SYSTEM_ALARM_BYTE_INDEX] & 1) != 0) {
			// System alarm bit 0 depends on its sticky bit alone. Example: sticky 0x01 with state
			// 0x00 still gives 0x01 in byte 31.
			trippedAlarms[SYSTEM_ALARM_BYTE_INDEX] |= 1;
		}

		// Print resulting tripped alarms.
		log.info("Result bitmap (including alarm 0, system alarms): "
			+ ByteUtilities.logByteArrayAsHex(trippedAlarms, 0, NUM_ALARM_BYTES, 16,
				true));

		// Get list of tripped alarms.
		this.newTrippedAlarms = AlarmUtilities.getListOfBitsSet(trippedAlarms, 0, null, null);
	}

	/**
	 * Get the tripped alarms that have been set.
	 * 
	 * @return the tripped alarm numbers
	 */
	public int[] getNewTrippedAlarms() {
		// Returns the stored array itself, so callers share it with this object.
		return newTrippedAlarms;
	}

	/**
	 * Set the tripped alarms that have been set.
	 * 
	 * @param trippedAlarms the tripped alarm numbers
	 */
	public void setNewTrippedAlarms(int[] trippedAlarms) {
		this.newTrippedAlarms = trippedAlarms;
	}
}
