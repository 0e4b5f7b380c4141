package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

// Hands received datagrams to their message handler, on the executor when one is set
public class UDPRunner
{
	private Executor executor = null;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void handleMessage(final SocketAddress source, final IUDPMessageHandler handler, final Object message)
	{
		if (executor == null)
			handler.handleMessage(source, message);
		else
			executor.execute(new Runnable()
			{
				public void run()
				{
					handler.handleMessage(source, message);
				}
			});
	}
}
