/*
 * A runtime exception for message parse failures whose equality rests only on the message text, so
 * two instances with equal messages but different causes compare equal.
 */
package com.quanora.dil.communication.codec.parser.exception;

import java.util.Arrays;
import java.util.Objects;

public class HoboTalkMessageParseException extends RuntimeException {
	
	public HoboTalkMessageParseException(String message) {
		super(message);
	}
	public HoboTalkMessageParseException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public boolean equals(Object that) {
	    if (this == that) {
	    	return true;
	    }
	    
		if (that instanceof HoboTalkMessageParseException) {
			HoboTalkMessageParseException thatException = (HoboTalkMessageParseException) that;
	    	return Objects.equals(this.getMessage(), thatException.getMessage());
		}
		
	    return false;
	}

	@Override
	public int hashCode() {
	    int hash = 7;
	    // Gives seven times the hash of the message's bytes, so equal messages give equal hashes.
	    hash = hash * Arrays.hashCode(getMessage().getBytes());
	    return hash;
	}
	
}
