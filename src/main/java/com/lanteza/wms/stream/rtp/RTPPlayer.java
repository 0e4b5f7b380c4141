/*
 * Plays a single-entry playlist over RTP, releasing media packets no faster than real time. Each
 * play call reads from the stream's own media reader up to a maximum timecode. That maximum comes
 * from a wall-clock throttle: the start timecode plus the milliseconds elapsed. Audio (type 8) and
 * video (type 9) packets go to their tracks' packetizers, and each track that received packets is
 * then flushed once. A lock, which callers may replace, guards the throttle fields and the
 * cursor's write control. peekVODPackets looks ahead through a second, throwaway reader on the
 * first playlist node and its own cursor.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.Playlist;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistNode;
import com.lanteza.wms.stream.file.PlaylistPlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RTPPlayer extends PlaylistPlayer
{
	private Playlist playlist = null;
	private IMediaStream stream = null;
	/**
	 * Guards the throttle start fields and the cursor's maximum timecode; setLock swaps in a
	 * caller-supplied monitor.
	 */
	private Object lock = new Object();
	/**
	 * Shared by every play call, so any read state held in it carries over from one call to the
	 * next.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private long vodThrottleStartTC = 0;
	/**
	 * -1 means the throttle clock has not started yet; the first play call starts it.
	 */
	private long vodThrottleStartTime = -1;

	public RTPPlayer(Playlist playlist, IMediaStream stream)
	{
		super(playlist, stream);
		this.playlist = playlist;
		this.stream = stream;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getNextVideoSequence()
	{
		// Returns 1 when there is no usable track or packetizer.
		RTPTrack track = getTrack(9);
		return track == null ? 1 : track.getRTPPacketizer().getNextSequence();
	}

	public int getNextAudioSequence()
	{
		RTPTrack track = getTrack(8);
		return track == null ? 1 : track.getRTPPacketizer().getNextSequence();
	}

	// an MPEG-TS stream track carries both audio and video
	private RTPTrack getTrack(int type)
	{
		RTPStream rtpStream = stream.getRTPStream();
		RTPTrack track = rtpStream == null ? null : rtpStream.getStreamTrack();
		// A stream-level track takes precedence for both types; otherwise 8 picks the audio track
		// and any other type picks the video track.
		if (track == null && rtpStream != null)
			track = type == 8 ? rtpStream.getAudioTrack() : rtpStream.getVideoTrack();
		// A track without a packetizer counts as absent, so callers can use getRTPPacketizer
		// without a null check.
		return track == null || track.getRTPPacketizer() == null ? null : track;
	}

	// sends the packets that are due by the throttle clock through their tracks' packetizers
	@Override
	public int play(IMediaStream mediaStream, OutputStream out, AMFObj respAudioObj, AMFObj respVideoObj, AMFObj respDataObj, long[] pktStats)
	{
		RTPStream rtpStream = mediaStream.getRTPStream();
		IMediaReader reader = rtpStream == null ? null : rtpStream.getMediaReader();
		// Nothing is sent and 0 is returned while there is no reader or the stream is paused; the
		// throttle clock is not stopped meanwhile.
		if (reader == null || rtpStream.isPaused())
			return 0;
		// A positive value caps the timecode read; zero or less means no cap.
		long playEnd = rtpStream.getVODPlayLen();

		synchronized (lock)
		{
			// The clock starts on the first call, or restarts when the stream asks for a reset,
			// counting from the stream's VOD start timecode.
			if (vodThrottleStartTime < 0 || rtpStream.isResetPlayStream())
			{
				rtpStream.setResetPlayStream(false);
				resetVODThrottling(rtpStream.getVODStartTimeTC());
			}
			// the reader stops before the maximum timecode: this takes what is due now, up to the end of the play range
			long maxTC = vodThrottleStartTC + System.currentTimeMillis() - vodThrottleStartTime + 1;
			// Example: a clock started at timecode 10000 with 250 ms elapsed gives maxTC 10251;
			// with playEnd 10200 the cap becomes 10200.
			cursor.getWriteControl().setMaxTC(playEnd > 0 ? Math.min(maxTC, playEnd) : maxTC);
		}
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// Reads outside the lock, using the cap set just above.
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), pktStats, null);

		int size = 0;
		Set<RTPTrack> tracks = new HashSet<RTPTrack>();
		for (AMFPacket packet : packets)
		{
			// Only audio and video packets that have a usable track are sent; all other packets
			// are dropped and not counted in the size.
			RTPTrack track = packet.getType() == 8 || packet.getType() == 9 ? getTrack(packet.getType()) : null;
			if (track == null)
				continue;
			// The size is the sum of the byte counts the packetizers return.
			size += track.getRTPPacketizer().handleAMFPacket(out, mediaStream, track, packet, packet.getAbsTimecode());
			// Set for every sent packet, so the last one wins; peekVODPackets seeks from this
			// value when the stream has no reader.
			rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
			tracks.add(track);
		}
		// Each track that received packets is flushed once, even when audio and video share a
		// single stream track.
		for (RTPTrack track : tracks)
			size += track.getRTPPacketizer().flushPackets(out, mediaStream, track);
		return size;
	}

	/**
	 * Restarts the throttle clock at startTC from now, so the next play releases packets from
	 * there at real-time pace.
	 */
	public void resetVODThrottling(long startTC)
	{
		synchronized (lock)
		{
			vodThrottleStartTC = startTC;
			vodThrottleStartTime = System.currentTimeMillis();
		}
	}

	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// Only the first playlist entry is read; an empty playlist yields an empty list.
		PlaylistNode node = playlist.get(0);
		if (node == null)
			return packets;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String ext = node.getStreamExt();
		// This reader is separate from the stream's own, so peeking leaves the stream's reader and
		// this player's cursor untouched.
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, stream.getStreams().getVHost().getMediaReaders(), ext.toLowerCase());
		if (reader == null)
			return packets;

		try
		{
			String storagePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, ext, storagePath, node.getName());
			reader.open(storagePath, node.getName());
			// If open fails, the finally block still closes the reader and the empty list is
			// returned.
			if (!reader.isOpen())
				return packets;

			// from where the stream's own reader stands: its start, or where a pause left it
			long startTC = rtpStream.getVODLastTimeTC();
			IMediaReader streamReader = rtpStream.getMediaReader();
			if (streamReader != null)
				reader.setStreamPosition(streamReader.getStreamPosition());
			else if (startTC > 0)
			{
				// Without a stream reader, the peek seeks to the last sent timecode, and the
				// reported timecode replaces startTC so the window is measured from where the
				// reader lands. If seek returns null, startTC is kept and reading proceeds from
				// the reader's opened position.
				PlaylistSeekResult seekResult = reader.seek(startTC, 3);
				if (seekResult != null)
				{
					startTC = seekResult.getResultTimecode();
					reader.setStreamPosition(seekResult.getStreamPos());
				}
			}

			PlaylistCursor cursor = new PlaylistCursor();
			// Example: startTC 4000 and durationMs 2000 collect packets up to timecode 6000.
			cursor.getWriteControl().setMaxTC(startTC + durationMs);
			// The statistics array is local and its counts are discarded.
			reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		}
		finally
		{
			reader.close();
		}
		return packets;
	}
}
