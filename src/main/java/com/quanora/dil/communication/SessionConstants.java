package com.quanora.dil.communication;

/**
 * Keys for accessing data stored in IoSessions
 */
public interface SessionConstants {
	
	/**
	 *  Stores the device mote id in IoSession
	 */
	public static final String DEVICE_SESSION_ID_KEY = "DEVICE_SESSION_ID";
	
	/**
	 * Stores the selected device service in IoSession
	 */
	public static final String DEVICE_SERVICE_KEY = "DEVICE_SERVICE";
	
	/**
	 * Stores the device serial number in IoSession
	 */
	public static final String DEVICE_SERIAL_NUMBER = "DEVICE_SERIAL_NUMBER";
	
	/**
	 * Stores the HoboTalk command in IdSession
	 */
	public static final String HOBOTALK_COMMAND_KEY = "HOBOTALK_COMMAND";
	
	/**
	 * Stores the HoboTalk payload received in response to a command in IoSession
	 */
	public static final String RESPONSE_TO_COMMAND_KEY = "RESPONSE_TO_COMMAND";
	
	/**
	 * Stores a java.util.concurrent.CountDownLatch object in IoSession so that an execution thread can
	 * waith for this latch and be released when the latch ends. 
	 */
	public static final String WAIT_LATCH_KEY = "WAIT_LATCH";
			
	/**
	 * Stores the message correlation id. Used to paire a command message with a corresponding reply
	 */
	public static final String CORRELATION_ID_KEY = "CORRELATION_ID";
	
	/**
	 * Stores the protocol for this session. Values are TCP or UDP. Cast to Protocol object
	 */
	public static final String PROTOCOL_KEY = "PROTOCOL";
	
	/**
	 * Stores the keep alive timer used to send keep alive heart beat on UDP sessions
	 */
	public static final String KEEP_ALIVE_TIMER_KEY = "KEEP_ALIVE_TIMER";
	
	
	/**
	 * Whether this is a next Gen device session
	 */
	public static final String GPB_DATA_SESSION="GPB_DATA_SESSION";
}
