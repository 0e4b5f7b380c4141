/*
 * Checks that two DvrChunks with the same timing, equal but distinct byte arrays and the same
 * encryption holder are equal and hash alike, so a HashSet keeps only one of them.
 */
package com.lanteza.wms.dvr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DvrChunkTest
{
	@Test
	void equalChunksShareHashCodeAndDedupeInSet()
	{
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		Set<DvrChunk> chunks = new HashSet<DvrChunk>();
		for (int i = 0; i < 2; i++)
		{
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(2000);
			chunk.setDuration(2000);
			chunk.setBytes(new byte[] { 1, 2, 3 });
			chunk.setEncrypts(encryptions);
			chunks.add(chunk);
		}
		assertEquals(1, chunks.size());
	}
}
