/*
 * Collects per-sample encryption results and, on each flush, serializes them into one byte
 * fragment while counting samples and bytes written; keyId, algorithmId and ivLen describe the
 * whole set.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PlayReadySampleData
{
	public static final int ALGORITHM_AESCTR = 1;

	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private byte[] keyId = null;
	private int algorithmId = ALGORITHM_AESCTR;
	private int ivLen = 8;
	private int count = 0;
	private int size = 0;
	private boolean subSamples = false;

	/**
	 * subSamples becomes true once any result has segments and never resets; ivLen follows the
	 * last non-null IV.
	 */
	public void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
		if (result.getSegments().size() > 0)
			subSamples = true;
		if (result.getIv() != null)
			ivLen = result.getIv().length;
	}

	/*
	 * writes the pending samples as sample encryption entries: IV, then (with sub-samples) the count and each clear/encrypted size pair
	 */
	public void flush()
	{
		if (results.size() == 0)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (PlayReadyEncryptionResult result : results)
		{
			byte[] iv = result.getIv();
			if (iv != null)
				out.write(iv, 0, iv.length);
			// The flag is read at flush time, so every result in the batch gets a count, zero when
			// it has no segments; e.g. an 8-byte IV with two segments writes 8+2+12 = 22 bytes.
			if (subSamples)
			{
				List<int[]> segments = result.getSegments();
				writeInt(out, segments.size(), 2);
				for (int[] segment : segments)
				{
					writeInt(out, segment[0], 2);
					writeInt(out, segment[1], 4);
				}
			}
		}
		byte[] data = out.toByteArray();
		fragments.add(new PacketFragment(data, 0, data.length));
		count += results.size();
		size += data.length;
		// Clearing the batch keeps a second flush from writing the same results again.
		results.clear();
	}

	/**
	 * Writes the low len bytes of value, most significant first, e.g. 300 with len 2 gives 0x01
	 * 0x2C; higher bytes are dropped.
	 */
	private static void writeInt(ByteArrayOutputStream out, int value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((value >> (8 * i)) & 0xff);
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
