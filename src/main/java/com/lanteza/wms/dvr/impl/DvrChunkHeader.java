/*
 * Mutable holder for a chunk's header bytes as a PacketFragment, null until setHeaderData is
 * called.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

public class DvrChunkHeader
{
	private PacketFragment headerData = null;

	public DvrChunkHeader()
	{
	}

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
