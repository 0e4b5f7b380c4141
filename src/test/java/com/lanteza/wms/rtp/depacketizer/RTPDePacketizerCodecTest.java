/*
 * Feeds single RTP packets to several audio and video depacketizers and checks the timecode each
 * one derives, plus some calls it makes on the media stream. The media stream is a dynamic proxy
 * that stores the first argument of each call under the method name in streamCalls, so a later
 * call with the same name overwrites an earlier one. packet builds on the shared RTP header helper
 * and sets the marker bit.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class RTPDePacketizerCodecTest
{
	/**
	 * Filled by the proxy made in track; holds only the latest first argument for each method
	 * name, or null for calls with no arguments.
	 */
	Map<String, Object> streamCalls = new HashMap<String, Object>();

	RTPTrack track(int timescale)
	{
		IMediaStream mediaStream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaStream.class}, (proxy, method, args) -> {
			streamCalls.put(method.getName(), args == null ? null : args[0]);
			Class<?> type = method.getReturnType();
			// A primitive return type gets its default value, zero or false, read from a fresh
			// one-element array, because a proxy handler that returns null for a primitive makes
			// the call throw.
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		});
		RTPTrack track = new RTPTrack("trackID=1");
		RTPStream stream = new RTPStream(new RTPContext(null), "codec")
		{
			@Override
			public IMediaStream getStream()
			{
				return mediaStream;
			}
		};
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		track.setStream(stream);
		track.setTimescale(timescale);
		track.setChannelCount(1);
		return track;
	}

	static byte[] packet(int seq, long timestamp, boolean marker, int... payload)
	{
		byte[] packet = RTPDepacketizingTest.rtpHeader(seq, timestamp, 1);
		// The marker is the top bit of the second RTP header byte.
		packet[1] |= marker ? 0x80 : 0;
		byte[] data = new byte[packet.length + payload.length];
		System.arraycopy(packet, 0, data, 0, packet.length);
		for (int i = 0; i < payload.length; i++)
			data[packet.length + i] = (byte)payload[i];
		return data;
	}

	/**
	 * The depacketizer must implement both interfaces, or the cast throws.
	 */
	static long adjTimecodeAfter(IRTPTimecodeProvider depacketizer, RTPTrack track, byte[] data)
	{
		((IRTPDePacketizer)depacketizer).handleRTPPacket(null, track, data, 0, data.length);
		return depacketizer.getAdjTimecode(track);
	}

	@Test
	public void adpcmAudioProvidesItsTimecode()
	{
		RTPTrack track = track(8000);
		// 16000 ticks at 8000 Hz is 2 s, so the adjusted timecode is 2000 ms.
		assertEquals(2000, adjTimecodeAfter(new RTPDePacketizerADPCM(), track, packet(1, 16000, true, 1, 2, 3, 4)));
	}

	@Test
	public void g711AudioProvidesItsTimecode()
	{
		RTPTrack track = track(8000);
		assertEquals(1000, adjTimecodeAfter(new RTPDePacketizerG711ALaw(), track, packet(1, 8000, true, 0xD5, 0xD5)));
		assertEquals(7, streamCalls.get("setPublishAudioCodecId"));
	}

	@Test
	public void mpegtsStreamTypesMapToCodecs()
	{
		assertEquals(7, RTPDePacketizerMPEGTS.streamTypeToVideoCodec(0x1B));
		assertEquals(11, RTPDePacketizerMPEGTS.streamTypeToVideoCodec(0x02));
		assertEquals(10, RTPDePacketizerMPEGTS.streamTypeToAudioCodec(0x0F));
		assertEquals(2, RTPDePacketizerMPEGTS.streamTypeToAudioCodec(0x03));
		assertEquals(-1, RTPDePacketizerMPEGTS.streamTypeToAudioCodec(0x1B));
	}

	@Test
	public void h263VideoProvidesItsTimecode()
	{
		RTPTrack track = track(90000);
		// 90000 ticks on a 90 kHz clock is one second; the marker is clear, yet the timecode is
		// already set after this single packet.
		assertEquals(1000, adjTimecodeAfter(new RTPDePacketizerRFC2190H263(), track, packet(1, 90000, false, 0x04, 0, 0x80, 2)));
	}

	@Test
	public void mp3AudioProvidesItsTimecode()
	{
		RTPTrack track = track(90000);
		// The four zero bytes are the MPEG audio payload header that comes before the frame;
		// 180000 ticks at 90 kHz gives 2000 ms.
		assertEquals(2000, adjTimecodeAfter(new RTPDePacketizerRFC2250MP3(), track, packet(1, 180000, true, 0, 0, 0, 0, 0xFF, 0xFB, 0x90, 0x64, 0, 0)));
	}

	@Test
	public void vp8KeyFrameIsMarkedFromItsFrameHeader()
	{
		RTPTrack track = track(90000);
		RTPDePacketizerVP8 depacketizer = new RTPDePacketizerVP8();
		byte[] first = packet(1, 3000, false, 0x90, 0x80, 0x80, 0x01, 0x50, 0x02, 0x00, 0x9D, 0x01, 0x2A);
		byte[] last = packet(2, 3000, true, 0x80, 0x80, 0x80, 0x01, 7, 8);
		depacketizer.handleRTPPacket(null, track, first, 0, first.length);
		depacketizer.handleRTPPacket(null, track, last, 0, last.length);
		// Expected: a five-byte header whose first byte marks a key frame, then both payloads
		// without their four-byte descriptors.
		assertArrayEquals(new byte[]{0x18, 1, 0, 0, 0, 0x50, 0x02, 0x00, (byte)0x9D, 0x01, 0x2A, 7, 8}, (byte[])streamCalls.get("addVideoData"));
	}
}
