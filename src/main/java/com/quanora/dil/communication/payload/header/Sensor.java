package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

/**
 * A sensor chunk: tag 0x27, a length byte (or 0x80 followed by the real length byte), then the
 * body kept as raw bytes.
 */
public class Sensor {
	public static final String TAG_NAME = "TAG_SENSOR";
	public static final byte TAG_NUMBER = 0x27;
	
	private long serialNumber;
	private byte[] sensorBytes;
	private boolean isMultiByteLen = false;
	
	/**
	 * Only the first sensor in the array is read. Bytes after its chunk are left for the caller.
	 */
	public Sensor(byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException("Cannot create sensor. " + 
				"Byte array is null");
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		
		byte tagNum = buffer.get();
		if (tagNum != TAG_NUMBER) {
			throw new IllegalArgumentException("Cannot create sensor. " + 
				"Invalid tag number, " + "expected: 0x" + 
				Integer.toHexString(TAG_NUMBER).toUpperCase() + 
				" received: 0x" + 
				Integer.toHexString(tagNum).toUpperCase());
		} else if (buffer.remaining() < 1) {
			throw new IllegalArgumentException("Cannot create sensor." + 
				" Not enough bytes passed in.");
		}
		
		int chunkLength =  BufferUtil.getUnsignedByte(buffer);
		// isMultiByteLen is kept so that getBytes writes the same length form that was read. The
		// length can then reach 255.
		if (chunkLength == 128) { //If the "length" value of 0x80 is found...
			//the next byte is the actual length, to cover for larger length values
			chunkLength =  BufferUtil.getUnsignedByte(buffer);
			isMultiByteLen = true;
		}
		
		if (buffer.remaining() < chunkLength) {
			throw new IllegalArgumentException("Cannot create sensor. Number of bytes in array are less than chunk length. " +
					"Expected: " + chunkLength + " actual: " + buffer.remaining());
		}
		
		//the next byte must be some tag number
		//either a 0x50 configuration tag followed by the serial number tag,
		//or the serial number tag first
		buffer.mark();
		// The mark sits at the start of the body, so the whole body can be copied after peeking
		// for the serial number.
		int nextByte = BufferUtil.getUnsignedByte(buffer);
		if (nextByte == 0x50) { //sensor configuration bytes
			//skip over configuration bytes
			int configDataLength = BufferUtil.getUnsignedByte(buffer);
			if (configDataLength == 0x80) {
				//the next byte is the actual length, to cover for larger length values
				configDataLength =  BufferUtil.getUnsignedByte(buffer);
			}
			
			buffer.position(buffer.position() + configDataLength);	
			nextByte = BufferUtil.getUnsignedByte(buffer);
		} 
		
		// Serial tag 0x01 is followed by a size byte, which is skipped, and then a 4-byte unsigned
		// serial.
		if (nextByte == 0x01) {
			 //serial number tag
			//now read the serial number
			buffer.get(); //skip the size byte
			serialNumber =  BufferUtil.getUnsignedInt(buffer);
		} else {
			// -1 stands for no serial tag where one was expected.
			serialNumber = -1;
		}
		
		// Back at the mark, the stored body includes the configuration and serial tags, not just
		// the data after them.
		buffer.reset();
		//This chunk now contains the sensor configuration data. 
		//The length of the sensor configuration data is of variable length depending on 
		//how many sensor properties are defined.
		sensorBytes = new byte[chunkLength];
		buffer.get(sensorBytes);
		
		buffer.rewind();
	}
	
	public String toString() {
		return new StringBuilder(TAG_NAME).append(": Tag Number: ").append("0x")
				.append(Integer.toHexString(TAG_NUMBER).toUpperCase()).append(" Chunk length: ")
				.append(sensorBytes.length).append(" Serial number: ").append(serialNumber).toString();
	}
	
	public byte[] getBytes() {
		//tag number byte + length byte (+ 0x80 marker byte for multi byte length) + payload bytes
		int tagAndLenghSize = 2;
		if (isMultiByteLen) {
			tagAndLenghSize++;
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(sensorBytes.length + tagAndLenghSize);
		buffer.put(TAG_NUMBER);
		if (isMultiByteLen) {
			buffer.put((byte)0x80);
		}
		// For example, a 200-byte body read as 0x80 0xC8 is written back as 0x27 0x80 0xC8
		// followed by the 200 bytes.
		buffer.put((byte)sensorBytes.length);
		buffer.put(sensorBytes);
		return buffer.array();
	}
	
}
