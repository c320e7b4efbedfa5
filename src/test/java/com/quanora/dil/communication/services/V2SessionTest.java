package com.quanora.dil.communication.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.CloseSessionCommand;
import com.quanora.dil.communication.command.SessionExpiredException;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.command.result.OpenSystemCommandResult;
import com.quanora.dil.communication.payload.CloseSessionResponse;
import com.quanora.stub.device.StandInDevice;

import java.util.Date;

import org.junit.Test;

/** V2 session open, close and close session. */
public class V2SessionTest extends DeviceTestBase {

	/**
	 * Unlike openV2, this leaves the system unopened, so the tests can check openSystem's result.
	 */
	private DeviceServiceOSER open(boolean udp) throws Exception {
		callIn(udp, false);
		return new DeviceServiceOSER(nextProcessor().session, false, COMMAND_TIMEOUT_SECONDS);
	}

	/**
	 * Only the response flag varies between calls; the three dates are all the current time and no
	 * time adjustment is made.
	 */
	private static CloseSessionCommand close(boolean responseRequested) {
		return new CloseSessionCommand(new Date(), new Date(), new Date(), 3600, false, 0,
				CloseSessionCommand.TimeAdjustMethod.NONE, responseRequested);
	}

	@Test
	public void openCloseAndCloseSessionWithResponse() throws Exception {
		DeviceServiceOSER service = open(false);
		assertEquals(OpenSystemCommandResult.SUCCESS, service.openSystem());
		// The open stores the device's session id on the session under this attribute key.
		assertEquals(StandInDevice.SESSION_ID, service.getSession().getAttribute("DEVICE_SESSION_ID"));
		service.verifyActiveSession();
		assertEquals(BasicCommandResult.SUCCESS, service.closeSystem());
		try {
			service.verifyActiveSession();
			fail("session still active");
		} catch (RuntimeException expected) {
		}
		// A session ended by closeSystem can be opened again on the same service.
		assertEquals(OpenSystemCommandResult.SUCCESS, service.openSystem());
		CloseSessionResponse response = service.closeSession(close(true));
		// The close date the device reports must be within 3 seconds of now.
		assertTrue(Math.abs(response.getSessionCloseDate().getTime() - System.currentTimeMillis()) < 3000);
		// Closing happens in the background, so the test waits for it. After that, any further
		// command fails with SessionExpiredException.
		com.quanora.dil.communication.ListenAndDispatchTest.waitFor(() -> service.getSession().isClosing(), 5);
		try {
			service.closeSession(close(true));
			fail("command sent on a closed session");
		} catch (SessionExpiredException expected) {
		}
	}

	@Test
	public void closeSessionWithoutResponseOnlySends() throws Exception {
		DeviceServiceOSER service = open(true);
		service.openSystem();
		// When no response is requested, the command is only sent and the call returns null.
		assertNull(service.closeSession(close(false)));
	}
}
