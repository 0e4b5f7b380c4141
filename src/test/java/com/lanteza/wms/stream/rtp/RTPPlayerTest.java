/*
 * Builds RTSP VOD streams whose frames come from a reader, plays them through the RTP player into
 * an in-memory buffer, and parses the interleaved output back into RTP fields. Frames are FLV
 * H.264 key frames. The reader is either a proxy over a fixed list or KeyFrameFile, which keeps
 * its own position. One interleaved H.264 track carries the frames through its packetizer. The
 * tests check sequence numbering, resuming after a pause from the saved reader position, and
 * stopping at the end of a Range.
 */
package com.lanteza.wms.stream.rtp;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class RTPPlayerTest
{
	// an FLV H.264 key frame holding one length-prefixed NAL unit
	static AMFPacket keyFrame(long timecode, int nalSize)
	{
		// The five-byte FLV video header and a four-byte NAL length come first, then the NAL unit
		// of nalSize bytes; the bytes not set stay zero.
		byte[] data = new byte[9 + nalSize];
		data[0] = 0x17;
		data[1] = 1;
		BufferUtils.intToByteArray(nalSize, data, 5, 4);
		// 0x65 is an H.264 NAL header for an IDR slice, so the packetizer sees a key-frame NAL.
		data[9] = 0x65;
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// a file of small H.264 key frames every 500 ms; its position is the index of the next frame
	public static class KeyFrameFile extends MediaStreamFilePlayTest.MP4StyleReader
	{
		/**
		 * Index of the next frame to write; it is also the position saved and restored through the
		 * stream position methods.
		 */
		private int next = 0;

		@Override
		public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] trackStats, FastPlaySettings fastPlaySettings)
		{
			// Writes each frame whose time, index times 500 ms, is below the maximum timecode; for
			// example, a maximum of 1200 writes frames at 0, 500 and 1000 and leaves next at 3.
			for (; next * 500 < writeControl.getMaxTC(); next++)
				packets.add(keyFrame(next * 500, 100));
			return 0;
		}

		@Override
		public IMediaReaderStreamPosition getStreamPosition()
		{
			// next goes in as the video sample, which setStreamPosition reads back.
			return new H264StreamPosition(-1, next, -1);
		}

		@Override
		public void setStreamPosition(IMediaReaderStreamPosition position)
		{
			// Only an H264StreamPosition is accepted; the cast throws for any other kind.
			next = (int)((H264StreamPosition)position).getVideoSample();
		}
	}

	// an RTSP VOD stream as SETUP leaves it: one interleaved H.264 track with its packetizer, its media stream played by the RTP player
	static MediaStreamDisconnected vodStream(RTPStream rtpStream, IApplicationInstance appInstance)
	{
		// The track is interleaved, with RTP on channel 2 and RTCP on channel 3; rtpPackets later
		// picks channel 2 out of the output.
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("trackID=2");
		rtpStream.addTrack(track);
		// Track type 9 matches the AMF packet type of the video frames.
		track.setTrackType(9);
		// On a 90 kHz clock, a frame at 500 ms gets timestamp 45000.
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance, rtpStream.getSession());
		track.setRTPPacketizer(packetizer);

		MediaStreamMap streams = new MediaStreamMap(appInstance);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streams, 1, new WMSProperties());
		MediaStreamRTPPlay play = new MediaStreamRTPPlay();
		play.init(stream, streams);
		stream.setPlayer(play);
		stream.setRTPStream(rtpStream);
		return stream;
	}

	// an RTSP VOD stream of a KeyFrameFile, set up as vodStream does, its RTP stream and session joined to the application and vhost
	static MediaStreamDisconnected fileVodStream(IApplicationInstance appInstance, IVHost vhost) throws Exception
	{
		KeyFrameFile file = new KeyFrameFile();
		RTPStream rtpStream = new RTPStream(new RTPContext(null), "vod")
		{
			@Override
			public IMediaReader getMediaReader()
			{
				return file;
			}

			@Override
			public IApplicationInstance getAppInstance()
			{
				return appInstance;
			}
		};
		MediaStreamDisconnected stream = vodStream(rtpStream, appInstance);
		rtpStream.getSession().setAppInstance(appInstance);
		rtpStream.getSession().setVHost(vhost);
		// vodStream links only the media stream to the RTP stream; setting the RTP stream's
		// private field by reflection links it back the other way.
		java.lang.reflect.Field streamField = RTPStream.class.getDeclaredField("stream");
		streamField.setAccessible(true);
		streamField.set(rtpStream, stream);
		return stream;
	}

	// the RTP packets of a track's channel in an interleaved RTSP stream, each as {sequence number, timestamp, marker and payload type}
	static List<long[]> rtpPackets(byte[] sent, int channel)
	{
		List<long[]> packets = new ArrayList<long[]>();
		// Each interleaved frame is a dollar sign, the channel, a two-byte length and the RTP
		// packet, so the step is 4 plus that length.
		for (int pos = 0; pos < sent.length; pos += 4 + BufferUtils.byteArrayToInt(sent, pos + 2, 2))
		{
			assertEquals('$', sent[pos]);
			if (sent[pos + 1] == channel)
				packets.add(new long[]{BufferUtils.byteArrayToLong(sent, pos + 6, 2), BufferUtils.byteArrayToLong(sent, pos + 8, 4), sent[pos + 5] & 0xFF});
		}
		return packets;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void h264FrameThatIsDueGoesOutAsRTPPacketsNumberedByThePacketizer()
	{
		List<AMFPacket> file = new ArrayList<AMFPacket>(List.of(keyFrame(0, 3000), keyFrame(10000, 100)));
		// Every call on this reader proxy is treated as writePackets: it moves frames below the
		// write control's maximum timecode from the list into the packet list, so the frame at 10
		// s stays behind.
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
		MediaStreamDisconnected stream = vodStream(rtpStream, (IApplicationInstance)MediaStreamFilePlayTest.proxy(IApplicationInstance.class, Map.of("getRTPProperties", new WMSProperties())));
		MediaStreamRTPPlay play = (MediaStreamRTPPlay)stream.getPlayer();
		// Before anything is played, the packetizer's next video sequence number is 1.
		assertEquals(1, play.getInternalPlayer().getNextVideoSequence());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.getPlayer().play(out, null, null, null, new long[8]);
		assertEquals(1, file.size());

		List<long[]> sent = rtpPackets(out.toByteArray(), 2);
		// The 3000-byte frame is split into three packets numbered 1 to 3; only the last one has
		// the marker bit 0x80 on payload type 97.
		assertEquals(3, sent.size());
		for (int i = 0; i < sent.size(); i++)
		{
			assertEquals(i + 1, sent.get(i)[0]);
			assertEquals(i == 2 ? 0x80 | 97 : 97, sent.get(i)[2]);
		}
		// The player's next sequence number follows the packetizer's, so the next packet would be
		// number 4.
		assertEquals(4, play.getInternalPlayer().getNextVideoSequence());
	}

	@Test
	public void playWithoutRangeAfterPauseGoesOnFromWhereThePauseLeftTheFile() throws Exception
	{
		MediaReaderList readers = new MediaReaderList();
		// Registers KeyFrameFile as the reader class for the mp4 extension that the stream is
		// given below.
		readers.getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", KeyFrameFile.class.getName()));
		IVHost vhost = (IVHost)MediaStreamFilePlayTest.proxy(IVHost.class, Map.of("getMediaReaders", readers));
		IApplicationInstance appInstance = (IApplicationInstance)MediaStreamFilePlayTest.proxy(IApplicationInstance.class, Map.of("getVHost", vhost,
			"getStreamProperties", new WMSProperties(), "getMediaReaderProperties", new WMSProperties(), "getRTPProperties", new WMSProperties(), "getStreamStoragePath", "", "getApplication", MediaStreamFilePlayTest.proxy(IApplication.class, Map.of())));
		MediaStreamDisconnected stream = fileVodStream(appInstance, vhost);
		RTPStream rtpStream = stream.getRTPStream();
		rtpStream.setStreamName("vod");
		rtpStream.setStreamExt("mp4");

		// PLAY sends the frame at 0 and leaves the file at the frame of 500 ms; PAUSE; PLAY without a Range goes on from there
		rtpStream.play(new RTPRequestStatus());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.getPlayer().play(out, null, null, null, new long[8]);
		// The first packet carries timestamp 0 for the frame at 0 ms.
		assertEquals(0, rtpPackets(out.toByteArray(), 2).get(0)[1]);
		rtpStream.pause(new RTPRequestStatus());
		RTPStreamPlayResult result = rtpStream.play(new RTPRequestStatus());
		// 0.5 s is where the pause left the file; at 90 kHz that is 45000, the value at the end of
		// RTP-Info.
		assertEquals(0.5, result.getRangeStart());
		assertTrue(result.getRTPInfo().endsWith("45000"), result.getRTPInfo());

		out.reset();
		stream.getPlayer().play(out, null, null, null, new long[8]);
		List<long[]> sent = rtpPackets(out.toByteArray(), 2);
		// Numbering goes on at 2 after the single packet sent before the pause, and the timestamp
		// resumes at 45000.
		assertEquals(List.of(2L, 45000L), List.of(sent.get(0)[0], sent.get(0)[1]));
	}

	@Test
	public void playRangeEndingBeforeTheFileEndStopsTheFileThere() throws Exception
	{
		IVHost vhost = (IVHost)MediaStreamFilePlayTest.proxy(IVHost.class, Map.of());
		IApplicationInstance appInstance = (IApplicationInstance)MediaStreamFilePlayTest.proxy(IApplicationInstance.class, Map.of("getRTPProperties", new WMSProperties(),
			"getVHost", vhost, "getApplication", MediaStreamFilePlayTest.proxy(IApplication.class, Map.of())));
		MediaStreamDisconnected stream = fileVodStream(appInstance, vhost);
		RTPStream rtpStream = stream.getRTPStream();

		// PLAY with Range npt=0-1.2 of a 10 s file; the clock then stands well past the range end
		rtpStream.play(new RTPRequestStatus(), 0, 1.2);
		MediaStreamRTPPlay play = (MediaStreamRTPPlay)stream.getPlayer();
		play.getInternalPlayer().resetVODThrottling(5000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.getPlayer().play(out, null, null, null, new long[8]);
		List<long[]> sent = rtpPackets(out.toByteArray(), 2);
		// Frames at 0, 500 and 1000 ms fall within 1.2 s and each fits one packet; the frame at
		// 1500 ms is not sent, and the last timestamp, 1000 ms at 90 kHz, is 90000.
		assertEquals(3, sent.size());
		assertEquals(90000, sent.get(2)[1]);
	}
}
