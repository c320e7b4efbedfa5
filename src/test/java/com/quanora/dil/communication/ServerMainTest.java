/*
 * Starts the server through ServerMain.main on two free ports and captures log4j messages from the
 * ServerMain logger. For each of the four call-in variants it checks that a message is logged when
 * the call-in arrives and another when its session closes. The shared message list is cleared
 * after each variant, so each check sees only its own call-in.
 */
package com.quanora.dil.communication;

import static org.junit.Assert.assertTrue;

import com.quanora.stub.device.StandInDevice;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** ServerMain starts the server; a device calling in gets a call-in, logged. */
public class ServerMainTest {

	/**
	 * Matching uses startsWith, so the message may carry more text after the given start; five
	 * seconds are allowed for it to appear.
	 */
	private static void logged(List<String> messages, String start) throws InterruptedException {
		ListenAndDispatchTest.waitFor(() -> messages.stream().anyMatch(m -> m.startsWith(start)), 5);
	}

	@Test
	public void callInsOverTcpAndUdpAsV2AndV3AreLogged() throws Exception {
		// A copy-on-write list is used because the appender adds from whatever thread logs while
		// the test thread streams over the list.
		List<String> messages = new CopyOnWriteArrayList<String>();
		Logger.getLogger(ServerMain.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		int tcpPort;
		int udpPort;
		// Binding port 0 lets the operating system pick free ports; both sockets close at the end
		// of the try, before main binds the ports.
		try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
			tcpPort = tcp.getLocalPort();
			udpPort = udp.getLocalPort();
		}
		// The ports reach the server through these system properties, set before main runs.
		System.setProperty("dil.tcpPort", Integer.toString(tcpPort));
		System.setProperty("dil.udpPort", Integer.toString(udpPort));
		ServerMain.main(new String[0]);
		for (String variant : new String[] {"V2 TCP", "V2 UDP", "V3 TCP", "V3 UDP"}) {
			boolean udp = variant.endsWith("UDP");
			StandInDevice device = new StandInDevice(udp, variant.startsWith("V3"), "localhost", udp ? udpPort : tcpPort, 777L);
			device.callIn().join(10000);
			assertTrue(variant + " call-in did not end", device.isClosed());
			logged(messages, "Call-in " + variant + " SN 777");
			// The close message names only the version prefix, V2 or V3, not the transport.
			logged(messages, "Call-in " + variant.substring(0, 2) + " SN 777: session closed");
			messages.clear();
		}
	}
}
