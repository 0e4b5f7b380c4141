/*
 * Tallies readiness votes from group members. The tally is ready only when no member voted not
 * ready, so an empty tally counts as ready.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamNameGroupRediness
{
	private int readyCount = 0;
	private int notReadyCount = 0;

	public void addMember(boolean isReady)
	{
		if (isReady)
			readyCount++;
		else
			notReadyCount++;
	}

	public boolean isReady()
	{
		return notReadyCount == 0;
	}
}
