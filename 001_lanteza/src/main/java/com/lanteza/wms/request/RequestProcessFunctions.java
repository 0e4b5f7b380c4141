package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator iter = functions.iterator(); iter.hasNext();)
		{
			RequestFunction function = (RequestFunction)iter.next();
			if (function.isPartial())
				continue;

			try
			{
				int type = function.getType();
				IApplicationInstance appInstance = client.getAppInstance();
				if (type == 20 || type == 17)
				{
					AMFDataList params = function.getMessage();
					if (params == null || params.size() == 0 || params.getType(0) != 2)
						continue;

					String name = params.getString(0);
					if (name.equals("connect"))
						ModuleConnect.connect(vhost, client, function, params);
					else if (name.equals("_result") || name.equals("_error"))
						client.getCallResults().handleResult(client, function, params);
					else if (appInstance != null)
						appInstance.getModFunctions().invoke(name, client, function, params);
				}
				else if ((type == 18 || type == 15) && appInstance != null && function.getSrc() > 0)
				{
					IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
					if (stream != null)
						stream.handleCallback(function);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: " + e.toString());
				e.printStackTrace();
			}
		}
	}
}
