/*
 * Records one pending switch from oldName to name with a transition code. The public switch fields
 * are working state for the switching code: -1 marks unset values, and the offset starts at zero.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	private String name = null;
	private String oldName = null;
	private int playerTransition = 0;

	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.oldName = oldName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
