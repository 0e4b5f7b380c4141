/*
 * Defines a player that writes stream packets to an output and accepts playback control: play,
 * pause, seek, buffer time, and name set, switch and stop requests that carry a start, a length
 * and a transition. getLock and setLock let callers share one monitor object with the player.
 * MediaStreamLivePlayAbstract forwards its calls to an instance of this interface, and
 * NullLivePlayer implements it with no effect.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public Object getLock();
	public void setLock(Object lock);
	/**
	 * Both int-returning play forms take a sendCounts array from the caller; NullLivePlayer
	 * returns 0 from each.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void close();
	public void reset(boolean flushSink);
	public void resetNoLookup();
	public void pause(int action, long timecode);
	public void pauseRaw(int action, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void setName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public long getLastTimecodeOffset();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public int getLastVideoFilter();
}
