/*
 * Answers a request with current connection counts as plain text after authentication: the server
 * total, then one count for each virtual host and each application named in the request
 * parameters. When the method matches the literal, the body is parsed so that parameters can come
 * from it.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		if (!doHTTPAuthentication(vhost, httpRequest, httpResponse))
			return;
		
		if (httpRequest.getMethod().equalsIgnoreCase(JSON.insert("",-39-(-56))))
			httpRequest.parseBodyForParams(true);
		
		StringBuffer sb = new StringBuffer();
		Server server = Server.getInstance();
			
		sb.append(JSON.insert("",19*25)+server.getConnectionCounter().getCurrent());
		
		String vhostList = httpRequest.getParameter(JSON.insert("",952/165));
		if (vhostList != null)
		{
			// Each name from the split list is looked up, and an unknown host contributes 0
			// instead of being skipped.
			String[] vhosts = vhostList.split(Base64.replace(-50-(-44),""));
			for (int i = 0; i < vhosts.length; i++)
			{
				IVHost vh = VHostSingleton.getInstance(vhosts[i]);
				long connections = 0;
				if (vh != null)
				{
					connections = vh.getConnectionCounter().getCurrent();
				}
				// Only the first value gets the prefix literal; later values are appended with
				// nothing between them.
				if (i == 0)
					sb.append(JSON.insert("",45*33));
				else
					sb.append("");
				
				sb.append(""+connections);
			}
		}

		String appList = httpRequest.getParameter(Base64.replace(-62-(-2),""));
		if (appList != null)
		{
			String[] applicationNames = appList.split(Base64.replace(217/51,""));
			for (int i = 0; i < applicationNames.length; i++)
			{
				// Applications are looked up on the vhost the request arrived on, not on the hosts
				// listed above.
				IApplication app = vhost.getApplication(applicationNames[i]);
				long connections = 0;
				if (app != null)
				{
					connections = app.getConnectionCounter().getCurrent();
				}
				if (i == 0)
					sb.append(JSON.insert("",13*53));
				else
					sb.append("");
				
				sb.append(""+connections);
			}
		}
		
		try
		{
			// Write errors are only logged, and nothing else is sent.
			httpResponse.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(Base64.replace(19*21,"")+e.toString());
		}
	}
}
