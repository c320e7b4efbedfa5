/*
 * Parses and writes a tagged list of location records. The layout is the two-byte TAG_NUMBER, a
 * two-byte chunk length, then records of a serial number, a channel byte and a 0x00-terminated
 * text. The byte constructor walks the records until the counted bytes reach the chunk length.
 * getBytes rebuilds the same layout from each Location's own encoding, with bit 15 of the length
 * set.
 */
package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.util.Converter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class Locations {
	public static final String TAG_NAME = "TAG_LP_LOCATION";
	public static final byte[] TAG_NUMBER = new byte[] { (byte)0x81, 0x06 };
	/**
	 * This equals tag (2) + length (2) + one record with an empty text (4 + 1 + 1).
	 */
	public static final int MIN_LENGTH = 10;
	private static final int CHUNK_BYTE_LENGTH = 2;
	
	private List<Location> locationList = new ArrayList<Location>();
	
	/**
	 * The list is stored as given, so later changes the caller makes to it show up here.
	 */
	public Locations(List<Location> locationList) {
		this.locationList = locationList;
	}
	
	public Locations(byte[] bytes) {
		if (bytes == null || bytes.length < MIN_LENGTH) {
			throw new IllegalArgumentException("Cannot create location. " +
					"Min bytes expected: " + MIN_LENGTH + ", " +
					"received:" + (bytes==null?"null":bytes.length));
		} 
		
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		
		//get the tag number first
		byte[] tagNum = new byte[2];
		buffer.get(tagNum);
		if (!Arrays.equals(tagNum, TAG_NUMBER)) {
			throw new IllegalArgumentException("Invalid tag number, expected: 0x" + Hex.encodeHexString(TAG_NUMBER).toUpperCase() + 
				" received: 0x" + Hex.encodeHexString(tagNum).toUpperCase());
		}
		
		byte[] lengthBytes = new byte[CHUNK_BYTE_LENGTH];
		buffer.get(lengthBytes);
		int chunkLength = Converter.convertTwoByteHeaderLengthFieldToInt(lengthBytes);
		// This rejects a declared chunk longer than the bytes left after the four header bytes.
		if (buffer.remaining() < chunkLength) {
			throw new IllegalArgumentException("Cannot create location. " +
					"Tag says lenght should be: " + chunkLength + ", " +
					"bytes remaining:" + buffer.remaining());
		}
		
		int bytesRead = 0;
		// The loop ends only once bytesRead reaches chunkLength. A record whose text has no 0x00
		// before the array ends makes getLocationStringFromBuffer throw BufferUnderflowException.
		while (bytesRead < chunkLength) {
			//if there are still bytes to be read, investigate
			long serialNumber = BufferUtil.getUnsignedInt(buffer); 
			int channelNumber = buffer.get();
			String locationDesc = getLocationStringFromBuffer(buffer);
			
			//serial number (4) + channel number (1) + null terminator (1) + description
			bytesRead += 6 + locationDesc.length();
			
			Location location = new Location();
			location.setChannelNumber(channelNumber);
			location.setSerialNumber(serialNumber);
			location.setLocation(locationDesc);
			
			locationList.add(location);
		}	
	}
	
	/**
	 * Each byte becomes the char with the same 0 to 255 code, which mirrors the ISO-8859-1
	 * encoding in Location.getBytes. The 0x00 is consumed but not kept.
	 */
	private String getLocationStringFromBuffer(ByteBuffer buffer) {
		boolean done = false;
		StringBuilder sb = new StringBuilder();
		
		while (!done) {
			byte b = buffer.get();
			if (b == 0x00) {
				//null char found, we are done
				done = true;
			} else {
				sb.append((char)(b & 0xFF));
			}
		}
		return sb.toString();
	}
	
	public List<Location> getLocationList() {
		return locationList;
	}
	
	public int getNumberOfLocations() {
		return locationList.size();
	}
	
	/**
	 * This is the sum of each record's encoded size, so it equals the chunk length that getBytes
	 * writes.
	 */
	private int getChunkLength() {
		
		int length = 0;
		for (Location l : locationList) {
			length += l.getBytes().length;
		}
		return length;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(TAG_NAME).append(": ");
		sb.append("Tag Number: ").append("0x").append(Hex.encodeHexString(TAG_NUMBER).toUpperCase());
		sb.append(" Chunk length: ").append(getChunkLength()).append("\n");
		for (Location l : locationList) {
			sb.append("   ");
			sb.append("Serial Number: ").append(l.getSerialNumber());
			sb.append(" Channel Number: ").append(l.getChannelNumber());
			sb.append(" Location: ").append(l.getLocation());
		}
			
		return sb.toString();
	}
	
	public byte[] getBytes() {
		int chunkLength = getChunkLength();
		// The size is two tag bytes, two length bytes and the records.
		int bufferSize = TAG_NUMBER.length + 2 + chunkLength;
		//A "1" followed by a 15 bit length value.
		chunkLength |= 0x8000; //so bit 15 is set
		
		byte[] temp = Converter.convertIntToByteArray(chunkLength);
		byte[] chunkLengthBytes = new byte[2];
		// Only the last two bytes of Converter's result are kept as the length field.
		System.arraycopy(temp, temp.length-2, chunkLengthBytes, 0, 2);
		
		ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
		buffer.put(TAG_NUMBER);
		buffer.put(chunkLengthBytes);
		
		for (Location l : locationList) {
			buffer.put(l.getBytes());
		}
		
		return buffer.array();
	}
}
