/*
 * Records one grab of a connection slot and whether it was accepted.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public synchronized boolean grabConnection(boolean accepted)
	{
		// A second grab before release fails and keeps the first accepted flag.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		// Returns the prior grabbed and accepted flags in that order, then resets both.
		boolean[] status = new boolean[]{grabbed, accepted};
		grabbed = false;
		accepted = false;
		return status;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
