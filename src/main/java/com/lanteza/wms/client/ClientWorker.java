/*
 * processNextReq handles one request body for a client: it parses it into a list of response
 * functions, touches the client, then runs those functions.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class ClientWorker implements Runnable
{
	private boolean running = false;
	private Thread thread = null;

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int bodyIndex, int bodyLength)
	{
		List respFuncs = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, body, bodyIndex, bodyLength, respFuncs);
		// touch() runs after parsing and before the response functions, so it happens even when
		// respFuncs is left empty.
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, respFuncs);
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		synchronized (this)
		{
			thread = null;
			running = false;
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
