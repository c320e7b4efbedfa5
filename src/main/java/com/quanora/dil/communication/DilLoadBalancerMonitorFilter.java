package com.quanora.dil.communication;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * Tells load balancer pool monitor probes, sessions that close without sending a byte, apart
 * from devices in the log. All traffic is passed on.
 */
public class DilLoadBalancerMonitorFilter extends IoFilterAdapter {

	private static Logger log = Logger.getLogger(DilLoadBalancerMonitorFilter.class);

	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
		// Zero read bytes means nothing arrived on the session. Such closes are logged at debug
		// level only.
		if (session.getReadBytes() == 0) {
			log.debug("Session " + session.getId() + " from " + session.getRemoteAddress() + " closed without data: load balancer monitor probe.");
		}
		// The event must be passed on, or later filters and the handler never see the close.
		nextFilter.sessionClosed(session);
	}
}
