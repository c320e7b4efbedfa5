package com.quanora.dil.communication.services;

import com.quanora.dil.communication.CommandEvent;
import com.quanora.dil.communication.CommandEventListener;
import com.quanora.dil.communication.command.OSERInterpreter;
import com.quanora.dil.communication.payload.message.MessagePayload;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class CommandUtil {
	private static Logger log = Logger.getLogger(CommandUtil.class);
	
	/**
	 * Helper method to fire events to anyone who is listening for them
	 * @param event CommandEvent being fired off
	 */
	public static void fireCommandEvent(CommandEvent event, List<CommandEventListener> commandEventListenerList) {
		// Listeners run in list order on the calling thread. An exception from one stops delivery
		// to the rest.
		for (CommandEventListener listener : commandEventListenerList) {
			listener.onCommandEvent(event);
		}
	}
	
	/**
	 * Removes the given listener from the list of listeners
	 * @param listener
	 */
	public static void removeCommandEventListener(CommandEventListener listener, List<CommandEventListener> commandEventListenerList) {
		// Matches by equals and removes only the first occurrence. An absent listener leaves the
		// list unchanged.
		commandEventListenerList.remove(listener);		
	}
	
	/**
	 * Registers the given listener in the given list of listeners, unless it is already there
	 * @param listener The instance of {@link CommandEventListener} being registered
	 */
	public static void registerCommandEventListener(CommandEventListener listener, List<CommandEventListener> commandEventListenerList) {
		// The contains check and the add are separate steps. Callers sharing the list across
		// threads must guard it themselves to keep it free of duplicates.
		if(!commandEventListenerList.contains(listener)) {
			commandEventListenerList.add(listener);
		}
	}
	
	public static CountDownLatch createCountDownLatch() {
		// A count of one means a single countDown releases the waiting thread.
		return new CountDownLatch(1);
	}
	
	/**
	 * This method is responsible for taking a response from an OSER command and returning a MessagePayload like a HOBO Talk command would respond with.
	 * This is so OSER commands responses can be treated the same and validated just like HOBO Talk commands.
	 * @param response - the response from an OSER command
	 * @return a MessagePayload of a HOBOTalk command, like Get_HW_Status. This allows the responses from OSER commands to be treatened like the rest of the HoboTalk commands. In short,it's a hack.
	 */
	public static MessagePayload unwrapOserResponse(byte commandSent, MessagePayload response) {
		//Need to unwrap command response - could be multiple responses and OSER Error responses
		//TODO: throwing an exception here would not be appropriate from this method
		OSERInterpreter oserInterpreter = new OSERInterpreter();
		oserInterpreter.setDeviceLogWriter(log);

		if(oserInterpreter.verifyResponse(commandSent, response.getPayloadBytes())) {
			// The original source and response ids are kept; only the payload bytes are replaced
			// by the interpreter's result.
			MessagePayload oserPayload = new MessagePayload(response.getSourceId(), response.getResponseId(), oserInterpreter.getResponse());
			return oserPayload;
		}
		else {
			log.error("Error unwrapping OSER command's response");
			// This failure is unchecked, so sendSynchronousCommand lets it propagate instead of
			// turning it into CommFailedException.
			throw new RuntimeException("Error unwrapping OSER command's response");
		}		
	}

	public static String byteToHexString(byte b) {
		// Negative bytes print as unsigned, e.g. (byte) -1 gives "FF".
		return String.format("%02X", b);
	}
	
	/**
	 * Checks run in order: missing response, wrong id, then payload length. Each failure logs and
	 * returns false. A null payload always fails, even with minPayloadLength 0.
	 */
	public static boolean validateResponse(byte expectedResponseId, MessagePayload response, int minPayloadLength) {
		if (response == null) {
			log.error("No response received, expected: " + byteToHexString(expectedResponseId));
			return false;
		}
		if (expectedResponseId != response.getResponseId()) {
			log.error("Unexpected response id received, expected: " + (byteToHexString(expectedResponseId) + " received:" + byteToHexString(response.getResponseId())));
			return false;
		}
		if (response.getPayloadBytes() == null || response.getPayloadBytes().length < minPayloadLength) {
			log.error("Invalid response payload length, expected at least " + minPayloadLength + " bytes but received " + (response.getPayloadBytes() == null ? "0" : response.getPayloadBytes().length));
			return false;
		}
		return true;
	}

}
