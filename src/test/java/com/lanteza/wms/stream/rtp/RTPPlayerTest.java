package com.lanteza.wms.stream.rtp;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class RTPPlayerTest
{
	// an FLV H.264 key frame holding one length-prefixed NAL unit
	static AMFPacket keyFrame(long timecode, int nalSize)
	{
		byte[] data = new byte[9 + nalSize];
		data[0] = 0x17;
		data[1] = 1;
		BufferUtils.intToByteArray(nalSize, data, 5, 4);
		data[9] = 0x65;
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void h264FrameThatIsDueGoesOutAsRTPPacketsNumberedByThePacketizer()
	{
		List<AMFPacket> file = new ArrayList<AMFPacket>(List.of(keyFrame(0, 3000), keyFrame(10000, 100)));
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaReader.class}, (proxy, method, args) -> {
			long maxTC = ((PlaylistWriteControl)args[2]).getMaxTC();
			while (!file.isEmpty() && file.get(0).getAbsTimecode() < maxTC)
				((List<AMFPacket>)args[0]).add(file.remove(0));
			return 0;
		});
		// as a PLAY request leaves it: the range seek has opened the reader, the stream is not paused
		RTPStream rtpStream = new RTPStream(new RTPContext(null), "vod")
		{
			@Override
			public IMediaReader getMediaReader()
			{
				return reader;
			}

			@Override
			public boolean isPaused()
			{
				return false;
			}
		};
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("trackID=2");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init((IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class},
			(proxy, method, args) -> method.getName().equals("getRTPProperties") ? new WMSProperties() : null), rtpStream.getSession());
		track.setRTPPacketizer(packetizer);

		MediaStreamMap streams = new MediaStreamMap(null);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streams, 1, new WMSProperties());
		MediaStreamRTPPlay play = new MediaStreamRTPPlay();
		play.init(stream, streams);
		stream.setPlayer(play);
		stream.setRTPStream(rtpStream);
		assertEquals(1, play.getInternalPlayer().getNextVideoSequence());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.getPlayer().play(out, null, null, null, new long[8]);
		assertEquals(1, file.size());

		byte[] sent = out.toByteArray();
		int rtpPackets = 0;
		for (int pos = 0; pos < sent.length; pos += 4 + BufferUtils.byteArrayToInt(sent, pos + 2, 2))
		{
			assertEquals('$', sent[pos]);
			if (sent[pos + 1] != 2)
				continue;
			rtpPackets++;
			assertEquals(rtpPackets, BufferUtils.byteArrayToInt(sent, pos + 6, 2));
			assertEquals(rtpPackets == 3 ? 0x80 | 97 : 97, sent[pos + 5] & 0xFF);
		}
		assertEquals(3, rtpPackets);
		assertEquals(4, play.getInternalPlayer().getNextVideoSequence());
	}
}
