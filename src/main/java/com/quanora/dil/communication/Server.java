package com.quanora.dil.communication;

import com.quanora.dil.communication.codec.HoboTalkProtocolCodecFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.ExpiringSessionRecycler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.integration.jmx.IoServiceMBean;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Listens for inbound connection requests
 */
public class Server {
	
	/**
	 * Always overwritten by the constructor.
	 */
	private int tcpPort = 54325;
	private int udpPort;
	private Logger log = Logger.getLogger(Server.class);
	private IoHandler udpIoHandler;
	private IoHandler tcpIoHandler;
	protected IoAcceptor udpIoAcceptor = new NioDatagramAcceptor();
	protected IoAcceptor tcpIoAcceptor = new NioSocketAcceptor();
	/**
	 * Static, so every constructed Server overwrites it and the last one wins; both message
	 * handlers read it through getSessionTimeoutSeconds().
	 */
	private static int sessionTimeoutSeconds;
	
	/**
	 * Constructor for Server base class
	 * @param udpListenPort - network port to listen for UDP connections
	 * @param tcpListenPort - network port to listen for TCP connections
	 * @param udpMessageHandler - UDP message handler
	 * @param tcpMessageHandler - TCP message handler
	 * @param sessionTimeoutSeconds - number inactivity seconds until session is terminated
	 */
	public Server(
			int udpListenPort,
			int tcpListenPort,
			UDPMessageHandler udpMessageHandler,
			TCPMessageHandler tcpMessageHandler,
			int sessionTimeoutSeconds) {					
		
		// Must be stored before initListeners(), which reads it for idle times and the UDP session
		// recycler.
		Server.sessionTimeoutSeconds = sessionTimeoutSeconds;
		udpPort = udpListenPort;		
		tcpPort = tcpListenPort;		
		udpIoHandler = udpMessageHandler;
		tcpIoHandler = tcpMessageHandler;										
		initListeners();		
	}
	
	/**
	 * Returns count of total TCP and UDP sessions. 
	 * 
	 * @return int number of active sessions.
	 */
	public int getSessionCount(){			
		// Two separate reads, so the sum may not be one consistent snapshot under concurrent
		// connects and closes.
		return udpIoAcceptor.getManagedSessionCount() +
				tcpIoAcceptor.getManagedSessionCount();
	}
	
	public int getTcpSessionCount(){
		return tcpIoAcceptor.getManagedSessionCount();
	}
	
	public int getUdpSessionCount(){
		return udpIoAcceptor.getManagedSessionCount();
	}
	
	/**
	 * Returns map of managed TCP sessions.
	 * 
	 * @return Map of managed TCP sessions with id and IoSession from mina.
	 */
	public Map<Long, IoSession> getManagedTcpSessions(){
		return tcpIoAcceptor.getManagedSessions();
	}
	
	/**
	 * Returns map of managed UDP sessions.
	 * 
	 * @return Map of managed UDP sessions with id and IoSession from mina.
	 */
	public Map<Long, IoSession> getManagedUdpSessions(){
		return udpIoAcceptor.getManagedSessions();
	}
	
	private void initListeners(){
		  		  		  		  		  
		  udpIoAcceptor.dispose();   // the acceptor made with the field is replaced here
		  udpIoAcceptor = new NioDatagramAcceptor();		  
	      // addFirst puts the monitor filter ahead of the codec and logger added below, so it sees
	      // every event before decoding.
	      udpIoAcceptor.getFilterChain().addFirst("dilLbPoolMonitorFilter", new DilLoadBalancerMonitorFilter());
	      udpIoAcceptor.getSessionConfig().setBothIdleTime(sessionTimeoutSeconds);
	      ((NioDatagramAcceptor)udpIoAcceptor).setSessionRecycler( new ExpiringSessionRecycler(sessionTimeoutSeconds));
	      // With false, unbind() leaves existing UDP sessions open; stopUdpListener decides this
	      // per call.
	      udpIoAcceptor.setCloseOnDeactivation(false);		  
		  udpIoAcceptor.getFilterChain().addLast(
	                "codec",
	                new ProtocolCodecFilter(
	                    new HoboTalkProtocolCodecFactory(Protocol.UDP)));
		  udpIoAcceptor.getFilterChain().addLast("logger", new LoggingFilter());
		  ((NioDatagramAcceptor)udpIoAcceptor).getSessionConfig().setReuseAddress(true);		  
		  udpIoAcceptor.setHandler(udpIoHandler);
		  
		  //override default io buffer allocator
		  DilBufferAllocator bufferAllocator = new DilBufferAllocator();			
		  // IoBuffer.setAllocator is a JVM-wide MINA setting, so it changes buffer allocation for
		  // every MINA service in the process, not just these acceptors.
		  IoBuffer.setAllocator(bufferAllocator);

         
		  tcpIoAcceptor.dispose();   // the acceptor made with the field is replaced here
		  tcpIoAcceptor = new NioSocketAcceptor();
		  tcpIoAcceptor.getFilterChain().addFirst("dilLbPoolMonitorFilter", new DilLoadBalancerMonitorFilter());		  		  
		  tcpIoAcceptor.getFilterChain().addLast(
		          "codec",
		          new ProtocolCodecFilter(
			          new HoboTalkProtocolCodecFactory(Protocol.TCP)
		  ));
		  tcpIoAcceptor.getFilterChain().addLast("logger", new LoggingFilter());		  
		  tcpIoAcceptor.getSessionConfig().setBothIdleTime(sessionTimeoutSeconds);
		  ((NioSocketAcceptor)tcpIoAcceptor).setReuseAddress(true);
		  ((NioSocketAcceptor)tcpIoAcceptor).getSessionConfig().setTcpNoDelay(true);
		  // With false, unbind() keeps TCP connections open; stopTcpListener decides this per
		  // call.
		  tcpIoAcceptor.setCloseOnDeactivation(false);		  
		  tcpIoAcceptor.setHandler(tcpIoHandler);		  
	}		
	
	/**
	 * Starts the UDP listener on the selected port.  
	 * 
	 * @throws IOException may be thrown while binding the port for UDP traffic.
	 */
	public void startUdpListener() throws IOException{
		
		log.info("Starting UDP listener on port: " + udpPort);
		udpIoAcceptor.bind(new InetSocketAddress(udpPort));
		log.info("UDP listener started on port: " + udpPort);
		
		// Only reached when bind succeeds. A registration failure throws after the port is already
		// bound.
		registerListenerMBean(udpIoAcceptor);
	}
	
	/**
	 * Stops/unbinds UDP listener on selected port
	 * 
	 * @param forceCloseExistingSessions when true UDP listener closes all connections when stopped.
	 */
	public void stopUdpListener(boolean forceCloseExistingSessions){

		if (udpIoAcceptor == null){
			return;
		}
		
		// Checked before unbind so that stopping after dispose only logs and returns.
		if (udpIoAcceptor.isDisposing()){
			log.info("UDP listener is already in shutown, skipping.");
			return;
		}
		
		if (udpIoAcceptor.isDisposed()){
			log.info("UDP listener is already stopped, skipping.");
			return;
		}
		
		// true closes every current session on unbind; false keeps them and only stops new ones.
		udpIoAcceptor.setCloseOnDeactivation(forceCloseExistingSessions);
		log.info("Stopping UDP listener on port: " + udpPort);
		udpIoAcceptor.unbind();
		log.info("UDP listener stopped");				
	}
	
	/**
	 * Starts the tcp listener on the selected port.  
	 * 
	 * @throws IOException - may be thrown while binding the port for TCP traffic.
	 */
	public void startTcpListener() throws IOException{
		
		log.info("Starting TCP listener on port: " + tcpPort);
		tcpIoAcceptor.bind(new InetSocketAddress(tcpPort));
		log.info("TCP listener started on port: " + tcpPort);
		
		registerListenerMBean(tcpIoAcceptor);
	}
	
	/**
	 * Stops/unbinds tcp listener on selected port
	 * 
	 *  @param forceCloseExistingSessions when true TCP listener closes all connections when stopped.
	 */
	public void stopTcpListener(boolean forceCloseExistingSessions){

		if (tcpIoAcceptor == null){
			return;
		}
		
		if (tcpIoAcceptor.isDisposing()){
			log.info("TCP listener is already in shutown, skipping.");
			return;
		}
		
		if (tcpIoAcceptor.isDisposed()){
			log.info("TCP listener is already stopped, skipping.");
			return;
		}
		
		// true closes every current connection on unbind; false keeps them and only refuses new
		// ones.
		tcpIoAcceptor.setCloseOnDeactivation(forceCloseExistingSessions);
		log.info("Stopping TCP listener on port: " + tcpPort);		
		tcpIoAcceptor.unbind();
		log.info("TCP listener stopped");	
	}
	
	public void disposeTcpListener(){
		if (tcpIoAcceptor == null || tcpIoAcceptor.isDisposing() || tcpIoAcceptor.isDisposed()){
			log.info("TCP listener is already disposed, no action performed");
			return;
		}
		
		log.info("Disposing TCP listener");				
		// A disposed acceptor cannot be bound again, and nothing here creates a new one, so a
		// later start fails.
		tcpIoAcceptor.dispose();
		log.info("TCP listener disposed");
	}
	
	public void disposeUdpListener(){
		if (udpIoAcceptor == null || udpIoAcceptor.isDisposing() || udpIoAcceptor.isDisposed()){
			log.info("UDP listener is already disposed, no action performed");
			return;
		}
		
		log.info("Disposing UDP listener");				
		// After this the UDP listener cannot be restarted on this Server instance.
		udpIoAcceptor.dispose();
		log.info("UDP listener disposed");
	}
		
	/**
	 * Replaces the logger used by this server.
	 * @param log
	 */
	public void setLogWriter(Logger log){
		this.log = log;
	}
	
	/**
	 * Session timeout is configured here but returned everywhere else.
	 */
	public static int getSessionTimeoutSeconds(){
		return sessionTimeoutSeconds;
	}
	
	/**
	 * Register a MINA Acceptor with the JMX MBean server, so that the acceptors attributes can
	 * be inspected over JMX.
	 * @param ioAcceptor
	 */
	protected void registerListenerMBean(IoAcceptor ioAcceptor) {
		try {
			
			MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
			
            IoServiceMBean acceptorMBean = new IoServiceMBean(ioAcceptor);
            
            // The name depends only on the acceptor class, so all UDP acceptors share one name and
            // all TCP acceptors share another.
            ObjectName acceptorName = new ObjectName(ioAcceptor.getClass().getPackage().getName() + ":type=acceptor,name=" + ioAcceptor.getClass().getSimpleName());
            
            // a listener that is started again, or a later server, takes over the name
            if (mBeanServer.isRegistered(acceptorName)) {
            	mBeanServer.unregisterMBean(acceptorName);
            }
			mBeanServer.registerMBean(acceptorMBean, acceptorName);
		} catch (Exception e) {
			log.error("Error registering MBean: " + e.getMessage(),e);
			// Rethrown unchecked, so startUdpListener and startTcpListener fail even though
			// binding already succeeded.
			throw new RuntimeException("Error registering MBean: " + e.getMessage(),e);
		}
	}
	
}
