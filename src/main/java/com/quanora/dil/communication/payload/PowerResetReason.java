/*
 * Lists the reset causes; ordinal() follows declaration order, starting at NO_RESET_OCCURRED.
 */
package com.quanora.dil.communication.payload;

public class PowerResetReason {

	public static enum Reason {

		NO_RESET_OCCURRED,
		ARM_POWER_UP,
		NOT_DEFINED,
		WATCHDOG,
		SOFTWARE,
		USER,
		BROWN_OUT

	}

}
