/*
 * Checks that DvrChunkFragmentId reads chunk names of the form chunk_t<types>_i<start>[-<end>]
 * from a URL path, ignoring any query and a trailing slash.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DvrChunkFragmentIdTest
{
	@Test
	void chunkIdCarriesTypesAndIndexRange()
	{
		DvrChunkFragmentId id = DvrChunkFragmentId.parseURL("dvrchunk/live/myStream/chunk_t8,9_i12-15.dvr?session=1");
		assertEquals(Arrays.asList(8, 9), id.getTypes());
		assertEquals(12, id.getStartIndex());
		assertEquals(15, id.getEndIndex());

		// A single index gives the same start and end.
		id = DvrChunkFragmentId.parseURL("live/myStream/chunk_t9_i7/");
		assertEquals(Arrays.asList(9), id.getTypes());
		assertEquals(7, id.getStartIndex());
		assertEquals(7, id.getEndIndex());

		// Non-numeric fields give an empty type list and a start index of -1.
		id = DvrChunkFragmentId.parseURL("live/myStream/chunk_tx_iy");
		assertEquals(0, id.getTypes().size());
		assertEquals(-1, id.getStartIndex());
	}
}
