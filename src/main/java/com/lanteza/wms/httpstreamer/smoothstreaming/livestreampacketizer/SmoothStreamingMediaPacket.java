/*
 * A media packet whose fragment list can be swapped. After setFragmentList with a non-null list,
 * getFragmentList and getSize use that list instead of the inherited one; setting null restores
 * the inherited list.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
	private PacketFragmentList replacedFragmentList = null;

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.replacedFragmentList = fragmentList;
	}

	@Override
	public PacketFragmentList getFragmentList()
	{
		return replacedFragmentList != null ? replacedFragmentList : super.getFragmentList();
	}

	@Override
	public int getSize()
	{
		return getFragmentList().size();
	}
}
