/*
 * Stops one named virtual host on request. The host name comes from a query parameter, and a
 * missing parameter gets 400. The running check decides whether stopVHost is called at all, and
 * any exception is logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage requestMsg, CommandInterfaceResponseMessage resp)
	{
		try
		{
			Server server = Server.getInstance();
			String vhostname = requestMsg.getQueryParam(JSON.insert("", 57 * 59));
			if (vhostname == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.insert("", 9 + 87));
				resp.setResponseCode(400);
				return;
			}

			// Logged before any state change, so every stop attempt with a name is recorded even
			// if it later fails.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.replace(89 + 12, "") + vhostname);
			
			// Stopping is tried only for running hosts. A host that is already stopped, or unknown
			// to the server, skips the stop and still gets 200.
			if (server.isVHostRunning(vhostname))
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostname);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.replace(66 + 63, "") + vhostname);
					resp.setResponseCode(404);
				}
	
				server.stopVHost(vhostname);
			}
			
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.replace(56 - 62, "") + e.toString());
			resp.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMsg)
	{
		return true;
	}

}
