/*
 * Lock-guarded running totals for one response: total size queued, bytes remaining, a packet
 * count, send and completion times, and a free-form info map.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = 0;
	private long completeTime = 0;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds len to both totals and returns the new remaining; e.g. incTotalSize(1000) then
	 * decRemaingSize(400) leaves remaining 600, so getSent gives 400.
	 */
	public synchronized long incTotalSize(long len)
	{
		size += len;
		remaining += len;
		return remaining;
	}

	public synchronized void decRemaingSize(long len)
	{
		remaining -= len;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
