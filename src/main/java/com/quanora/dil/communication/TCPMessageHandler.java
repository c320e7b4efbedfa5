/*
 * Handles TCP device sessions. On open it applies the server's shared idle timeout, marks the
 * session as TCP and hands it to a device processor chooser on a new thread. A knock-knock
 * response gets its serial number and next-gen flag stored on the session before the base handler
 * sees it.
 */
package com.quanora.dil.communication;

import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.SessionOpenResponse;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class TCPMessageHandler extends DilMessageHandler {
	
	private DeviceProcessorFactoryInterface deviceProcessorFactory;
	private static Logger log = Logger.getLogger(TCPMessageHandler.class);

	public TCPMessageHandler(DeviceProcessorFactoryInterface deviceProcessorFactory) {
		this.deviceProcessorFactory = deviceProcessorFactory;
	}

	public void sessionOpened(IoSession session) throws Exception {		
		log.debug("New tcp session opened.");
		
		// The timeout is a static value set by the Server constructor, so a Server must be built
		// first; until then this reads the int default of 0.
		session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, Server.getSessionTimeoutSeconds());
		log.debug("Session idle timout is set to " + Server.getSessionTimeoutSeconds() + " seconds.");
		
		session.setAttribute(SessionConstants.PROTOCOL_KEY,Protocol.TCP);
		
		DeviceProcessorChooser chooser = new DeviceProcessorChooser(session,this.deviceProcessorFactory);
		// The chooser runs on its own thread, so sessionOpened returns without waiting for it.
		new Thread(chooser).start();
	}
	
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
	    if(message instanceof SessionOpenResponse) {
	    	log.info("Knock Knock received, starting processor for TCP session. Device serial number = " + this.getDeviceSN(message));
	    	
	    	/**
	    	 * Check whether the Knock Knock we got is GPB flavored.
	    	 */
	    	
	    	Boolean isNextGenKK = ((MessagePayload)message).getResponseId() == 'L';
	    	// A response id of 'L' marks a next-gen (GPB) session; both attributes are set before
	    	// delegating, so they are already on the session when the base handler runs.
	    	session.setAttribute(SessionConstants.GPB_DATA_SESSION,isNextGenKK);
	    	session.setAttribute(SessionConstants.DEVICE_SERIAL_NUMBER, getDeviceSN(message));
	    	super.messageReceived(session, message);
	    }
	    else {
	    	super.messageReceived(session, message);
	    }
	}
	
	private String getDeviceSN(Object message) {
		if(message instanceof SessionOpenResponse) {
			return ((SessionOpenResponse)message).getSerialNumber();
    	}
    	// Both callers pass a SessionOpenResponse, so this empty fallback is not reached.
    	return "";
	}
	
}
