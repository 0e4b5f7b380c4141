/*
 * Mutable state for one playlist run: the current node, the last timecodes sent per track, seek
 * bookkeeping, codec-config and sample-description tracking, and packet counters. It also owns the
 * write control and results objects for its whole life. Only the read-loop flags are synchronized:
 * enterReader, leaveReader, setInterruptPlay and isBreakLoop let another thread ask a running read
 * loop to stop. All other fields are unsynchronized. Setting any per-track last timecode also
 * updates lastTC and its fast-play-adjusted lastTCAdj.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistCursor
{
	/**
	 * Created once and never replaced; reset() clears writeResults but leaves writeControl as it
	 * is.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private PlaylistNode node = null;
	/**
	 * Null means no fast play, so calcTCAdj returns timecodes unchanged.
	 */
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * breakLoop becomes true only while inReader is true, and leaveReader clears both together.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;
	private boolean seeking = false;
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;

	private long startTC = 0;
	private long startTCOffset = 0;
	private long realStartTC = 0;
	private long realStartTime = 0;
	private long endTC = -1;
	private long lastTC = 0;
	private long lastTCAdj = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;

	private int seekType = 0;
	private int seekTarget = 3;
	private int seekVideoTarget = 2;
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;

	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	/**
	 * Both are -1 at start and again after resetSampleDesc or reset.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Compared by content in the compareAndSet methods; null at start and after reset.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	/**
	 * Marks a read loop as running; only while this holds does setInterruptPlay record a request.
	 */
	public synchronized void enterReader()
	{
		inReader = true;
	}

	/**
	 * Also clears breakLoop, so an interrupt that arrived near the end of one loop does not stop
	 * the next loop.
	 */
	public synchronized void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Interrupts are dropped when no read loop is active. A call made before enterReader or after
	 * leaveReader leaves breakLoop false.
	 */
	public synchronized void setInterruptPlay()
	{
		if (inReader)
			breakLoop = true;
	}

	/**
	 * Synchronized so the reading thread sees a flag set by another thread.
	 */
	public synchronized boolean isBreakLoop()
	{
		return breakLoop;
	}

	/**
	 * Clears per-run state: write results, packet counters, sample descriptions, stored codec
	 * configs, the key-frame wait, the forced video timecode, both seek positions and the seeking
	 * flag. Timecodes, start and end values, firstStream and similar flags, seekType and the seek
	 * type list are kept.
	 */
	public void reset()
	{
		writeResults.reset();
		resetPacketCounts();
		resetSampleDesc();
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		waitForKeyFrame = false;
		forceVideoTC = -1;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		seeking = false;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	/**
	 * Scales the distance from the fast-play start timecode by 1/|multiplier| and rounds it. For
	 * example, startTC 1000, multiplier 4 and timecode 9000 give 1000 + round(8000/4) = 3000.
	 * Because of Math.abs, timecode 200 with the same settings gives 1000 + 200 = 1200. Null
	 * settings or multiplier 0 return the timecode unchanged, so the division is never reached
	 * with 0.
	 */
	public long calcTCAdj(long timecode)
	{
		// Read once into a local so the null check and the later uses see the same settings
		// object.
		FastPlaySettings settings = fastPlaySettings;
		if (settings == null || settings.getMultiplier() == 0)
			return timecode;
		long base = settings.getStartTC();
		return base + Math.round(Math.abs(timecode - base) / Math.abs(settings.getMultiplier()));
	}

	/**
	 * Returns true when the new config equals the stored one byte for byte, with two nulls
	 * counting as equal, and always stores the new array reference. After reset the stored value
	 * is null, so the first non-null config returns false.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		boolean same = Arrays.equals(lastAudioCodecConfig, codecConfig);
		lastAudioCodecConfig = codecConfig;
		return same;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		boolean same = Arrays.equals(lastVideoCodecConfig, codecConfig);
		lastVideoCodecConfig = codecConfig;
		return same;
	}

	/**
	 * Stores the config without comparing, for example null to force the next compare to report a
	 * change.
	 */
	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * reset() sets this back to false.
	 */
	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	/**
	 * reset() turns this back to false.
	 */
	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	/**
	 * Separate from FastPlaySettings.getStartTC, which calcTCAdj uses as its base; changing this
	 * does not alter lastTCAdj.
	 */
	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	/**
	 * Starts at -1, and reset() does not change it.
	 */
	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * Recomputes lastTCAdj from the fast-play settings current at this call; later
	 * setFastPlaySettings calls do not recompute it.
	 */
	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
		this.lastTCAdj = calcTCAdj(lastTC);
	}

	public long getLastTCAdj()
	{
		return lastTCAdj;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	/**
	 * Also routes through setLastTC, so lastTC holds whichever timecode was set most recently
	 * across audio, video and broadcast.
	 */
	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		setLastTC(lastAudioTC);
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		setLastTC(lastVideoTC);
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		setLastTC(lastBroadcastTC);
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	/**
	 * Separate from lastTC: neither this setter nor incLastVideoFastTC touches lastTC or
	 * lastTCAdj.
	 */
	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		this.lastVideoFastTC += delta;
	}

	/**
	 * Starts at -1, and reset() restores -1.
	 */
	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	/**
	 * Returns a copy, so callers can change the list only through addSeekType and clearSeekTypes.
	 */
	public List<Integer> getSeekTypes()
	{
		return new ArrayList<Integer>(seekTypes);
	}

	/**
	 * Duplicates are kept; the list grows until clearSeekTypes, and reset() does not empty it.
	 */
	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	/**
	 * Plain int increment; past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
	 */
	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	/**
	 * These counters only go up; resetPacketCounts or reset sets all three back to 0.
	 */
	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}
}
