/*
 * Maps the two display unit choices to the integer codes that getValue returns.
 */
package com.quanora.dil.communication.payload.header;

public enum UnitDegreeDisplay {
	ENGLISH(0),
	METRIC(1);
	
	private int value;
	
	UnitDegreeDisplay(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
