package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Iterator;
import java.util.List;

/**
 * Dispatches each complete incoming message in a list by its type. Command messages go by name to
 * connect handling, to call-result handling or to the application's function modules. Data
 * messages go to the stream they address. Shared-object messages are decoded event by event and
 * passed to SharedObjectActions. Partial messages are skipped, and an exception in one message is
 * logged without stopping the rest of the list.
 */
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
					// Only messages whose first value is a string name are dispatched. Empty or
					// unnamed ones are passed over.
					if (params == null || params.size() == 0 || params.getType(0) != 2)
						continue;

					String name = params.getString(0);
					// connect and call results work without an application instance. Any other
					// name needs one and is dropped otherwise.
					if (name.equals("connect"))
						ModuleConnect.connect(vhost, client, function, params);
					else if (name.equals("_result") || name.equals("_error"))
						client.getCallResults().handleResult(client, function, params);
					else if (appInstance != null)
						appInstance.getModFunctions().invoke(name, client, function, params);
				}
				else if ((type == 18 || type == 15) && appInstance != null && function.getSrc() > 0)
				{
					// Reached only with a positive source id. If no stream matches it, the message
					// is dropped.
					IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
					if (stream != null)
						stream.handleCallback(function);
				}
				else if ((type == 19 || type == 16) && appInstance != null)
				{
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(function.getData()));
					// Type 16 has one leading byte before the shared-object name.
					if (type == 16)
						in.skipBytes(1);
					String name = in.readUTF();
					in.readInt();
					// Of the three 4-byte header words, only bit 0x02 of the second is used, as
					// the persistence flag.
					boolean persistent = (in.readInt() & 2) != 0;
					in.readInt();
					while (in.available() > 0)
					{
						int event = in.readByte();
						int bodyLen = in.readInt();
						// A negative length or one beyond the remaining bytes ends this message
						// through the catch below, so a bad event never reads into the next one.
						if (bodyLen < 0 || bodyLen > in.available())
							throw new EOFException();
						byte[] body = new byte[bodyLen];
						in.readFully(body);
						DataInputStream bodyIn = new DataInputStream(new ByteArrayInputStream(body));
						// Event 6 bodies have one extra leading byte before the key. An empty body
						// yields a null key and an empty value.
						if (event == 6)
							bodyIn.readByte();
						String key = bodyIn.available() > 0 ? bodyIn.readUTF() : null;
						byte[] value = new byte[bodyIn.available()];
						bodyIn.readFully(value);
						// Events not listed here are still read in full and then ignored, so
						// parsing stays aligned.
						if (event == 1)
							SharedObjectActions.connect(client, name, persistent);
						else if (event == 2)
							SharedObjectActions.disconnect(client, name, persistent);
						else if (event == 3)
							SharedObjectActions.setValue(client, name, persistent, key, value);
						else if (event == 6)
							SharedObjectActions.send(client, name, persistent, key, value);
						else if (event == 10)
							SharedObjectActions.delete(client, name, persistent, key);
					}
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
