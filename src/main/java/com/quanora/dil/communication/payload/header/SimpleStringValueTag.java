/*
 * Treats a SimpleTag's value as text, encoded and decoded with the platform default charset.
 * Writes are limited to the definition's length.
 */
package com.quanora.dil.communication.payload.header;

public class SimpleStringValueTag extends SimpleTag {
	public SimpleStringValueTag(SimpleTagDefinition tagDefinition, byte[] value) {
		super(tagDefinition, value);
	}
	
	public String getStringValue() {
		// The value is decoded with the platform default charset, and any padding bytes become
		// part of the string.
		return new String(value);
	}
	
	protected void setStringValue(String stringValue) {
		if (stringValue == null) {
			// A null becomes an empty string, which stores a zero-length value.
			stringValue = "";
		}
		
		// This checks chars, not bytes. A text whose default-charset encoding is longer still
		// fails in setValue.
		if (stringValue.length() > tagDefinition.getLength()) {
			throw new IllegalArgumentException("String value exceeds max allowed of " + tagDefinition.getLength());
		}
		
		super.setValue(stringValue.getBytes());
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
			.append(getName())
			.append(": ")
			.append(" length: ").append(getLength())
			.append(" value: ").append(getStringValue())
			.toString();
	}
}
