/*
 * Picks a chunk's UTC time from recorded, holder and AMF times for audio and video, along with
 * each track's first packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);

	public long determineUtcTime(long recordedUtcTime, long aHolderUtcTime, long aAmfUtcTime, AMFPacket aFirstPacket, long vHolderUtcTime, long vAmfUtcTime, AMFPacket vFirstPacket);
}
