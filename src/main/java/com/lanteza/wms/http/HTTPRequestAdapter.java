/*
 * Hands a request to the first HTTP provider on its host-port that accepts it, using one request
 * and one response wrapper shared by every provider tried. Providers implementing IHTTPProvider2
 * are asked canHandle with the request path; other providers always accept. A provider that throws
 * is logged and the next one is tried; one that returns normally ends the loop.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	@SuppressWarnings("unchecked")
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		HostPort hostPort = req.getHostPort();
		// With no host-port or no provider list, no wrappers are built and nothing is written.
		List<IHTTPProvider> httpProviders = (hostPort == null ? null : hostPort.getHttpProviders());
		if (httpProviders != null)
		{
			HTTPRequest request = new HTTPRequest(req);
			HTTPResponse response = new HTTPResponse(resp);
			String uri = req.getPath();

			for(IHTTPProvider provider: httpProviders)
			{
				try
				{
					if (provider != null && ((provider instanceof IHTTPProvider2) == false || ((IHTTPProvider2)provider).canHandle(uri)))
					{
						provider.onHTTPRequest(req.getVHost(), request, response);
						break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.insert("", 21 * 27)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
