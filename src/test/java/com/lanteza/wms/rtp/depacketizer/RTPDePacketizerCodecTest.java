package com.lanteza.wms.rtp.depacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.jupiter.api.Test;

public class RTPDePacketizerCodecTest
{
	static RTPTrack track(int timescale)
	{
		RTPTrack track = new RTPTrack("trackID=1");
		RTPStream stream = new RTPStream(new RTPContext(null), "codec");
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		track.setStream(stream);
		track.setTimescale(timescale);
		track.setChannelCount(1);
		return track;
	}

	static byte[] packet(int seq, long timestamp, boolean marker, int... payload)
	{
		byte[] packet = RTPDepacketizingTest.rtpHeader(seq, timestamp, 1);
		packet[1] |= marker ? 0x80 : 0;
		byte[] data = new byte[packet.length + payload.length];
		System.arraycopy(packet, 0, data, 0, packet.length);
		for (int i = 0; i < payload.length; i++)
			data[packet.length + i] = (byte)payload[i];
		return data;
	}

	static long adjTimecodeAfter(IRTPTimecodeProvider depacketizer, RTPTrack track, byte[] data)
	{
		((IRTPDePacketizer)depacketizer).handleRTPPacket(null, track, data, 0, data.length);
		return depacketizer.getAdjTimecode(track);
	}

	@Test
	public void adpcmAudioProvidesItsTimecode()
	{
		RTPTrack track = track(8000);
		assertEquals(2000, adjTimecodeAfter(new RTPDePacketizerADPCM(), track, packet(1, 16000, true, 1, 2, 3, 4)));
	}
}
