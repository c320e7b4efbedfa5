/*
 * Holds one device-table record and fills both description strings in the constructor from fixed
 * lookup tables. Only types 0 through 8 are accepted. Any other type, or a type-5 entry with a
 * status outside 0 to 3, makes the constructor throw, which also aborts the HtDeviceTable being
 * built from the payload.
 */
package com.quanora.dil.communication.payload;

public class HtDeviceTableEntry {

	private int		htDeviceAddress;
	private int		htType;
	private int		status;
	private String	statusDescription;
	private String	deviceDescription;

	public HtDeviceTableEntry(int htDeviceAddress, int htType, int status) {
		this.htDeviceAddress = htDeviceAddress;
		this.htType = htType;
		this.status = status;

		deviceDescription = getDescriptionForType(htType);
		// Only type 5 gives the status a meaning; for every other type the status description is
		// the empty string, not null.
		statusDescription = getStatusDescriptionForType(htType, status);

	}

	private String getDescriptionForType(int htType) {
		String retVal = null;

		switch (htType) {
			case 0:
				retVal = "SMR - System Manager and Router";
				break;
			case 1:
				retVal = "SMC - Schedule and Communication Manager";
				break;
			case 2:
				retVal = "LSCM - Local Sensor Controller Manager";
				break;
			case 3:
				retVal = "SLM - System Log Manager";
				break;
			case 4:
				retVal = "PM - Power Manager";
				break;
			case 5:
				retVal = "CGMM - Communications Gateway Module Manager";
				break;
			case 6:
				retVal = "ARM - Boot Loader";
				break;
			case 7:
				retVal = "AEM - Alarm and Event Manager";
				break;
			case 8:
				retVal = "Relay Manager";
				break;
			default:
				throw new RuntimeException("Unknown HT Type");
		}

		return retVal;
	}

	private String getStatusDescriptionForType(int htType, int status) {
		String retVal = null;

		// HtDeviceTable uses the same value to find the gateway. There, statuses 1 to 3 map to
		// GSM, Ethernet and Wi-Fi; here they read Cell, Ethernet and Wi-Fi.
		final int COMM_MODULE_TYPE_ID = 5;
		if (htType == COMM_MODULE_TYPE_ID) {
			switch (status) {
				case 0:
					retVal = "None";
					break;
				case 1:
					retVal = "Cell";
					break;
				case 2:
					retVal = "Ethernet";
					break;
				case 3:
					retVal = "Wi-Fi";
					break;
				default:
					throw new RuntimeException("Unknown Status for HT Type:" + htType + " status:"
						+ status);
			}
		} else {
			retVal = "";
		}

		return retVal;
	}

	/**
	 * Simple representation for this class
	 */
	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		retVal.append(getClass().getName()).append("{ ");
		retVal.append("HT Device Address: ").append(htDeviceAddress).append("  ");
		retVal.append("HT Type: ").append(htType).append("  ");
		retVal.append("Status: ").append(status).append("  ");
		// The status description is padded to ten characters with no separator after it, so the
		// device description follows directly.
		retVal.append("Status Description: ").append(String.format("%-10s", statusDescription));
		retVal.append("Device Description: ").append(deviceDescription).append(" }");

		return retVal.toString();
	}

	public int getHtDeviceAddress() {
		return htDeviceAddress;
	}

	public int getHtType() {
		return htType;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public String getDeviceDescription() {
		return deviceDescription;
	}

}
