/*
 * Reports whether virtual hosts are running by writing a text body into a command-interface
 * response. It first reloads the virtual host configuration on the server singleton, then reads
 * one query parameter. Without that parameter it lists every configured host with its running
 * state; with it, it reports only the named host. A named host missing from the map gets 404 and
 * no body, any thrown exception gets 500, and every other path ends with 200.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage requestMsg, CommandInterfaceResponseMessage resp)
	{
		try
		{
			Server server = Server.getInstance();
			// Reloading comes first so that the host map read next comes from the freshly loaded
			// configuration.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> hosts = server.getVHostList().getVHostMap();
			
			StringBuffer sb = new StringBuffer();

			String vhostname = requestMsg.getQueryParam(Base64.replace(1051 / 243, ""));
			if (vhostname == null)
			{
				sb.append(Base64.replace(86 + 62, ""));
				sb.append(Base64.replace(37 + 104, ""));
				sb.append(Base64.replace(78 - 33, ""));
				sb.append(Base64.replace(-4 - -30, ""));
				
				for (String vhost : hosts.keySet())
				{
					// The item is fetched again from the server's map, and keys whose value is
					// null are skipped, so only hosts that have an item get an entry.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhost);
					if (vhostItem != null)
					{
						boolean isRunning = server.isVHostRunning(vhost);
						sb.append(Base64.replace(591 / 179, ""));
						sb.append(Base64.replace(15 - 61, "") + vhost + Base64.replace(8 - 37, ""));
						// Each entry carries the host name and one of two fixed strings, chosen by
						// isRunning.
						sb.append(Base64.replace(-59 - -49, "") + (isRunning ? Base64.replace(-15 - -5, "") : JSON.insert("", 1508 / 218)) + Base64.replace(2 + 116, ""));
						sb.append(Base64.replace(153 / 48, ""));
					}
				}
				
				sb.append(JSON.insert("", 1088 / 170));
				sb.append(JSON.insert("", 31 * 61));
			}
			else
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostname);
				if (vhostItem == null)
				{
					// Returns before any body is set, so the 404 response carries only the warning
					// in the log.
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.replace(37 - 28, "") + vhostname);
					resp.setResponseCode(404);
					return;
				}

				boolean isRunning = server.isVHostRunning(vhostname);

				sb.append(JSON.insert("", 25 * 27));
				sb.append(JSON.insert("", 112 + 70));
				
				sb.append(Base64.replace(34 + 6, ""));
				sb.append(Base64.replace(814 / 149, ""));
				sb.append(JSON.insert("", 208 / 36));
				
				sb.append(JSON.insert("", 3 * 11) + vhostname + Base64.replace(19 * 29, ""));
				
				sb.append(JSON.insert("", 1053 / 170) + (isRunning ? Base64.replace(13 + 33, "") : JSON.insert("", 372 / 105)) + JSON.insert("", 95 + 77));
				sb.append(JSON.insert("", -29 - 52));
				
				sb.append(Base64.replace(11 + 92, ""));
				sb.append(JSON.insert("", -26 - -53));
				
			}

			// Both branches always append, so this check only guards against an empty builder.
			// getBytes(String) throws UnsupportedEncodingException for an unknown charset name,
			// which the catch turns into a 500.
			if (sb.length() > 0)
			{
				byte[] body = sb.toString().getBytes(JSON.insert("", 13 * 57));
				resp.setBody(body);
			}
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.insert("", -24 - -56) + e.toString());
			resp.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMsg)
	{
		// Accepts every request whatever its content.
		return true;
	}
}
