/*
 * Unchecked, so parse failures propagate without throws clauses; carries a message and optional
 * cause.
 */
package com.quanora.dil.communication.codec.parser.exception;

public class PayloadParseException extends RuntimeException {

	public PayloadParseException(String message) {
		super(message);
	}

	public PayloadParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
