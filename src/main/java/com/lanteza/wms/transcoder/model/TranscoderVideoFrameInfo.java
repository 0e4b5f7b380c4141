/*
 * Ties a decoded frame to SEI NAL units copied out of a packet buffer.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame decodedFrame = null;
	/**
	 * Stays null until setSEINALUnits is called.
	 */
	private List<IPacketFragment> seiNALUnits = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(byte[] buffer, List<int[]> nalUnits)
	{
		List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
		for (int[] nalUnit : nalUnits)
		{
			// Each int[] holds an offset and a length. Each unit is copied into its own array, so
			// the fragments do not share the source buffer. Example: {10, 4} copies bytes 10
			// through 13. A range past the buffer's end makes arraycopy throw before seiNALUnits
			// changes.
			byte[] nalBytes = new byte[nalUnit[1]];
			System.arraycopy(buffer, nalUnit[0], nalBytes, 0, nalUnit[1]);
			fragments.add(new PacketFragment(nalBytes));
		}
		this.seiNALUnits = fragments;
	}
}
