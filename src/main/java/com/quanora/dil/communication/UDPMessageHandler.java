/*
 * Handles UDP device sessions. On open it applies the shared idle timeout, marks the session as
 * UDP and attaches a keep-alive timer. A knock-knock response starts a device processor, picked by
 * command-set version, on its own thread. Other messages go to the base handler, and closing a
 * session cancels its timer first.
 */
package com.quanora.dil.communication;

import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.SessionOpenResponse;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class UDPMessageHandler extends DilMessageHandler{
	
	private static Logger log = Logger.getLogger(UDPMessageHandler.class);
	private DeviceProcessorFactoryInterface deviceProcessorFactory;
	@SuppressWarnings("unused")
	private int commandTimeoutSeconds;
	private int keepAliveIntervalSeconds;
	

	public UDPMessageHandler(DeviceProcessorFactoryInterface processorFactory, int keepAliveInterval) {
		deviceProcessorFactory = processorFactory;
		keepAliveIntervalSeconds = keepAliveInterval;
	}
	
	public void sessionOpened(IoSession session) throws Exception {
		log.debug("New UDP session opened.");
		
		session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, Server.getSessionTimeoutSeconds());
		log.debug("Session idle timout is set to " + Server.getSessionTimeoutSeconds() + " seconds.");
		
		session.setAttribute(SessionConstants.PROTOCOL_KEY,Protocol.UDP);
		
		log.debug("Adding keep alive timer to session.");
		// The timer is kept on the session so sessionClosed can find and cancel it; it is given
		// both the keep-alive interval and the session timeout.
		session.setAttribute(SessionConstants.KEEP_ALIVE_TIMER_KEY,new KeepAliveTimer(session,keepAliveIntervalSeconds, Server.getSessionTimeoutSeconds()));
	}
	
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		if(message instanceof SessionOpenResponse)
		{
			log.info("Knock Knock received, starting processor for UDP session. Device serial number = " + this.getDeviceSN(message));
			DeviceProcessorInterface deviceProcessor = null;
				
			/**
			 * Create a device processor based on the protocol version the device appears to be working with.
			 */
			
			Boolean isNextGenKK = ((MessagePayload)message).getResponseId() == 'L';
			// Response id 'L' selects the V3 command set and anything else selects V2. For
			// example, a knock-knock with id 'L' gets a V3 processor and GPB_DATA_SESSION true.
			if(isNextGenKK){
				deviceProcessor = deviceProcessorFactory.createDeviceProcessor(DeviceProcessorFactoryInterface.CommandSetVersion.V3);
			}
			else{
				deviceProcessor = deviceProcessorFactory.createDeviceProcessor(DeviceProcessorFactoryInterface.CommandSetVersion.V2);
			}
			
			// The processor gets its session and the knock-knock payload before its thread starts,
			// so its run sees both.
			deviceProcessor.setIoSession(session);
			deviceProcessor.setMessagePayload((MessagePayload)message);
			session.setAttribute(SessionConstants.GPB_DATA_SESSION,isNextGenKK);
			session.setAttribute(SessionConstants.DEVICE_SERIAL_NUMBER, getDeviceSN(message));
			
			// Unlike the TCP handler, the knock-knock is handled here and is not passed to the
			// base handler.
			new Thread(deviceProcessor).start();
			
		}
		else{
			super.messageReceived(session, message);
		}
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		
		log.debug("Stopping session keep alive timer.");
		// This assumes sessionOpened stored the timer for this session; it is cancelled before the
		// base close logic runs.
		final KeepAliveTimer timer = (KeepAliveTimer)session.getAttribute(SessionConstants.KEEP_ALIVE_TIMER_KEY);
		timer.cancel();
		super.sessionClosed(session);
	}
	
	private String getDeviceSN(Object message){
		if(message instanceof SessionOpenResponse){
			return ((SessionOpenResponse)message).getSerialNumber();
		}
		return "";
	}

}
