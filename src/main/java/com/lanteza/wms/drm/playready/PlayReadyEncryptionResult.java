/*
 * Holds one sample's IV, its fragment list and the ordered clear and encrypted size pairs that
 * PlayReadySampleData reads when it flushes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<int[]> segments = new ArrayList<int[]>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/*
	 * one sub-sample: clear bytes followed by encrypted bytes
	 */
	public void addSegment(int clearSize, int encryptedSize)
	{
		// Each entry is a two-element array, index 0 the clear size and index 1 the encrypted
		// size.
		segments.add(new int[]{clearSize, encryptedSize});
	}

	public List<int[]> getSegments()
	{
		return segments;
	}
}
