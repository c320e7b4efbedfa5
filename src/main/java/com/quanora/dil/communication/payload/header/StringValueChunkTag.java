/*
 * Exposes a ChunkTag's value as text decoded with the platform default charset. The text appears
 * in toString next to the tag number and chunk length.
 */
package com.quanora.dil.communication.payload.header;

public class StringValueChunkTag extends ChunkTag {
	public StringValueChunkTag(ChunkTagDefinition tagDefinition, byte[] bytes) {
		super(tagDefinition, bytes);
	}
	
	public String getStringValue() {
		// value is the inherited byte array, decoded with the platform default charset.
		return new String(value);
	}
	
	@Override
	public String toString() {
	    return new StringBuilder()
	    	.append(tagDefinition).append(": ")
	    	.append("Tag Number: ").append(getTagNumberAsHexString())
	    	.append(" Chunk Length: ").append(getChunkLengthAsInt())
	    	.append(" Value: ").append(getStringValue())
	    	.toString();
	  }
}
