/*
 * Decoded messages arrive on MINA's I/O threads and are handed over while the session is locked.
 * The type of the command stored under HOBOTALK_COMMAND decides how a MessagePayload is handled. A
 * multi block read or log data command merges it into the response already stored, and a
 * configuration command chains it onto a GetConfigResponse. Anything else replaces the stored
 * response outright. Idle sessions are closed, and exceptions are only logged.
 */
package com.quanora.dil.communication;

import com.quanora.dil.communication.command.GetConfigCommand;
import com.quanora.dil.communication.command.GetLogDataCommand;
import com.quanora.dil.communication.command.MultiBlockReadCommand;
import com.quanora.dil.communication.payload.DataBlock;
import com.quanora.dil.communication.payload.GetConfigResponse;
import com.quanora.dil.communication.payload.LogDataBlock;
import com.quanora.dil.communication.payload.message.GetLogDataResponse;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.MultiBlockReadResponse;
import com.quanora.dil.communication.services.DeviceServiceGPB;
import com.quanora.dil.communication.services.DeviceServiceOSER;
import com.quanora.dil.communication.util.Converter;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Base of the TCP and UDP handlers: puts each decoded message where the thread waiting for it
 * (DeviceCommunication, DeviceProcessorChooser) finds it, under RESPONSE_TO_COMMAND, and counts
 * down that thread's WAIT_LATCH. Replies that come in several messages (multi block reads, log
 * data, configurations) are gathered into one response while their command is pending.
 */
public class DilMessageHandler extends IoHandlerAdapter {

	private static Logger log = Logger.getLogger(DilMessageHandler.class);

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// String messages are only logged; they are neither stored nor counted down, so they never
		// release a waiting thread.
		if (message instanceof String) {
			log.debug("Session " + session.getId() + ": " + message);
			return;
		}
		// Locking on the session serializes this block with any other code that locks the same
		// session, so reading the pending response and storing the merged one cannot interleave.
		synchronized (session) {
			CountDownLatch latch = (CountDownLatch) session.getAttribute(SessionConstants.WAIT_LATCH_KEY);
			// No latch means nothing waits, or the waiter has already removed its latch, as
			// DeviceProcessorChooser does after its wait; the message is dropped, not stored, so
			// it is not left under RESPONSE_TO_COMMAND.
			if (latch == null) {
				log.warn("Session " + session.getId() + ": message received while no one waits for it, discarded: " + message);
				return;
			}
			Object command = session.getAttribute(SessionConstants.HOBOTALK_COMMAND_KEY);
			Object response = message;
			// Only a MessagePayload can be merged; any other decoded object, or a payload while
			// another command is pending, is stored as is, replacing whatever was there.
			if (message instanceof MessagePayload) {
				MessagePayload payload = (MessagePayload) message;
				// A pending object of another type, such as an earlier knock knock, is not merged;
				// a fresh response is started instead.
				Object pending = session.getAttribute(SessionConstants.RESPONSE_TO_COMMAND_KEY);
				if (command instanceof MultiBlockReadCommand) {
					response = addToMultiBlockResponse((MultiBlockReadCommand) command, pending, payload);
				} else if (command instanceof GetLogDataCommand) {
					response = addToLogDataResponse((GetLogDataCommand) command, pending, payload);
				} else if (command instanceof GetConfigCommand) {
					response = addToConfigResponse(pending, payload);
				}
			}
			session.setAttribute(SessionConstants.RESPONSE_TO_COMMAND_KEY, response);
			// With a count-one latch such as DeviceProcessorChooser's, only the first countDown
			// releases the waiter; later calls leave the count at zero.
			latch.countDown();
		}
	}

	private MultiBlockReadResponse addToMultiBlockResponse(MultiBlockReadCommand command, Object pending, MessagePayload payload) {
		// A set end address marks the GPB form of the command; it selects the block size, block
		// response id and address width used below, and a null end address selects the OSER
		// values.
		boolean gpb = command.getEndAddress() != null;
		MultiBlockReadResponse response;
		if (pending instanceof MultiBlockReadResponse) {
			response = (MultiBlockReadResponse) pending;
		} else {
			// The first part of a reply creates the response from the command's start address and
			// block count and takes its source id from that payload; later parts reuse it.
			byte[] start = command.getStartAddress();
			response = new MultiBlockReadResponse(Converter.convertToInteger(start, 0, start.length),
					command.getNumberOfBlocks(), gpb ? DeviceServiceGPB.BLOCK_SIZE : DeviceServiceOSER.BLOCK_SIZE);
			response.setSourceId(payload.getSourceId());
		}
		byte blockResponseId = gpb ? MultiBlockReadCommand.BLOCK_RESPONSE_BYTE_GPB : MultiBlockReadCommand.BLOCK_RESPONSE_BYTE;
		// A payload whose id matches neither the block id nor the expected response changes
		// nothing here, yet it is still stored and still counts the latch down.
		if (payload.getResponseId() == blockResponseId) {
			try {
				response.addDataBlock(new DataBlock(payload, gpb ? 4 : 3)); // a V3 block has a 4-byte address, a V2 block a 3-byte one
			} catch (IllegalArgumentException e) {
				log.warn("Block discarded: " + e.getMessage());
			}
		} else if (payload.getResponseId() == command.getExpectedResponse()) {
			response.setCommandResultResponse(payload);
		}
		return response;
	}

	private GetLogDataResponse addToLogDataResponse(GetLogDataCommand command, Object pending, MessagePayload payload) {
		GetLogDataResponse response;
		if (pending instanceof GetLogDataResponse) {
			response = (GetLogDataResponse) pending;
		} else {
			response = new GetLogDataResponse(command.getNumberOfBlocks());
			response.setSourceId(payload.getSourceId());
		}
		if (payload.getResponseId() == GetLogDataCommand.BLOCK_RESPONSE_BYTE) {
			try {
				response.addDataBlock(new LogDataBlock(payload));
			} catch (IllegalArgumentException e) {
				log.warn("Log data block discarded: " + e.getMessage());
			}
		} else if (payload.getResponseId() == command.getExpectedResponse()) {
			response.setCommandResultResponse(payload);
		}
		return response;
	}

	private GetConfigResponse addToConfigResponse(Object pending, MessagePayload payload) {
		// Each payload becomes its own GetConfigResponse; for the first part that object is also
		// the running response, so it is added to its own list.
		GetConfigResponse received = new GetConfigResponse(payload.getSourceId(), payload.getResponseId(), payload.getPayloadBytes());
		GetConfigResponse response = (pending instanceof GetConfigResponse) ? (GetConfigResponse) pending : received;
		response.addConfigToList(received);
		// The running response takes the part number and the more-to-come flag of the latest part.
		response.setCurrentResponseNumber(received.getCurrentResponseNumber());
		response.setMoreResponsesForthComing(received.getMoreResponsesForthComing());
		return response;
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.info("Session " + session.getId() + " idle for " + Server.getSessionTimeoutSeconds() + " seconds, closing it.");
		// Closing here does not count down any latch, so a thread waiting on this session is not
		// released by it.
		session.closeNow();
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// The session stays open and no waiting thread is released.
		log.error("Session " + session.getId() + ": " + cause.getMessage(), cause);
	}
}
