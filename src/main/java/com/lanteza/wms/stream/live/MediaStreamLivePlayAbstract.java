/*
 * Fronts a live play stream with a pluggable ILivePlayer: every play, pause, seek, name and
 * lifecycle call goes straight to player, and its result comes back unchanged. init records the
 * parent stream and the map and hands them on to the player when one is present, so a subclass
 * sets player before init, as MediaStreamLivePlay does in its constructor. The lock and
 * last-timecode getters of ILivePlayer are not forwarded here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	/**
	 * Supplied by subclasses. Every delegating method dereferences it without a null check, so it
	 * must be set before any of them is called.
	 */
	protected ILivePlayer player = null;
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
		// This is the only guard on player: a subclass that has not yet installed one can still be
		// initialised, but that player then never receives stream and streams.
		if (player != null)
			player.init(stream, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * Takes packetizer and repeater names but does nothing in this class.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return player.play(stream, out, audioObj, videoObj, dataObj, sendCounts);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return player.play(out, audioObj, videoObj, dataObj, sendCounts);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void close()
	{
		player.close();
	}

	public void reset(boolean flushSink)
	{
		player.reset(flushSink);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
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

	public void setName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, newName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, newName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, newName, ext, queryStr, playStart, playLen, playTransition);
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
