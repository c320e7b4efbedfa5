/*
 * Holds the user notes tag and keeps the text ending in a '\0' whenever it is set from a string,
 * printed or written. Parsing reads the tag byte, a one- or multi-byte length through
 * HeaderValueUtil, and then that many text bytes. Writing emits the tag, a two-byte length with
 * bit 15 set, and the text with its terminator. getNotes returns the text up to the first '\0'.
 */
package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.codec.parser.ParserUtility;

import java.nio.ByteBuffer;

public class UserNotes {
	
	public static final String TAG_NAME = "TAG_LP_USER_NOTES";
	public static final byte TAG_NUMBER = 0x34;
	
	private String notes;
	/**
	 * This becomes true only when ensureNotesHasNullTerminator appends the terminator. The byte
	 * constructor never sets it.
	 */
	private boolean nullTerminatorAdded = false;
	
	public UserNotes(String notes) {
		this.notes = notes;
		// A null notes throws NullPointerException in the terminator check.
		ensureNotesHasNullTerminator();
	}
	
	public UserNotes(byte[] bytes) {
	    // An empty array is rejected as well, with the same message as null.
	    if (bytes == null || bytes.length == 0) {
	      throw new IllegalArgumentException("Cannot create user notes. Byte array is null");
	    }
	
	    ByteBuffer buffer = ByteBuffer.wrap(bytes);
	
	    byte tagNum = buffer.get();
	    if (tagNum != TAG_NUMBER) {
	      throw new IllegalArgumentException("Cannot create user notes. "
	    	+ "Invalid tag number, " + "expected: 0x"
	        + Integer.toHexString(TAG_NUMBER).toUpperCase()
	        + " received: 0x" + Integer.toHexString(tagNum).toUpperCase());
	    } else if (buffer.remaining() < 1) {
	      throw new IllegalArgumentException("Cannot create user notes."
	        + " Not enough bytes passed in.");
	    }
	
	    byte firstChunkLengthByte = buffer.get();
	    int numOfChunkLengthBytes = HeaderValueUtil
	        .getHeaderValueByteLength(firstChunkLengthByte);
	
	    int chunkLength = 0;
	    if (numOfChunkLengthBytes > 1) { //if chunk spans multiple bytes
	      // copy the chunk length bytes
	      byte[] lengthBytes = new byte[numOfChunkLengthBytes];
	      lengthBytes[0] = firstChunkLengthByte;
	      // The first length byte is already read, so only the rest must still be present.
	      if (buffer.remaining() < numOfChunkLengthBytes - 1) {
	        throw new IllegalArgumentException("Cannot create user notes."
	          + " Not enough bytes passed in.");
	      }
	      buffer.get(lengthBytes, 1, numOfChunkLengthBytes - 1);
	      chunkLength = (int) HeaderValueUtil.getHeaderLongValue(lengthBytes);
	    } else {
	      chunkLength = firstChunkLengthByte;
	    }
	    if (buffer.remaining() < chunkLength) {
	      throw new IllegalArgumentException("Cannot create user notes."
	      	+ " Number of bytes in array are less than chunk length. "
	        + "Expected: " + chunkLength 
	        + " actual: " + buffer.remaining());
	    }
	    
	    byte[] notesBytes = new byte[chunkLength];
	    buffer.get(notesBytes);
	    // The parsed text keeps whatever terminator the bytes carry. No '\0' is added here, and
	    // the platform default charset is used.
	    this.notes = new String(notesBytes);
	}
	
	public String getNotes() {
		// The text is cut at the first '\0', so "abc\0" returns "abc", and a text with no '\0'
		// returns whole.
		int end = notes.indexOf(String.valueOf('\0'));
		String result = (end < 0) ? notes : notes.substring(0, end);
		return result;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
		ensureNotesHasNullTerminator();
	}
	
	public String toString() {
		return TAG_NAME + ": Tag Number: 0x" + ParserUtility.getHexFromByte(TAG_NUMBER)
			+ " Chunk length: " + getChunkLength() + " Notes: " + notes;
	}
	
	private int getChunkLength() {
		// Printing can change the stored notes by appending the terminator.
		ensureNotesHasNullTerminator();
		return notes.getBytes().length; 
	}
	
	private void ensureNotesHasNullTerminator() {
		String nullTerminator = String.valueOf('\0');
		if (!this.notes.endsWith(nullTerminator)) {
			this.notes += nullTerminator;
			nullTerminatorAdded = true;
		}
	}
	
	public byte[] getBytes() {
		ensureNotesHasNullTerminator();
		
		byte[] notesBytes = notes.getBytes();
		// The length counts bytes in the default charset, terminator included. For example, "abc"
		// becomes 4 bytes.
		int chunkLength = notesBytes.length;
		//A "1" followed by a 15 bit length value.
		chunkLength |= 0x8000; //so bit 15 is set
		
		// The size is one tag byte, two length bytes and the text, so "abc" encodes to 7 bytes.
		int bufferSize = 3 + notesBytes.length;
		ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
		buffer.put(TAG_NUMBER);
		BufferUtil.putUnsignedShort(buffer, chunkLength);
		buffer.put(notesBytes);
		
		return buffer.array();
	}
	
	public boolean hasNullTerminatorAdded() {
		return nullTerminatorAdded;
	}
	
	/**
	 * This lets callers clear or set the flag by hand. Nothing else here resets it.
	 */
	public void setNullTerminatorAdded(boolean addedNullTerminator) {
		nullTerminatorAdded = addedNullTerminator;
	}
}
