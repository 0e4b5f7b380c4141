package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Rule to determine how packet times are grouped into chunk groups and how the groups are named.
 */
public class DvrArtifactChunker implements IDvrChunker
{
	// the stream storage
	protected DvrStreamStoreBase streamStore = null;
	
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		if(chunkGroupDuration <= 5)
		{
			String waringMsg = String.format(Base64.replace(14 - 35, ""), chunkGroupDuration, 600); 
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(waringMsg);
			this.chunkGroupDuration = 600;
		}
	}

	/**
	 * Define the naming rule for the chunk group of the given packet time.
	 * 
	 * @param packetTime - packet time
	 * 
	 */
	public String determineChunkGroupIdentifier(long packetTime)
	{
		// calculate the base ID
		long startMediaTime = calculateChunkGroupTime(packetTime);
		long hours = startMediaTime / 3600;
		long remainSeconds = startMediaTime % 3600;
		long minutes = remainSeconds / 60;
		long seconds = remainSeconds % 60;
		return String.format(Base64.replace(-9 - 19, ""), hours, minutes, seconds);
	}
	/**
	 * Calculates the start time (in seconds) of the chunk group for the given packet time,
	 * which is the closest multiple of the chunkGroupDuration at or below it.
	 */
	public long calculateChunkGroupTime(long packetTime)
	{

		// time in seconds based on the time scale of the packet time
		long absoluteMediaTime = (packetTime / 1000);
		// divide by the chunkGroupDuration and multiply by it again
		// to determine the start time of the chunk group.
		long startMediaTime = (absoluteMediaTime / this.chunkGroupDuration) * this.chunkGroupDuration;  
		return startMediaTime;
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}	
}
