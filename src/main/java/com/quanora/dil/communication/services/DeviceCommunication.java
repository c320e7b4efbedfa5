/*
 * Sends one command at a time to a device over a MINA session and blocks until its response
 * arrives, retrying on timeouts. sendSynchronousCommand drives each attempt: it makes a new latch,
 * writeCommandToDevice stores the command and latch as session attributes and writes, then
 * getResponseFromDevice waits on the latch and reads the RESPONSE_TO_COMMAND attribute. Multi-part
 * responses are then polled by the waitFor methods until they are complete or stay idle for the
 * command timeout. Listeners get a CommandEvent for each send or receive outcome, and the three
 * attributes are removed when the call ends; since each attribute holds one value per session,
 * commands on one session must not overlap.
 */
package com.quanora.dil.communication.services;

import com.quanora.dil.communication.CommandEvent;
import com.quanora.dil.communication.codec.parser.exception.HoboTalkMessageParseException;
import com.quanora.dil.communication.command.CommandTimeoutException;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.OserCommand;
import com.quanora.dil.communication.command.SessionExpiredException;
import com.quanora.dil.communication.payload.GetConfigResponse;
import com.quanora.dil.communication.payload.message.GetLogDataResponse;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.MultiBlockReadResponse;
import com.quanora.dil.exception.CommFailedException;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.WriteFuture;

/**
 * In order to send commands to the device, this class facilitates that communication.
 *
 */
public class DeviceCommunication {
	private static Logger log = Logger
			.getLogger(DeviceCommunication.class);
	/**
	 * Supplies the session, the command timeout in seconds, the latch factory and the listener
	 * list used by every method here.
	 */
	DeviceService deviceService;
	
	public DeviceCommunication(DeviceService deviceService) {
		this.deviceService = deviceService;
	}
	
	/**
	 * Write the given command to the device
	 * @param command
	 * @param waitLatch
	 * @return whether the write completed within the command timeout
	 */
	private boolean writeCommandToDevice(HoboTalkCommand command, CountDownLatch waitLatch) {
		// A closing session aborts with SessionExpiredException rather than counting as a timeout;
		// the retry loop does not catch it, so it ends all attempts, though the finally block
		// still clears the session attributes.
		if(deviceService.getSession().isClosing()) {
			log.info("Cannot send command, deviceService.getSession() has expired." + command.getCommandName());
			throw new SessionExpiredException();
		}	

		log.debug("Sending command " + command.getCommandName() + " to device...");
		// Both attributes are set before the write, replacing any values left by an earlier
		// attempt.
		deviceService.getSession().setAttribute("HOBOTALK_COMMAND", command);
		deviceService.getSession().setAttribute("WAIT_LATCH", waitLatch);
		WriteFuture writeFuture = deviceService.getSession().write(command);
		// Returns false if the write has not completed in time, e.g. a 5 second timeout waits 5000
		// ms; the caller treats false as a send timeout and retries.
		return writeFuture.awaitUninterruptibly(deviceService.getCommandTimeoutSeconds() * 1000);
		
	}

	/**
	 * Wait for the response for a given command
	 * @param waitLatch
	 * @return the response, or null if none was received
	 */
	protected MessagePayload getResponseFromDevice(CountDownLatch waitLatch) {
		//Wait for latch to be decremented
		try {
			// A timed-out wait is only logged; the attribute is still read below, and the result
			// depends only on whether it is set.
			boolean success = waitLatch.await(deviceService.getCommandTimeoutSeconds() * 1000, TimeUnit.MILLISECONDS);
			if (!success) {
				log.info("Timeout occurred waiting for response.");
			}
		} catch (InterruptedException ie) {
			log.info("Thread interrupt while waiting for response to command.");
			// Restores the interrupt flag; the null return makes the caller count this as a
			// response timeout.
			Thread.currentThread().interrupt();
			return null;
		}

		//OK, we received a response
		Object message = deviceService.getSession().getAttribute("RESPONSE_TO_COMMAND");
		// No stored response gives null, which sendSynchronousCommand treats as a receive timeout
		// and retries.
		if (message == null) {
			return null;
		}
		log.debug("Response received...");

		if (message instanceof HoboTalkMessageParseException){
			HoboTalkMessageParseException error = (HoboTalkMessageParseException)message;
			log.error("Error getting response to command: " + error.getMessage(), error);
			// A parse failure stored in place of a response is rethrown; the method declares no
			// checked exception, so it is unchecked, and it is not retried.
			throw error;
		}

		if (message instanceof MultiBlockReadResponse) {
			log.debug("Response is a MutliBlockReadResponse. Waiting for complete response.");
			// Each multi-part type is polled every 2000 ms; the same object is returned afterwards
			// with however many parts arrived, even when the wait ended on the idle limit.
			waitForMultiBlockResponse((MultiBlockReadResponse)message, 2000, this.deviceService.getCommandTimeoutSeconds() * 1000);
			log.debug("MutliBlockReadResponse wait is complete.");
		}

		if (message instanceof GetConfigResponse) {
			log.debug("Response is a GetConfigResponse. Waiting for complete response.");
			waitForGetConfigResponse((GetConfigResponse)message, 2000, this.deviceService.getCommandTimeoutSeconds() * 1000);
			log.debug("GetConfigResponse wait is complete.");
		}

		if (message instanceof GetLogDataResponse) {
			log.debug("Response is a GetLogDataResponse. Waiting for complete response.");
			waitForGetLogDataResponse((GetLogDataResponse)message, 2000, this.deviceService.getCommandTimeoutSeconds() * 1000);
			log.debug("GetLogDataResponse wait is complete.");
		}

		// The attribute must hold a MessagePayload here; the multi-part responses above are
		// returned through this cast too.
		MessagePayload payload = (MessagePayload) message;
		return payload;
	}
	/**
	 * This method will block until the multi-block response has finished receiving all
	 * of the blocks or the command timeout (tracked by this method) is reached.  The given response
	 * may get updated by this method.
	 * @param response
	 */
	protected void waitForMultiBlockResponse(MultiBlockReadResponse response, long sleepTimeBetweenCompletionChecks, long commandTimeout) {
		try {
			long lastResponseTime = System.currentTimeMillis();
			int lastNumBlocksReceived = response.getNumberOfBlocksReceived();
			// commandTimeout is an idle limit, not a total: lastResponseTime resets whenever the
			// block count grows. With 10000 ms and a new block every 2000 ms poll, the loop runs
			// until the status leaves INCOMPLETE; after 10000 ms with no new block it returns with
			// the response still incomplete.
			while((System.currentTimeMillis() - lastResponseTime) < commandTimeout) {

				// Any status other than INCOMPLETE ends the wait, whatever that status means.
				if(!response.getResponseStatus().equals(MultiBlockReadResponse.Status.INCOMPLETE)) {
					log.debug("Finished receiving multi block read response.");

					break;
				}
				log.debug("=======Multi block response not finished, waiting for " + (response.getNumberOfExpectedBlocks() - response.getNumberOfBlocksReceived()) + " more blocks.");
				log.debug("======Wait time left: " + ((this.deviceService.getCommandTimeoutSeconds() * 1000) - (System.currentTimeMillis() - lastResponseTime)));

				// Status is checked before the sleep, so a response completing during the sleep is
				// seen up to one interval later.
				Thread.sleep(sleepTimeBetweenCompletionChecks);
				//Check to see if additional blocks have been received	
				if(response.getNumberOfBlocksReceived() > lastNumBlocksReceived) {
					log.debug("Blocks received since last check: " + (response.getNumberOfBlocksReceived() - lastNumBlocksReceived));
					lastResponseTime = System.currentTimeMillis();
					lastNumBlocksReceived = response.getNumberOfBlocksReceived();
				}	
			}
		}catch(InterruptedException ie) {
			// An interrupt ends the wait early and the caller still returns the partial response.
			log.debug("Thread interrupted while wating for mutlti block response");
			//Keep the interrupt for the caller and return.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns after all of GetConfigResponses are received from device.
	 * @param response
	 */
	protected void waitForGetConfigResponse(GetConfigResponse response, long sleepTimeBetweenCompletionChecks, long commandTimeout) {
		//GetConfig responses dont have an end sequence so we just check to make sure that they
		//stop coming at some point.
		log.info("In waitForGetConfigResponse");
		try {
			long lastResponseTime = System.currentTimeMillis();
			int numberOfLastResponsesReceived = response.getNumberOfResponsesReceived();
			while((System.currentTimeMillis() - lastResponseTime) < commandTimeout) {
				log.info("More Responses Forth Coming: " + response.getMoreResponsesForthComing());
				log.info("More Responses Forth Coming greater than 0? " + (response.getMoreResponsesForthComing() > 0));

				// Completion is read from getMoreResponsesForthComing, zero or less ending the
				// wait; progress is measured by getNumberOfResponsesReceived, which resets the
				// idle clock as in the multi-block wait.
				if(response.getMoreResponsesForthComing() <= 0) {
					log.info("Finished receiving Get Config response.");
					break;
				}
				log.info("=======Get Config response not finished, waiting for more configs.");
				log.info("======Wait time left: " + ((this.deviceService.getCommandTimeoutSeconds() * 1000) - (System.currentTimeMillis() - lastResponseTime)));
				Thread.sleep(sleepTimeBetweenCompletionChecks);
				log.info("Response number: " + response.getCurrentResponseNumber() + " Total responses received: " + response.getNumberOfResponsesReceived() + " last number of responses received: " + numberOfLastResponsesReceived);
				if(response.getNumberOfResponsesReceived() > numberOfLastResponsesReceived) {
					log.info("Configs received since last check: " + (response.getNumberOfResponsesReceived() - numberOfLastResponsesReceived));
					lastResponseTime = System.currentTimeMillis();
					numberOfLastResponsesReceived = response.getNumberOfResponsesReceived();
				}
			}
		}catch(InterruptedException ie) {
			log.info("Thread interrupted while waiting for get config response");
			//Keep the interrupt for the caller and return.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Same idle-limit polling as waitForMultiBlockResponse, applied to the status and block count
	 * of a Get_Log_Data response.
	 */
	protected void waitForGetLogDataResponse(GetLogDataResponse response, long sleepTimeBetweenCompletionChecks, long commandTimeout) {
		try {
			long lastResponseTime = System.currentTimeMillis();
			int lastNumBlocksReceived = response.getNumberOfBlocksReceived();
			while((System.currentTimeMillis() - lastResponseTime) < commandTimeout) {

				if(!response.getResponseStatus().equals(GetLogDataResponse.Status.INCOMPLETE)) {
					log.debug("Finished receiving Get_Log_Data response.");

					break;
				}
				log.debug("=======Get_Log_Data response not finished, waiting for " + (response.getNumberOfExpectedBlocks() - response.getNumberOfBlocksReceived()) + " more blocks.");
				log.debug("======Wait time left: " + ((this.deviceService.getCommandTimeoutSeconds() * 1000) - (System.currentTimeMillis() - lastResponseTime)));

				Thread.sleep(sleepTimeBetweenCompletionChecks);
				//Check to see if additional blocks have been received	
				if(response.getNumberOfBlocksReceived() > lastNumBlocksReceived) {
					log.debug("Blocks received since last check: " + (response.getNumberOfBlocksReceived() - lastNumBlocksReceived));
					lastResponseTime = System.currentTimeMillis();
					lastNumBlocksReceived = response.getNumberOfBlocksReceived();
				}	
			}
		}catch(InterruptedException ie) {
			log.debug("Thread interrupted while waiting for Get_Log_Data response");
			//Keep the interrupt for the caller and return.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Send the command to the device and return the response synchronously.
	 * @param command
	 * @return
	 */
	protected MessagePayload sendSynchronousCommand(HoboTalkCommand command, int maxRetries) throws CommFailedException {
		boolean commandSent = false;
		boolean responseReceived = false;
		MessagePayload response = null;
		// commandSent and responseReceived describe the latest attempt only; retries counts send
		// and receive timeouts against one shared maxRetries budget.
		int retries = 0;
		try {
			// Counters are taken once before the first attempt, so byte counts in events are
			// cumulative across retries: a 12-byte command written twice reports 24 at the second
			// COMMAND_SENT if nothing else was written meanwhile.
			long bytesWrittenBeforeCommand = this.deviceService.getSession().getWrittenBytes();
			long bytesReadBeforeCommand = this.deviceService.getSession().getReadBytes();
			while(!(commandSent && responseReceived)) {
				// maxRetries of zero or less makes no attempt. With 3: send timeout (retries 1),
				// response timeout (retries 2), then success returns; a third failure makes
				// retries 3 and exits here.
				if (retries >= maxRetries) {
					break;
				}
				// A new latch per attempt is needed because a CountDownLatch cannot be reset once
				// it reaches zero.
				CountDownLatch waitLatch = this.deviceService.createCountDownLatch();
				commandSent = writeCommandToDevice(command, waitLatch);
				if(!commandSent) {
					log.debug("Timeout occurred while sending command, retrying...");
					retries++;
					CommandUtil.fireCommandEvent(new CommandEvent(CommandEvent.EventType.COMMAND_SEND_TIMEOUT, command, this.deviceService.getSession().getWrittenBytes() - bytesWrittenBeforeCommand, new Date()), this.deviceService.getCommandEventListenerList());
				}
				else {
					CommandUtil.fireCommandEvent(new CommandEvent(CommandEvent.EventType.COMMAND_SENT, command, this.deviceService.getSession().getWrittenBytes() - bytesWrittenBeforeCommand, new Date()), this.deviceService.getCommandEventListenerList());
					log.debug("Command sent, waiting for response...");
					response = getResponseFromDevice(waitLatch);
					if(response == null) {
						log.debug("Timeout occurred while waiting for response, retrying...");
						retries++;
						CommandUtil.fireCommandEvent(new CommandEvent(CommandEvent.EventType.RESPONSE_RECEIVE_TIMEOUT, command, this.deviceService.getSession().getReadBytes() - bytesReadBeforeCommand, new Date()), this.deviceService.getCommandEventListenerList());
					}
					else {
						responseReceived = true;
						CommandUtil.fireCommandEvent(new CommandEvent(CommandEvent.EventType.RESPONSE_RECEIVED, command, this.deviceService.getSession().getReadBytes() - bytesReadBeforeCommand, new Date()), this.deviceService.getCommandEventListenerList());
					}
				}

			}
			if(commandSent && responseReceived) {
				//OK, we completed the loop without exhausting our retries, let's return the response
				if (command instanceof OserCommand) {
					//Need to unwrap command response - could be multiple responses and OSER Error responses
					OserCommand oserCommand = ((OserCommand)command);
					// OSER replies are checked and unwrapped using the first byte of the OSER
					// command, keeping the source and response ids; a failed check throws
					// RuntimeException, which is not turned into CommFailedException.
					response = CommandUtil.unwrapOserResponse(oserCommand.getOserCommand()[0], response);
				}
				return response;
			} else {
				//Oops, we tried too many times...
				String errMsg = command.getCommandName() + " timed out after " + maxRetries + " attempts.";
				log.error(errMsg);
				throw new CommandTimeoutException(errMsg);
			}
		} catch (CommandTimeoutException e) {
			// Converts the timeout thrown just above, so callers see CommFailedException with
			// reason COMMAND_TIMEOUT.
			throw new CommFailedException("Timeout for command: " + command.getCommandName() + ". " + e.getMessage(), CommFailedException.Reason.COMMAND_TIMEOUT);
		} finally {
			// Runs on success, timeout and any other exception, so the next command on this
			// session does not see this command's stored command, latch or response.
			this.deviceService.getSession().removeAttribute("HOBOTALK_COMMAND");
			this.deviceService.getSession().removeAttribute("WAIT_LATCH");
			this.deviceService.getSession().removeAttribute("RESPONSE_TO_COMMAND");
		}
	}      
	
}
