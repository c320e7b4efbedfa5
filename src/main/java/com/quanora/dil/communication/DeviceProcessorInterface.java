package com.quanora.dil.communication;

import com.quanora.dil.communication.payload.message.MessagePayload;

import org.apache.mina.core.session.IoSession;

/**
 * Works with one device on its session, starting from the knock knock it called in with
 */
public interface DeviceProcessorInterface extends Runnable {

	/**
	 * DeviceProcessorChooser calls both setters before run().
	 */
	void setIoSession(IoSession session);

	void setMessagePayload(MessagePayload messagePayload);
}
