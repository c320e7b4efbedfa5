/*
 * Each test has a StandInDevice call in through the DeviceTestBase helpers and takes the processor
 * that call produced with nextProcessor. It then checks session attributes, session counts,
 * keep-alive and idle timeouts, and listener stop and restart. waitFor polls a condition until it
 * holds or a deadline passes, and other test classes reuse it.
 */
package com.quanora.dil.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.dil.communication.DeviceProcessorFactoryInterface.CommandSetVersion;
import com.quanora.stub.device.StandInDevice;

import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.Socket;

import javax.management.ObjectName;

import org.junit.Test;

/** Listening, dispatch to the V2 or V3 processor, keep alive, idle timeout, session counts, stop, JMX. */
public class ListenAndDispatchTest extends DeviceTestBase {

	@Test
	public void eachKnockKnockGetsItsProcessorOnBothTransports() throws Exception {
		// Four call-ins run in all: TCP then UDP, each as V2 then V3. Every one must yield its own
		// processor, so the counts below expect four sessions split two and two.
		for (boolean udp : new boolean[] {false, true}) {
			for (boolean v3 : new boolean[] {false, true}) {
				callIn(udp, v3);
				TestProcessor processor = nextProcessor();
				assertEquals(v3 ? CommandSetVersion.V3 : CommandSetVersion.V2, processor.version);
				assertEquals(udp ? Protocol.UDP : Protocol.TCP, processor.session.getAttribute(SessionConstants.PROTOCOL_KEY));
				assertEquals("20012345", processor.session.getAttribute(SessionConstants.DEVICE_SERIAL_NUMBER));
				assertEquals(v3, processor.session.getAttribute(SessionConstants.GPB_DATA_SESSION));
			}
		}
		assertEquals(4, server.getSessionCount());
		assertEquals(2, server.getManagedTcpSessions().size());
		assertEquals(2, server.getManagedUdpSessions().size());
		// The TCP acceptor's MBean, looked up by this name on the platform MBean server, must
		// report the same two TCP sessions.
		ObjectName tcpAcceptor = new ObjectName("org.apache.mina.transport.socket.nio:type=acceptor,name=NioSocketAcceptor");
		assertEquals(2, ManagementFactory.getPlatformMBeanServer().getAttribute(tcpAcceptor, "managedSessionCount"));
	}

	@Test
	public void udpSessionIsKeptAliveAndEndsWhenTheDeviceFallsSilent() throws Exception {
		StandInDevice device = callIn(true, false);
		nextProcessor();
		// Five keep-alive periods are allowed for at least two keep-alives to be answered, so one
		// slow period does not fail the test.
		waitFor(() -> device.keepAlivesAnswered.get() >= 2, KEEP_ALIVE_SECONDS * 5);
		assertEquals(1, server.getUdpSessionCount());
		// Once the device stops answering, the UDP session must be gone within the session timeout
		// plus four seconds of slack.
		device.answerKeepAlives = false;
		waitFor(() -> server.getUdpSessionCount() == 0, SESSION_TIMEOUT_SECONDS + 4);
	}

	@Test
	public void idleTcpSessionIsClosed() throws Exception {
		StandInDevice device = callIn(false, false);
		nextProcessor();
		// A TCP device that sends nothing more must be closed by the server within the session
		// timeout plus four seconds.
		waitFor(device::isClosed, SESSION_TIMEOUT_SECONDS + 4);
		assertEquals(0, server.getTcpSessionCount());
	}

	@Test
	public void stoppedListenerClosesItsSessionsAndTakesNoMore() throws Exception {
		StandInDevice device = callIn(false, false);
		nextProcessor();
		// Stopping with true must close the session already open, which the device sees within
		// five seconds.
		server.stopTcpListener(true);
		waitFor(device::isClosed, 5);
		// A successful connect means the port still accepts connections, so only ConnectException
		// counts as the expected outcome.
		try (Socket socket = new Socket("localhost", tcpPort)) {
			fail("connected after the listener stopped");
		} catch (ConnectException expected) {
		}
		// The listener must start again after a stop and dispatch a new V3 call-in as before.
		server.startTcpListener();
		callIn(false, true);
		nextProcessor();
		server.stopTcpListener(true);
		// Disposal follows the stop, while the UDP side is only stopped and checked for being
		// inactive.
		server.disposeTcpListener();
		assertTrue(server.tcpIoAcceptor.isDisposed());
		server.stopUdpListener(true);
		assertFalse(server.udpIoAcceptor.isActive());
	}

	public interface Condition {
		boolean holds();
	}

	/**
	 * The condition is checked before the first sleep, so one that already holds returns at once
	 * even with seconds at 0. The deadline uses a long so that seconds * 1000 cannot overflow int.
	 */
	public static void waitFor(Condition condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met within " + seconds + " seconds");
			}
			Thread.sleep(100);
		}
	}
}
