package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

// Hands received datagrams to their message handler, on the executor when one is set, one at a time and in order
public class UDPRunner implements Runnable
{
	private Executor executor = null;
	private LinkedList<Object[]> messages = new LinkedList<Object[]>();
	private boolean running = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void handleMessage(SocketAddress source, IUDPMessageHandler handler, Object message)
	{
		if (executor == null)
		{
			handler.handleMessage(source, message);
			return;
		}
		boolean start;
		synchronized (messages)
		{
			messages.add(new Object[] { source, handler, message });
			start = !running;
			running = true;
		}
		if (start)
			executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			Object[] next;
			synchronized (messages)
			{
				next = messages.poll();
				if (next == null)
				{
					running = false;
					return;
				}
			}
			try
			{
				((IUDPMessageHandler)next[1]).handleMessage((SocketAddress)next[0], next[2]);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
			}
		}
	}
}
