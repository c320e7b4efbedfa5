package com.quanora.exception;

/**
 * Stand-in for the maker's shared base exception (com.quanora.exception.OException), which no
 * registry serves: a checked exception whose message can be set and appended to.
 */
public class OException extends Exception {

	private String message;

	public OException() {
		super();
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void appendMessage(String details) {
		message = (message == null) ? details : message + " " + details;
	}
}
