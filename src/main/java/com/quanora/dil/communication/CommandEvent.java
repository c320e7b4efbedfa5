package com.quanora.dil.communication;

import com.quanora.dil.communication.command.HoboTalkCommand;

import java.util.Date;

/**
 * An event in the life of a command sent to a device
 */
public class CommandEvent {

	/**
	 * Each send and each receive has its own timeout counterpart.
	 */
	public enum EventType {
		COMMAND_SENT,
		COMMAND_SEND_TIMEOUT,
		RESPONSE_RECEIVED,
		RESPONSE_RECEIVE_TIMEOUT
	}

	private EventType eventType;
	private HoboTalkCommand command;
	/**
	 * Byte count written or read for the command, stored as given.
	 */
	private long bytes;
	/**
	 * The Date is kept and returned by reference, so a caller that changes it changes the event.
	 */
	private Date date;

	/**
	 * @param eventType what happened
	 * @param command the command it happened to
	 * @param bytes bytes written or read for the command
	 * @param date when it happened
	 */
	public CommandEvent(EventType eventType, HoboTalkCommand command, long bytes, Date date) {
		this.eventType = eventType;
		this.command = command;
		this.bytes = bytes;
		this.date = date;
	}

	public EventType getEventType() {
		return eventType;
	}

	public HoboTalkCommand getCommand() {
		return command;
	}

	public long getBytes() {
		return bytes;
	}

	public Date getDate() {
		return date;
	}
}
