/*
 * Contract for the play side of a media stream, bound once by init to its parent stream and the
 * MediaStreamMap. MediaStreamFilePlay implements it by queuing names on a playlist and forwarding
 * almost every other call to a PlaylistPlayer.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts);
	public boolean play();
	public void close();
	public void reset(boolean flushSink);
	public void resetNoLookup();
	public void pause(int action, long timecode);
	public void pauseRaw(int action, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	/**
	 * setName, switchName and stopName share one parameter list. MediaStreamFilePlay scales a
	 * positive start or length by 1000 in setName, passes them unscaled in switchName, and ignores
	 * stopName entirely.
	 */
	public void setName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
