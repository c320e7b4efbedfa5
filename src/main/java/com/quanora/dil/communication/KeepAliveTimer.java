package com.quanora.dil.communication;

import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Sends the KEEP_ALIVE command on a UDP session after every keep alive interval without traffic.
 * Each message sent or received restarts the interval. Keep alives stop when the session closes or
 * when the device has been silent for the session timeout, which then closes the session.
 */
public class KeepAliveTimer {

	private Logger log = Logger.getLogger(KeepAliveTimer.class);
	private final IoSession session;
	private final long keepAliveIntervalMillis;
	private final long sessionTimeoutMillis;
	/**
	 * A daemon thread, so a timer that is never cancelled does not keep the JVM running. There is
	 * one Timer per KeepAliveTimer.
	 */
	private final Timer timer = new Timer("KeepAliveTimer", true);
	private TimerTask task;
	/**
	 * Once set, restart() does nothing. A cancelled Timer rejects new tasks, so scheduling after
	 * cancel() would throw.
	 */
	private boolean cancelled;

	public KeepAliveTimer(IoSession session, int keepAliveIntervalSeconds, int sessionTimeoutSeconds) {
		this.session = session;
		// Multiplied as a long so that large values do not overflow an int, e.g. 3,000,000 s.
		this.keepAliveIntervalMillis = keepAliveIntervalSeconds * 1000L;
		this.sessionTimeoutMillis = sessionTimeoutSeconds * 1000L;
		restart();
	}

	/**
	 * Starts the keep alive interval again.
	 */
	public synchronized void restart() {
		// A zero or negative interval turns keep alives off.
		if (cancelled || keepAliveIntervalMillis <= 0) {
			return;
		}
		if (task != null) {
			// Cancelling the old task pushes the next keep alive a full interval out on each
			// restart.
			task.cancel();
		}
		task = new TimerTask() {
			public void run() {
				sendKeepAlive();
			}
		};
		// Repeats every interval until the task is restarted or cancelled.
		timer.schedule(task, keepAliveIntervalMillis, keepAliveIntervalMillis);
	}

	private void sendKeepAlive() {
		if (!session.isConnected() || session.isClosing()) {
			cancel();
			return;
		}
		// Silence is measured from the last read only, so our own keep alives never reset it. A
		// timeout of zero or less disables the check.
		if (sessionTimeoutMillis > 0 && System.currentTimeMillis() - session.getLastReadTime() >= sessionTimeoutMillis) {
			log.info("No message from the device for " + sessionTimeoutMillis / 1000 + " seconds, closing session " + session.getId());
			cancel();
			session.closeNow();
			return;
		}
		// the device's session id, which the encoder needs, comes with the knock knock
		if (session.containsAttribute(SessionConstants.DEVICE_SESSION_ID_KEY)) {
			log.debug("Sending keep alive on session " + session.getId());
			session.write(new HoboTalkCommand(HoboTalkCommandDefinition.KEEP_ALIVE));
		}
	}

	/**
	 * Stops sending keep alives.
	 */
	public synchronized void cancel() {
		cancelled = true;
		// Also ends the timer's thread.
		timer.cancel();
	}

	public void setLogWriter(Logger log) {
		this.log = log;
	}
}
