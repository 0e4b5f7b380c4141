/*
 * Checks how SmoothStreamingFragments keeps a live window of two-second fragments and finds them
 * by timecode. It also checks how SmoothStreamingLivePlaylist renames a bitrate key while keeping
 * its entry, order and index.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SmoothStreamingFragmentsTest
{
	/**
	 * Timecodes are in 100 ns units: 2000 ms × 10000 = 20,000,000.
	 */
	private static final long TWO_SECONDS = 2000L * 10000L;

	private static SmoothStreamingFragment fragment(long start)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(start);
		fragment.setStopTimecode(start + TWO_SECONDS);
		return fragment;
	}

	@Test
	void liveFragmentsAreTrimmedToTheBufferWindowAndFoundByTime()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		fragments.setSmoothBufferTargetDuration(5000);
		fragments.setSmoothBufferMinFragmentCount(2);
		SmoothStreamingFragment third = null;
		for (int i = 0; i < 6; i++)
		{
			SmoothStreamingFragment fragment = fragment(i * TWO_SECONDS);
			if (i == 3)
				third = fragment;
			fragments.addFragment(fragment.getStartTimecode(), fragment);
			// Trimming after every add mirrors live use. The window ends at the newest start and
			// spans the 5000 ms target, but no fewer than 2 fragments are kept.
			fragments.trim(fragments.getLastStartTimecode());
		}
		// window ends at the last start (10s): fragments starting before 5s are dropped
		assertEquals(3, fragments.size());
		assertArrayEquals(new long[] {3 * TWO_SECONDS, 6 * TWO_SECONDS, TWO_SECONDS}, fragments.getStartStopTimecodes(1));
		// From the first kept start, 6 s, to the last stop, 12 s, gives 6 s.
		assertEquals(3 * TWO_SECONDS, fragments.getDuration());

		assertSame(third.getFragmentList(), fragments.getFragmentBytes(3 * TWO_SECONDS, false));
		// A time that is not an exact fragment start finds nothing unless the second flag is set;
		// then the fragment containing the time is returned.
		assertNull(fragments.getFragmentBytes(3 * TWO_SECONDS + 5, false));
		assertSame(third.getFragmentList(), fragments.getFragmentBytes(3 * TWO_SECONDS + 5, true));
		// The fragment at 2 s was trimmed, so even the containing search fails.
		assertNull(fragments.getFragmentBytes(TWO_SECONDS, true));
		assertEquals(2, fragments.getTimeInfo(4 * TWO_SECONDS, 6 * TWO_SECONDS, 1).size());
		assertEquals(3, fragments.getTimeInfo(5 * TWO_SECONDS, 6 * TWO_SECONDS, 3).size());
	}

	@Test
	void playlistRemapKeepsOrderAndEntries()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		SmoothStreamingLivePlaylistEntry low = new SmoothStreamingLivePlaylistEntry();
		low.setStreamName("low");
		SmoothStreamingLivePlaylistEntry high = new SmoothStreamingLivePlaylistEntry();
		high.setStreamName("high");
		playlist.put("300000", low);
		playlist.put("900000", high);
		playlist.setAudioStreamName("low");

		Map<String, String> bitrateMap = new HashMap<String, String>();
		bitrateMap.put("900000", "850000");
		// Only 900000 is remapped; 300000 has no entry in the map and keeps its key.
		playlist.remapBitrates(bitrateMap);

		// The renamed key keeps its place in the order.
		assertEquals(Arrays.asList("300000", "850000"), playlist.getBitrates());
		assertSame(high, playlist.get("850000"));
		// The same entry is reachable by its new bitrate and by position, and index 2 is past the
		// end, so it gives null.
		assertSame(high, playlist.get(1));
		assertEquals(1, high.getIndex());
		assertNull(playlist.get(2));
		// The audio stream name "low" is not listed a second time.
		assertEquals(Arrays.asList("low", "high"), playlist.getStreamNames());
	}
}
