/*
 * Implements ILivePlayer with no effect. Control calls return at once, play reports nothing sent,
 * length and size are zero, and the last-sent timecodes are -1. It fits where a player object is
 * required but nothing should be played.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Each instance gets its own monitor until setLock replaces it, which lets a caller make this
	 * player share one lock object with other code.
	 */
	protected Object lock = new Object();

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void close()
	{
	}

	public void reset(boolean flushSink)
	{
	}

	public void resetNoLookup()
	{
	}

	public void pause(int action, long timecode)
	{
	}

	public void pauseRaw(int action, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void setName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	public long getLastSentAudioTC()
	{
		// -1 means nothing has been sent, the same unset convention NullLiveReceiver's timecode
		// getters use.
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public int getLastVideoFilter()
	{
		// 7 is the same value PlaylistWriteControl uses as its default video filter.
		return 7;
	}
}
