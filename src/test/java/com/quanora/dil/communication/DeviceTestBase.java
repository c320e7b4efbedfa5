package com.quanora.dil.communication;

import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.services.DeviceServiceOSER;
import com.quanora.stub.device.StandInDevice;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;

/**
 * Starts a real Server on free loopback ports with the real handlers; the processors that the
 * handlers start hand their session to the test, which calls the DeviceService as the processor
 * would, while the processor waits for the test to end.
 */
public abstract class DeviceTestBase {

	/**
	 * Short timeouts keep the tests fast. The 1 s keep alive lets several keep alives go out
	 * before the 6 s session timeout.
	 */
	protected static final int COMMAND_TIMEOUT_SECONDS = 2;
	protected static final int SESSION_TIMEOUT_SECONDS = 6;
	protected static final int KEEP_ALIVE_SECONDS = 1;

	protected Server server;
	protected int tcpPort;
	protected int udpPort;
	/**
	 * Filled by the processor threads and drained by the test. nextProcessor blocks on it until a
	 * call-in arrives.
	 */
	protected final BlockingQueue<TestProcessor> processors = new LinkedBlockingQueue<TestProcessor>();
	private final CountDownLatch testEnded = new CountDownLatch(1);
	private final List<StandInDevice> devices = new ArrayList<StandInDevice>();

	/** A processor that hands its session to the test */
	protected class TestProcessor implements DeviceProcessorInterface {
		public final DeviceProcessorFactoryInterface.CommandSetVersion version;
		public IoSession session;
		public MessagePayload knockKnock;

		TestProcessor(DeviceProcessorFactoryInterface.CommandSetVersion version) {
			this.version = version;
		}

		public void setIoSession(IoSession session) {
			this.session = session;
		}

		public void setMessagePayload(MessagePayload messagePayload) {
			this.knockKnock = messagePayload;
		}

		public void run() {
			// Added before blocking, so the test drives the session from its own thread while this
			// one waits.
			processors.add(this);
			try {
				testEnded.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag for whoever owns the thread.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick free ports. The sockets are closed at once so that the server
		// can bind those ports.
		try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
			tcpPort = tcp.getLocalPort();
			udpPort = udp.getLocalPort();
		}
		DeviceProcessorFactoryInterface factory = version -> new TestProcessor(version);
		server = new Server(udpPort, tcpPort, new UDPMessageHandler(factory, KEEP_ALIVE_SECONDS),
				new TCPMessageHandler(factory), SESSION_TIMEOUT_SECONDS);
		server.startTcpListener();
		server.startUdpListener();
	}

	@After
	public void stopServer() throws Exception {
		// Released first so that the processor threads return before the listeners stop.
		testEnded.countDown();
		for (StandInDevice device : devices) {
			device.close();
		}
		server.stopTcpListener(true);
		server.stopUdpListener(true);
		server.disposeTcpListener();
		server.disposeUdpListener();
	}

	/** a device that has called in to the test's server */
	protected StandInDevice callIn(boolean udp, boolean v3) throws Exception {
		StandInDevice device = new StandInDevice(udp, v3, "localhost", udp ? udpPort : tcpPort, 20012345L);
		devices.add(device);
		device.callIn();
		return device;
	}

	/** a V2 service with an open system on the session of the next device that called in */
	protected DeviceServiceOSER openV2() throws Exception {
		DeviceServiceOSER service = new DeviceServiceOSER(nextProcessor().session, false, COMMAND_TIMEOUT_SECONDS);
		// Opens the system the way a processor would before it sends other commands.
		service.openSystem();
		return service;
	}

	/** the processor that the server started for the next device that called in */
	protected TestProcessor nextProcessor() throws InterruptedException {
		// The chooser starts a processor only after the knock knock, so the wait covers the whole
		// call-in. It fails after 10 s.
		TestProcessor processor = processors.poll(10, TimeUnit.SECONDS);
		if (processor == null) {
			throw new AssertionError("no processor was started");
		}
		return processor;
	}
}
