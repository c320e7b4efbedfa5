/*
 * Decodes a system-identity reply field by field in a fixed order: status, configuration
 * timestamp, model, serial number, hardware and firmware versions, and device type. Text fields
 * are trimmed, and the serial number is stored as decimal text. The firmware version can later be
 * converted to a Double; the conversion logs and throws when the text is not numeric.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.codec.parser.ParserUtility;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * 
 * This class is the response from the Pipeline for the SystemId query
 */

public class PipelineSystemId {
	private byte	commandStatus;
	private long			configTimestamp;
	private String		modelNumber;
	private String		serialNumber;
	private String		hardwareVersionNumber;
	private String		firmwareVersionNumber;
	private short			hoboTalkDeviceType;

	// field sizes in the response message
	private static final int MODEL_NUMBER_NUM_BYTES = 8;
	/**
	 * Field widths in bytes. Changing one shifts every field read after it in the constructor.
	 */
	private static final int HARDWARE_VERSION_NUM_BYTES = 6;
	private static final int FIRMWARE_VERSION_NUM_BYTES = 6;

	private Logger log = Logger.getLogger(PipelineSystemId.class);

	public PipelineSystemId(byte[] payLoadBytes) {
		ByteBuffer buf = ByteBuffer.wrap(payLoadBytes);

		commandStatus = buf.get(); // 1-byte
		configTimestamp = BufferUtil.getUnsignedInt(buf); // unsigned 32 bits
		modelNumber = ParserUtility.getStringFromBuffer(buf, MODEL_NUMBER_NUM_BYTES).trim();
		long unsignedInt = 	BufferUtil.getUnsignedInt(buf);
		// Decimal text of the unsigned value, so 0xFFFFFFFF becomes "4294967295", not "-1".
		serialNumber = Long.toString(unsignedInt); // unsigned 32 bits
		hardwareVersionNumber = ParserUtility.getStringFromBuffer(buf,
			HARDWARE_VERSION_NUM_BYTES).trim();
		firmwareVersionNumber = ParserUtility.getStringFromBuffer(buf,
			FIRMWARE_VERSION_NUM_BYTES).trim();
		// getShort reads two bytes, big-endian and signed, so 0xFFFF becomes -1.
		hoboTalkDeviceType = buf.getShort();
	}

	public long getConfigTimestamp() {
		return configTimestamp;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getHardwareVersionNumber() {
		return hardwareVersionNumber;
	}

	public String getFirmwareVersionNumber() {
		return firmwareVersionNumber;
	}

	public short getHoboTalkDeviceType() {
		return hoboTalkDeviceType;
	}

	public Double getFirmwareVersionAsDouble() {
		Double retVal;

		try {
			// if the string starts with a 'v', drop it before parsing; the field keeps it
			String versionNumber = firmwareVersionNumber;
			// Only a lowercase 'v' in first position is removed: "v1.25" parses to 1.25, while
			// "V1.25" or "1.2.3" fail and end in the RuntimeException below.
			if (versionNumber.indexOf('v') == 0) {
				versionNumber = versionNumber.substring(1,versionNumber.length());
			}

			retVal = Double.parseDouble(versionNumber);
		} catch (Exception e) {
			log.error("Error converting firmware string to a double:" + firmwareVersionNumber,
				e);
			throw new RuntimeException("Error converting firmware string to a double:"
				+ firmwareVersionNumber, e);
		}

		return retVal;
	}

	/**
	 * Simple representation of what's inside this message response
	 */
	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		retVal.append(getClass().getName()).append("{\n");
		retVal.append("  Config timestamp: ").append(getConfigTimestamp()).append("\n");
		retVal.append("  Model Number: ").append(modelNumber).append("\n");
		retVal.append("  Serial Number: ").append(serialNumber).append("\n");
		retVal.append("  HW Version Number: ").append(hardwareVersionNumber).append("\n");
		retVal.append("  FW Version Number: ").append(firmwareVersionNumber).append("\n");
		retVal.append("  HoboTalk Device Type: ").append(hoboTalkDeviceType).append("\n");
		retVal.append("}");

		return retVal.toString();
	}

	public byte getCommandStatus() {
		return commandStatus;
	}
}
