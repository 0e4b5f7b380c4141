/*
 * Collects copied byte fragments of one packet, with its type, its timecode and the sender to
 * which the sorter will deliver it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		// The bytes are copied, so the caller can reuse its buffer. An offset or length out of
		// range makes arraycopy throw before anything is added.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		fragmentList.addPacketFragment(new PacketFragment(copy));
	}
}
