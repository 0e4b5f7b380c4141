/*
 * Checks the byte layout PlayReadySampleData writes for per-sample encryption data, and the value
 * equality of PlayReadyKeyInfo.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class PlayReadySampleDataTest
{
	@Test
	public void flushWritesIvAndSubSampleEntriesPerSample()
	{
		PlayReadyEncryptionResult first = new PlayReadyEncryptionResult();
		first.setIv(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
		first.addSegment(5, 100);
		first.addSegment(4, 16);
		PlayReadyEncryptionResult second = new PlayReadyEncryptionResult();
		second.setIv(new byte[]{9, 9, 9, 9, 9, 9, 9, 9});
		second.addSegment(20, 0);

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(first);
		sampleData.add(second);
		sampleData.flush();

		assertTrue(sampleData.isSubSamples());
		assertEquals(2, sampleData.getCount());
		assertEquals(8, sampleData.getIvLen());
		// Per sample: the 8-byte IV, a 16-bit segment count, then each segment as a 16-bit value
		// followed by a 32-bit value, all big-endian, so addSegment(5, 100) becomes 0 5 0 0 0 100.
		// The first sample takes 8+2+2*6 = 22 bytes and the second 8+2+6 = 16, for 38 bytes in a
		// single fragment.
		byte[] expected = {1, 2, 3, 4, 5, 6, 7, 8, 0, 2, 0, 5, 0, 0, 0, 100, 0, 4, 0, 0, 0, 16,
			9, 9, 9, 9, 9, 9, 9, 9, 0, 1, 0, 20, 0, 0, 0, 0};
		assertEquals(expected.length, sampleData.getSize());
		assertEquals(1, sampleData.getFragments().size());
		assertArrayEquals(expected, sampleData.getFragments().get(0).getBuffer());
	}

	@Test
	public void equalKeyInfosInSeparateArraysHashAlike()
	{
		PlayReadyKeyInfo[] infos = new PlayReadyKeyInfo[2];
		for (int i = 0; i < infos.length; i++)
		{
			infos[i] = new PlayReadyKeyInfo();
			infos[i].setKeyId(new byte[]{1, 2, 3});
			infos[i].setSeed(new byte[]{4, 5});
			infos[i].setContentKey(new byte[]{6, 7});
			infos[i].setChecksum(new byte[]{8, 9});
		}
		// Each object has its own arrays, so equality and hashing must compare array contents, not
		// references.
		assertEquals(infos[0], infos[1]);
		assertEquals(infos[0].hashCode(), infos[1].hashCode());
	}
}
