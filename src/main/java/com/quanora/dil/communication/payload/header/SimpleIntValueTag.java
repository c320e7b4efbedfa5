/*
 * Reads and writes a SimpleTag's value as an int. getMaxValue caps writes at the largest value the
 * definition's byte length can hold, and setIntValue keeps only the lowest bytes of a four-byte
 * encoding.
 */
package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.codec.parser.ParserUtility;

import java.nio.ByteBuffer;

public class SimpleIntValueTag extends SimpleTag {
	public SimpleIntValueTag(SimpleTagDefinition tagDefinition, byte[] value) {
		super(tagDefinition, value);
	}
	
	public int getIntValue() {
		return ParserUtility.bytesToInt(value);
	}
	
	/**
	 * For a length of 4 the result is Integer.MAX_VALUE. Shorter lengths take the value
	 * ParserUtility.bytesToInt gives for that many 0xFF bytes.
	 */
	public int getMaxValue() {
		
		//if the size is 4 (max size for an int) just return max int
		if (tagDefinition.getLength() == 4) {
			return Integer.MAX_VALUE;
		}
		
		byte[] b = new byte[tagDefinition.getLength()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte)0xFF;
		}
		
		return ParserUtility.bytesToInt(b);
	}
	
	protected void setIntValue(int newIntValue) {
		int maxValue = getMaxValue();
		if (newIntValue > maxValue) {
			throw new IllegalArgumentException("Cannot set tag int value. " + 
					"Max value is " + maxValue + ", received: " + newIntValue);
		}
		
		ByteBuffer b = ByteBuffer.allocate(4);
		BufferUtil.putUnsignedInt(b, newIntValue);
		// ByteBuffer defaults to big-endian, so skipping the first 4 minus length bytes leaves the
		// low-order bytes. For a length of 2, position 2 keeps bytes 2 and 3.
		b.position(4 - tagDefinition.getLength());
		
		byte[] byteValue = new byte[tagDefinition.getLength()];
		b.get(byteValue);
		super.setValue(byteValue);
	}
	
	public String toString() {
		return new StringBuilder()
			.append(getName())
			.append(": ")
			.append(" length: ").append(getLength())
			.append(" value: ").append(getIntValue())
			.toString();
	}
}
