/*
 * Checks that filling a chunk for a fresh H.264 index item and chunk 0, with the arguments given
 * here, requests audio and not video from the inner fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MediaReaderH264CupertinoTest
{
	@Test
	void audioOnlyChunkAsksForAudioWithoutVideo()
	{
		MediaReaderH264Chunk[] asked = new MediaReaderH264Chunk[1];
		// The subclass records the chunk the longer fillChunk builds, instead of reading any
		// media.
		MediaReaderH264Cupertino reader = new MediaReaderH264Cupertino()
		{
			@Override
			protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
			{
				asked[0] = chunk;
			}
		};
		IHTTPStreamerCupertinoIndex index = (IHTTPStreamerCupertinoIndex)MediaStreamFilePlayTest.proxy(IHTTPStreamerCupertinoIndex.class, Map.of());
		// Calls the longer fillChunk with an empty index proxy, a new index item and chunk 0; the
		// flags it sets on the chunk are what the test inspects.
		reader.fillChunk(null, index, new HTTPStreamerCupertinoIndexItemH264(), new LiveStreamPacketizerCupertinoChunk(0), true, 10000, null, null, null, false);

		assertTrue(asked[0].includeAudio);
		assertFalse(asked[0].includeVideo);
	}
}
