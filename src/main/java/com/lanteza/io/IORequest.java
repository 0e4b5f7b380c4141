/*
 * Runnable wrapper that runs a target's I/O work and tracks its progress in a synchronized state
 * field.
 */
package com.lanteza.io;

public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
		// Reaching 0 wakes every thread waiting on this object's monitor.
		if (state == 0)
			notifyAll();
	}

	public void run()
	{
		// State is 2 while the target runs.
		setState(2);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// Runs even if the target throws, so waiters are still woken.
			setState(0);
		}
	}
}
