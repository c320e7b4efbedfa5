/*
 * Pairs a fixed-length tag definition with a byte value no longer than that definition allows. The
 * constructor and setValue apply the same length rule. getName and getLength come from the
 * definition, and subclasses read the value as an int or as text.
 */
package com.quanora.dil.communication.payload.header;

import org.apache.commons.codec.binary.Hex;

public class SimpleTag {
	protected byte[] value;
	protected SimpleTagDefinition tagDefinition;
	
	public SimpleTag(SimpleTagDefinition tagDefinition, byte[] value) {
		//value must not exceed the length of the definition passed
		this.tagDefinition = tagDefinition;
		// Shorter values pass and only longer ones are rejected. The array is kept as given, not
		// copied.
		if (value == null || value.length > tagDefinition.getLength()) {
			throw new IllegalArgumentException("Invalid value length. Expected: " + 
					tagDefinition.getLength() + "bytes");
		}
		this.value = value;
	}
	
	public String getName() {
		// SimpleTagDefinition does not override toString, so this is the constant's name, for
		// example "TAG_LP_WRAP_ENABLE".
		return tagDefinition.toString();
	}
	
	public int getLength() {
		return tagDefinition.getLength();
	}
	
	public byte[] getValue() {
		return value;
	}
	
	public String getValueAsHexString() {
		return "0x" + Hex.encodeHexString(value).toUpperCase();
	}
	
	protected void setValue(byte[] value) {
		if (value == null || value.length > tagDefinition.getLength()) {
			throw new IllegalArgumentException("Invalid value length. Expected: " + 
					tagDefinition.getLength() + "bytes");
		}
		this.value = value;
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
			.append(getName())
			.append(": ")
			.append(" length: ").append(getLength())
			.append(" value: ").append(getValueAsHexString())
			.toString();
	}
	
}
