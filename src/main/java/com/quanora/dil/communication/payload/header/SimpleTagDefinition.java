/*
 * Lists the fixed-length header tags with their maximum value lengths in bytes. SimpleTag uses
 * these lengths to reject longer values, and SimpleIntValueTag uses them to compute the largest
 * int.
 */
package com.quanora.dil.communication.payload.header;

public enum SimpleTagDefinition {	
	TAG_LP_LOAD_TIME(4),
	TAG_LP_LAUNCH_TIME(4),
	TAG_LP_LOGGING_TIME(4),
	TAG_LP_LOGGING_INTERVAL(2),
	TAG_LP_SAMPLE_INTERVAL(1),
	TAG_LP_TRIGGERED_ENABLE(1),
	TAG_LP_WRAP_ENABLE(1),
	TAG_LP_BATTERY_TYPE(1),
	TAG_LP_SENSOR_START(4),
	TAG_DATA_END(4),
	TAG_WRAP_COUNT(2),
	TAG_LP_UNIT_DEG_DISPLAY(1),
	TAG_LP_ZONE_INFO(4),
	/**
	 * At 41 bytes this is the only length above 4, so it cannot take an int value within
	 * SimpleIntValueTag.getMaxValue's range.
	 */
	TAG_LP_DESCRIPTION(41);
	
	private int length;
	
	SimpleTagDefinition(int length) {
		this.length = length;
	}
	
	public int getLength() {
		return length;
	}
}
