/*
 * Splits a run of concatenated sensor chunks into Sensor objects and can write them back as one
 * array. Each pass hands Sensor every remaining byte, and Sensor reads only its own chunk. The
 * read position then moves forward by that sensor's re-encoded size. Parsing stops at the end of
 * the array or at the first byte that is not Sensor.TAG_NUMBER.
 */
package com.quanora.dil.communication.payload.header;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SensorCollection {
	private List<Sensor> sensors;
	
	public SensorCollection(byte[] bytes) {
		this.sensors = new ArrayList<Sensor>();
		
		if (bytes == null) {
			throw new IllegalArgumentException("Cannot create sensors. Byte array is null");
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		// This peeks at the first byte, then rewinds so that the first Sensor starts at the tag.
		// An empty array throws BufferUnderflowException here.
		byte nextByte = buffer.get();
		buffer.rewind();

		//make sure the first tag read is a sensor tag
		if (nextByte != Sensor.TAG_NUMBER) {
			throw new IllegalArgumentException("Cannot create sensors. " + 
					"Invalid tag number, " + "expected: 0x" + 
					Integer.toHexString(Sensor.TAG_NUMBER).toUpperCase() + 
					" received: 0x" + 
					Integer.toHexString(nextByte).toUpperCase());
		} 
		
		int lastPosition = 0;
		
		while (buffer.remaining() > 0 && nextByte == Sensor.TAG_NUMBER) {
			byte[] sensorBytes = new byte[buffer.remaining()];
			buffer.get(sensorBytes);
			Sensor s = new Sensor(sensorBytes);
			sensors.add(s);
			
			// The offset assumes that re-encoding a Sensor yields exactly the bytes it consumed.
			// For example, sensors with 5-byte and 3-byte chunks and one-byte lengths end at
			// offsets 7 and 12.
			lastPosition += s.getBytes().length;
			//only read next byte if there are more bytes
			buffer.position(lastPosition); //advance position in original buffer
			if (buffer.remaining() > 0) {
				nextByte = buffer.get();
				// Resetting after the peek leaves the next tag in place for the next Sensor.
				buffer.position(lastPosition);
			}
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder("Sensors (count = ")
			.append(sensors.size())
			.append(") {\n");
		
		for (Sensor s : sensors) {
			sb.append(s.toString()).append("\n");
		}
		sb.append("}");
		return sb.toString();
	}
	
	public byte[] getBytes() {
		int length = 0;
		for (Sensor s : sensors) {
			length += s.getBytes().length;
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(length);
		for (Sensor s : sensors) {
			buffer.put(s.getBytes());
		}
		
		return buffer.array();
	}

	public List<Sensor> getSensors() {
		return sensors;
	}
}
