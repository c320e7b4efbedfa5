package com.quanora.dil.communication;

import com.quanora.dil.communication.command.CloseSessionCommand;
import com.quanora.dil.communication.payload.CloseSessionResponse;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.dil.communication.services.DeviceServiceGPB;
import com.quanora.dil.communication.services.DeviceServiceOSER;

import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Starts the Server on TCP and UDP. A device that calls in gets a processor for its command set
 * that runs a call-in: it opens the session, reads one value (the clock on V2, the data file
 * pointer on V3), logs it and closes the session. On UDP a V3 device's knock knock is its session
 * open response, so only a TCP session is opened with a command.
 * <p>
 * Settings (system properties): dil.tcpPort (54325), dil.udpPort (54326),
 * dil.sessionTimeoutSeconds (60), dil.keepAliveSeconds (20), dil.commandTimeoutSeconds (30).
 */
public class ServerMain {

	private static Logger log = Logger.getLogger(ServerMain.class);

	public static void main(String[] args) throws Exception {
		// Reads a system property, not an environment variable. A missing or non-numeric value
		// gives the default.
		int commandTimeoutSeconds = Integer.getInteger("dil.commandTimeoutSeconds", 30);
		// Each session gets a new processor that captures the command timeout read above.
		DeviceProcessorFactoryInterface factory = version -> new CallInProcessor(version, commandTimeoutSeconds);
		// This constructor takes the UDP port before the TCP port.
		Server server = new Server(
				Integer.getInteger("dil.udpPort", 54326),
				Integer.getInteger("dil.tcpPort", 54325),
				new UDPMessageHandler(factory, Integer.getInteger("dil.keepAliveSeconds", 20)),
				new TCPMessageHandler(factory),
				Integer.getInteger("dil.sessionTimeoutSeconds", 60));
		server.startTcpListener();
		server.startUdpListener();
	}

	/**
	 * Runs one call-in on a device's session
	 */
	static class CallInProcessor implements DeviceProcessorInterface {

		private final DeviceProcessorFactoryInterface.CommandSetVersion version;
		private final int commandTimeoutSeconds;
		private IoSession session;
		private MessagePayload knockKnock;

		CallInProcessor(DeviceProcessorFactoryInterface.CommandSetVersion version, int commandTimeoutSeconds) {
			this.version = version;
			this.commandTimeoutSeconds = commandTimeoutSeconds;
		}

		public void setIoSession(IoSession session) {
			this.session = session;
		}

		public void setMessagePayload(MessagePayload messagePayload) {
			this.knockKnock = messagePayload;
		}

		public void run() {
			// Used only in log lines, so a missing serial number logs as null.
			String serialNumber = (String) session.getAttribute(SessionConstants.DEVICE_SERIAL_NUMBER);
			Date sessionStart = new Date();
			try {
				if (version == DeviceProcessorFactoryInterface.CommandSetVersion.V3) {
					DeviceServiceGPB service = new DeviceServiceGPB(session, true, commandTimeoutSeconds);
					// On UDP the knock knock is cast here. One that is not an SORPayload throws
					// ClassCastException, which is logged as a failed call-in.
					SORPayload open = Protocol.TCP.equals(session.getAttribute(SessionConstants.PROTOCOL_KEY))
							? service.openSystemwithGPB() : (SORPayload) knockKnock;
					int dataFilePointer = service.getDFPFromDevice();
					log.info("Call-in V3 " + session.getAttribute(SessionConstants.PROTOCOL_KEY) + " SN " + serialNumber
							+ ": device time " + open.getConfigTimestamp() + ", data file pointer " + dataFilePointer);
					// The pointer read above is passed back in the close command. The V2 close
					// passes 0 in the same place.
					service.closeSession(new CloseSessionCommand(sessionStart, new Date(), new Date(), 3600, false,
							dataFilePointer, CloseSessionCommand.TimeAdjustMethod.NONE, true, true));
					log.info("Call-in V3 SN " + serialNumber + ": session closed");
				} else {
					DeviceServiceOSER service = new DeviceServiceOSER(session, false, commandTimeoutSeconds);
					service.openSystem();
					long clock = service.getClock();
					log.info("Call-in V2 " + session.getAttribute(SessionConstants.PROTOCOL_KEY) + " SN " + serialNumber
							+ ": clock " + clock + " seconds since 2000");
					CloseSessionResponse close = service.closeSession(new CloseSessionCommand(sessionStart, new Date(), new Date(), 3600, false,
							0, CloseSessionCommand.TimeAdjustMethod.NONE, true));
					log.info("Call-in V2 SN " + serialNumber + ": session closed at " + close.getSessionCloseDate());
				}
			} catch (Exception e) {
				log.error("Call-in SN " + serialNumber + " failed: " + e.getMessage(), e);
			}
		}
	}
}
