/*
 * Holds one location record (a serial number, a channel number and a text) and turns it into
 * bytes. The bytes are laid out as the serial number, one channel byte, the text at one byte per
 * character, and a closing 0x00. Locations builds these records when it parses bytes and joins
 * their getBytes output when it writes.
 */
package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Location {

	private long serialNumber;
	private int channelNumber;
	private String location;
	
	private static final int SERIAL_NUM_BYTE_LEN = 4;
	private static final int CHANNEL_NUM_BYTE_LEN = 1;

	public Location() {
	}
	
	/**
	 * The int serial number widens to the long field, so this constructor cannot set values above
	 * Integer.MAX_VALUE.
	 */
	public Location(int serialNumber, int channelNumber, String sensorNotes) {
		this.serialNumber = serialNumber;
		this.channelNumber = channelNumber;
		this.location = sensorNotes;
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getChannelNumber() {
		return channelNumber;
	}

	public void setChannelNumber(int channelNumber) {
		this.channelNumber = channelNumber;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public byte[] getBytes() {
		//serial number bytes, plus the channel number byte
		//plus one because of the null terminator char 0x00
		byte nullTerminator = 0x00;
		// location must be non-null here. Its char count equals its encoded byte count because
		// ISO-8859-1 gives one byte per char. For example, "Dock" needs 4 + 1 + 4 + 1 = 10 bytes.
		int length = SERIAL_NUM_BYTE_LEN + CHANNEL_NUM_BYTE_LEN + location.length() + 1;
		ByteBuffer buffer = ByteBuffer.allocate(length);
		// The serial number goes into the SERIAL_NUM_BYTE_LEN bytes counted in length.
		BufferUtil.putUnsignedInt(buffer, serialNumber);
		BufferUtil.putUnsignedByte(buffer, channelNumber);
		// one byte a character, as Locations reads it back
		buffer.put(location.getBytes(StandardCharsets.ISO_8859_1));
		buffer.put(nullTerminator);
		
		return buffer.array();
	}
}
