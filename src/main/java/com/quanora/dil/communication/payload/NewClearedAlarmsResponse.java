package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.payload.util.AlarmUtilities;
import com.quanora.util.datatype.ByteUtilities;

import org.apache.log4j.Logger;

/**
 * This class represents a set of alarms that have been cleared: alarms whose sticky bit is set
 * but whose current state bit is not. System alarm bit 0 is never reported as cleared.
 */

public class NewClearedAlarmsResponse {

	/** List of new cleared alarms. */
	int[]	newClearedAlarms;

	/**
	 * Constructor.
	 * 
	 * @param alarmInfoResponse source of the sticky bits
	 * @param alarmStateResponse source of the state bits
	 * @param log logger for the resulting bitmap
	 */
	public NewClearedAlarmsResponse(AlarmInfoResponse alarmInfoResponse,
		AlarmStateResponse alarmStateResponse, Logger log) {

		// Extract the sticky bits and state bits.
		byte[] stickyBits = alarmInfoResponse.getStickyBits();
		byte[] stateBits = alarmStateResponse.getStateBits();

		// Both bit arrays need at least 32 bytes, or the loop throws
		// ArrayIndexOutOfBoundsException. Byte 31 holds system alarm bit 0.
		final int NUM_ALARM_BYTES = 32;
		final int SYSTEM_ALARM_BYTE_INDEX = 31;

		// Populate cleared alarms bitmap.
		byte[] clearedAlarms = new byte[NUM_ALARM_BYTES];
		for (int i = 0; i < NUM_ALARM_BYTES; i++) {
			// Cleared means sticky set and state clear. Example: sticky 0x05 with state 0x04 gives
			// 0x01. The cast is needed because byte arithmetic yields int.
			clearedAlarms[i] = (byte) (stickyBits[i] & ~stateBits[i]);
		}

		// Remove system alarm bit 0 from the cleared alarm(s).
		clearedAlarms[SYSTEM_ALARM_BYTE_INDEX] &= 0xfe;

		// Print resulting cleared alarms.
		log.info("Result bitmap (not including alarm 0, system alarms): "
			+ ByteUtilities.logByteArrayAsHex(clearedAlarms, 0, NUM_ALARM_BYTES, 16,
				true));

		// Get list of cleared alarms.
		this.newClearedAlarms = AlarmUtilities.getListOfBitsSet(clearedAlarms, 0, null, null);
	}

	/**
	 * Get the cleared alarms that have been set.
	 * 
	 * @return the cleared alarm numbers
	 */
	public int[] getNewClearedAlarms() {
		// Returns the stored array itself, so callers share it with this object.
		return newClearedAlarms;
	}

	/**
	 * Set the cleared alarms that have been set.
	 * 
	 * @param newClearedAlarms the cleared alarm numbers
	 */
	public void setNewClearedAlarms(int[] newClearedAlarms) {
		this.newClearedAlarms = newClearedAlarms;
	}

}
