/*
 * File-backed play that queues names on a Playlist and forwards every playback call to a
 * PlaylistPlayer built over that same Playlist. init must run before anything else: player stays
 * null until then, so every forwarding method would throw a NullPointerException. The Playlist
 * instance is created once and only cleared, never reassigned here, so the player keeps seeing
 * entries added later.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer player = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
		this.player = createPlayer(playlist, stream);
	}

	/**
	 * Override point for a different player; it runs inside init after parent and streams are set.
	 */
	protected PlaylistPlayer createPlayer(Playlist playlist, IMediaStream stream)
	{
		return new PlaylistPlayer(playlist, stream);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean isThrottled()
	{
		return true;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public void setName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Transition codes 1 and 3 drop everything queued before adding the new entry; any other
		// code appends after the existing entries.
		if (playTransition == 1 || playTransition == 3)
			playlist.clear();
		// Positive start and length are multiplied by 1000, for example 2.5 becomes 2500.0. Zero
		// and negative values pass through unscaled, for example -2 stays -2.
		double startMs = playStart > 0 ? playStart * 1000.0 : playStart;
		double lenMs = playLen > 0 ? playLen * 1000.0 : playLen;
		playlist.add(new PlaylistNode(name, ext, queryStr, startMs, lenMs, playTransition));
	}

	/**
	 * Unlike setName, this leaves the playlist alone and hands the raw start and length to the
	 * player without scaling.
	 */
	public void switchName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, newName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return player.play(parent, out, audioObj, videoObj, dataObj, sendCounts);
	}

	public boolean play()
	{
		return player.play();
	}

	/**
	 * Closing is a reset that flushes the sink; resetNoLookup performs the same reset without
	 * flushing.
	 */
	public void close()
	{
		player.reset(true);
	}

	public void reset(boolean flushSink)
	{
		player.reset(flushSink);
	}

	public void resetNoLookup()
	{
		player.reset(false);
	}

	public void pause(int action, long timecode)
	{
		player.pause(action, timecode);
	}

	public void pauseRaw(int action, long timecode)
	{
		player.pauseRaw(action, timecode);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}
