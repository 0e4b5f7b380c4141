/*
 * Holds the packet data of a fragment header, as filled by
 * SmoothStreamingRepeaterHolder.deserialize; null until set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

public class SmoothStreamingFragmentHeader
{
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
