/*
 * Maps a packet time to a chunk-group identifier and holds the group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long packetTime);

	public int getChunkGroupDuration();

	public void setChunkGroupDuration(int chunkGroupDuration);
}
