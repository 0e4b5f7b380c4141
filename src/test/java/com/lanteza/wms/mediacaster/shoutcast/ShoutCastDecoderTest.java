/*
 * Checks that ShoutCastDecoder, after reset, decodes a second copy of a stream exactly as it
 * decoded the first. The input is an ICY response header followed by fixed-size frames, and
 * FrameCounter counts only the MP3 frames the decoder reports. A receiver subclass supplies a
 * proxied stream whose getName returns "test".
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ShoutCastDecoderTest
{
	static class FrameCounter implements IShoutCastFrameReceiver
	{
		int mp3Frames = 0;

		public void onHeaderData(Map<String, String> headerData) {}
		public void onMetaData(Map<String, String> metaData) {}
		public void onCodecConfigAAC(AACFrame frame, byte[] configData, long timecode) {}
		public void onFrameAAC(AACFrame frame, byte[] data, long offset) {}
		public void onFrameMP3(int sampleRate, int samplesPerFrame, int channels, byte[] syncWord, byte[] codecConfig, byte[] frameData) { mp3Frames++; }
		public void onTrim() {}
	}

	// an ICY response followed by 30 MPEG-1 layer III frames, 128 kbps at 44.1 kHz (417 bytes each)
	private static byte[] response()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("ICY 200 OK\r\nicy-name: test\r\n\r\n".getBytes());
		for (int i = 0; i < 30; i++)
		{
			// Only the first four bytes of each frame are set, and the rest stay zero.
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0x44;
			out.writeBytes(frame);
		}
		return out.toByteArray();
	}

	@Test
	public void resetDecoderReadsTheNextConnectionLikeTheFirst()
	{
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class},
			(proxy, method, args) -> method.getName().equals("getName") ? "test" : null);
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public IMediaStream getStream()
			{
				return stream;
			}
		};
		FrameCounter counter = new FrameCounter();
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, counter);
		byte[] data = response();

		decoder.addData(data, 0, data.length);
		int firstConnectionFrames = counter.mp3Frames;
		decoder.reset();
		counter.mp3Frames = 0;
		decoder.addData(data, 0, data.length);

		// Thirty frames are sent but 29 are reported, both for the first connection and again
		// after reset. Reset must clear enough decoder state for the second pass to give the same
		// count.
		assertEquals(29, firstConnectionFrames);
		assertEquals(firstConnectionFrames, counter.mp3Frames);
	}
}
