/*
 * Maps packet timecodes to DVR time by keeping one anchor pair and adding the packet-time offset
 * from it. The packet anchor is set lazily from the first lookup after construction or a reset.
 * All access is synchronized.
 */
package com.lanteza.wms.dvr;

public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		// Example: with dvrTime 1000 and no anchor, packet 5000 becomes the anchor and maps to
		// 1000. Packet 5400 then maps to 1400.
		if (this.packetTime < 0)
		{
			this.packetTime = packetTime;
		}
		return dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
