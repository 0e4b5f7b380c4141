/*
 * Thread whose run logs one info message and then stops the server. The IServer it is given must
 * be a Server, because run casts it before calling stopServer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}
			
	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.replace(33 * 49, ""));
    	((Server)server).stopServer();
	}
	
}
