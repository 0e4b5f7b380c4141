/*
 * Opens outbound TCP sessions through Apache MINA for the RTSP session-description provider. The
 * process-wide instance from getInstance holds one SocketConnector and one SocketConnectorConfig.
 * Both are created on the first connect and reused afterwards, with address reuse and keep-alive
 * taken from a HostPortConfig. connect blocks until the attempt finishes and returns the
 * IoSession, or null on failure. The caller's IoHandlerAdapter then receives that session's
 * events.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		// The lock object guards creation so that concurrent first callers all get the same
		// instance.
		synchronized(lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
				
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
        // These options are set here, before getConnector copies them into the connector config,
        // so they apply to every session this instance opens.
        hostPortConfig.setReuseAddress(true);
        hostPortConfig.setKeepAlive(true);
	}
	
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
	        hostPortConfig.configureSocketConnector(connectorConfig);	        
		}
		
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter handler, String address, int port, int timeout, String bindAddr)
	{
        IoSession session = null;

        try
        {
			SocketConnector s = getConnector();
			
			// The config is shared by all calls, so each connect overwrites the timeout that the
			// previous one used.
			connectorConfig.setConnectTimeout(timeout);
	        ConnectFuture connectFuture = null;
	        	        
	        // With a bind address the local side uses port 0, so the OS picks any free port on
	        // that interface.
	        if (bindAddr != null)
	        	connectFuture = s.connect(new InetSocketAddress(address, port), new InetSocketAddress(bindAddr, 0), handler, connectorConfig);
	        else
	        	connectFuture = s.connect(new InetSocketAddress(address, port), handler, connectorConfig);
	        
			// join blocks the calling thread until the connect succeeds, fails or times out.
			connectFuture.join();
	        session = connectFuture.getSession();
        }
        catch (RuntimeIOException e)
        {
			// Connect failures reach this catch; the error is logged with the remote address and
			// port, and null is returned.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.replace(88 + 3, "") + address + "" + port + Base64.replace(-7 - -40, "") + e.toString());
        	session = null;
        }
       
        return session;
	}
	
}
