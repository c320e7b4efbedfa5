package com.quanora.dil.communication;

import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.SessionOpenResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Waits for the knock knock of a new TCP session, then starts the V3 processor for a next gen
 * (GPB) knock knock and the V2 processor otherwise.
 */
public class DeviceProcessorChooser implements Runnable {

	private static Logger log = Logger.getLogger(DeviceProcessorChooser.class);
	private IoSession session;
	private DeviceProcessorFactoryInterface deviceProcessorFactory;
	/**
	 * One count is enough, since only the knock knock is awaited. DilMessageHandler counts down
	 * whatever latch is set under WAIT_LATCH_KEY.
	 */
	private CountDownLatch knockKnockLatch = new CountDownLatch(1);

	public DeviceProcessorChooser(IoSession session, DeviceProcessorFactoryInterface deviceProcessorFactory) {
		this.session = session;
		this.deviceProcessorFactory = deviceProcessorFactory;
		// set before the chooser's thread starts, so that a knock knock that comes at once is not missed
		session.setAttribute(SessionConstants.WAIT_LATCH_KEY, knockKnockLatch);
	}

	public void run() {
		Object message = null;
		try {
			// The await result is ignored. A timeout shows only as the missing SessionOpenResponse
			// checked below.
			knockKnockLatch.await(Server.getSessionTimeoutSeconds(), TimeUnit.SECONDS);
			message = session.getAttribute(SessionConstants.RESPONSE_TO_COMMAND_KEY);
		} catch (InterruptedException e) {
			log.info("Interrupted while waiting for the knock knock.");
		} finally {
			// Removed in finally so that later messages are not stored for this wait. The handler
			// drops messages while no latch is set.
			session.removeAttribute(SessionConstants.WAIT_LATCH_KEY);
			session.removeAttribute(SessionConstants.RESPONSE_TO_COMMAND_KEY);
		}
		if (!(message instanceof SessionOpenResponse)) {
			log.warn("No knock knock on TCP session " + session.getId() + ", closing it.");
			session.closeNow();
			return;
		}
		// A missing attribute counts as false, so V2 is chosen.
		Boolean isNextGenKK = (Boolean) session.getAttribute(SessionConstants.GPB_DATA_SESSION);
		DeviceProcessorInterface deviceProcessor = deviceProcessorFactory.createDeviceProcessor(
				Boolean.TRUE.equals(isNextGenKK) ? DeviceProcessorFactoryInterface.CommandSetVersion.V3
						: DeviceProcessorFactoryInterface.CommandSetVersion.V2);
		deviceProcessor.setIoSession(session);
		deviceProcessor.setMessagePayload((MessagePayload) message);
		// Runs on this thread, so run() returns only when the processor's work ends.
		deviceProcessor.run();
	}
}
