/*
 * Exercises the frame bookkeeping of TranscoderSessionVideo and TranscoderSessionAudio. Decoder
 * buffers are handed out as frames are sent and freed as frames complete. Encoder frames stay busy
 * until every encoder using them is done, and identical encoder frame sizes are shared.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class TranscoderSessionVideoTest
{
	@Test
	public void decoderWaitsForAFreeBuffer()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.setDecoderTotalFrames(2);
		assertFalse(session.isDecoderWorkWaiting());
		session.addPacket(new TranscoderAMFPacketHolder(null));
		assertTrue(session.isDecoderWorkWaiting());

		assertEquals(0, session.getDecoderNextFrame());
		session.incDecoderSentFrames();
		assertEquals(1, session.getDecoderNextFrame());
		session.incDecoderSentFrames();
		// With both buffers sent and none finished there is no free frame, shown as -1, and the
		// queued packet no longer counts as waiting work.
		assertEquals(-1, session.getDecoderNextFrame());
		assertFalse(session.isDecoderWorkWaiting());

		session.incDecoderCurrentFrame();
		// Frame numbers keep counting up rather than wrapping back to 0.
		assertEquals(2, session.getDecoderNextFrame());
	}

	@Test
	public void encoderBufferIsFreedWhenAllEncodersAreDoneInOrder()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.setEncoderTotalFrames(2);
		session.incEncoderSentFrames();
		session.addEncoderFrameCounter(0, 2);
		session.incEncoderSentFrames();
		session.addEncoderFrameCounter(1, 1);
		// Frame 0 is held by two encoders and frame 1 by one, so with both buffers busy the next
		// frame is -1.
		assertEquals(-1, session.getEncoderNextFrame());

		session.markEncoderFrameDone(1);
		// Finishing frame 1 frees nothing while frame 0 is still held.
		assertEquals(-1, session.getEncoderNextFrame());
		session.markEncoderFrameDone(0);
		assertEquals(-1, session.getEncoderNextFrame());
		session.markEncoderFrameDone(0);
		// Frame 0 is freed only after both of its encoders mark it done, and then frame 2 becomes
		// available.
		assertEquals(2, session.getEncoderNextFrame());
	}

	@Test
	public void audioDecoderWindowIsFreedWhenAllEncodersAreDone()
	{
		TranscoderSessionAudio session = new TranscoderSessionAudio();
		session.setDecoderTotalFrames(1);
		session.incDecoderSentFrames();
		session.addEncoderFrameCounter(0, 1);
		assertEquals(-1, session.getDecoderNextFrame());

		session.markEncoderAllFramesDone();
		assertEquals(1, session.getDecoderNextFrame());
	}

	@Test
	public void sameFrameSizeIsSharedByDestinations()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.addEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 3, null, null, TranscoderStream.FOURCC_YV12, 2));
		session.addEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 3, null, null, TranscoderStream.FOURCC_YV12, 2));
		session.addEncoderFrameSize(new TranscoderVideoFrameSize(320, 180, 3, null, null, TranscoderStream.FOURCC_YV12, 2));
		// The two identical 640x360 sizes collapse into one entry, and 320x180 is a second.
		assertEquals(2, session.getEncoderFrameSizes().size());
	}
}
