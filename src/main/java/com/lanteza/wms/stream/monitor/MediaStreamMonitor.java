/*
 * Periodically inspects a media stream's list of play packets and reduces what it finds to one
 * integer health state. Each monitor() pass uses sequence numbers to pick out the packets added
 * since the previous pass. It checks the timecode jumps within each video, audio and data track
 * against positive and negative tolerances, and checks the drift between the latest video and
 * audio timecodes. It then applies wall-clock timeouts for stream start, stream stall and
 * per-track start or stall. init() sets the stream before monitoring begins, and reset() returns
 * everything to the not-started state. The tracking fields, thresholds and stream reference are
 * read and written under one shared lock by monitor(), reset(), setStream() and the getters and
 * setters.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor {
	
	/**
	 * Set by init() when the logger has debug enabled; when true, each monitor() pass logs a
	 * one-line summary of its counts and flags.
	 */
	public boolean debugLog = false;
	
	/**
	 * Health codes written to healthState: 0 is healthy, 1 is the state before any packets are
	 * seen, and every other code is a fault chosen by monitor(); healthStateToName maps a code to
	 * a label.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * Guards the monitoring state; getLock() exposes it so a caller can hold the same monitor
	 * across several calls.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;

	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the last packet examined; -1 means none yet, so the next pass scans the
	 * whole packet list.
	 */
	protected long lastSeq = -1;
	/**
	 * The TC fields hold each track's last packet absolute timecode, and the RT fields hold the
	 * wall-clock millis of the pass that saw it; -1 means not seen yet.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last pass that found new packets; the stream-stall timeout is
	 * measured from here.
	 */
	protected long lastNewPacketsRT = -1;
	/**
	 * Wall-clock time of the first pass since construction or reset(); the stream, video and audio
	 * start timeouts are measured from it.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	protected boolean isStreamStarted = false;
	/**
	 * Running totals of tolerance violations, counted whether or not the matching enable flag is
	 * set, and zeroed only by reset().
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Timeouts in milliseconds, compared against differences of System.currentTimeMillis(); a
	 * value of zero or less disables that check.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * A forward jump above PosTolerance or a backward step below NegTolerance is counted; the
	 * Enable flag only decides whether it changes healthState.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	/**
	 * Largest allowed absolute gap, in timecode units, between the latest video and the latest
	 * audio timecode.
	 */
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * Stores the stream without taking the lock and turns on debugLog when debug logging is
	 * enabled.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
		{
			debugLog = true;
		}		
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Drops the stream reference, so later monitor() passes skip the packet scan and only the
	 * timeout logic runs; this is not done under the lock.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Forgets the last sequence, timecodes and wall-clock times so the next scan starts fresh;
	 * counters, start flags and healthState are left alone.
	 */
	private final void clearTrackingState()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs the stream context, then under the lock restores the not-started state, clears tracking
	 * data and zeroes every violation counter.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.insert("", 7 + 87)+getStreamContext()+"");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;

			clearTrackingState();
			
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Used only for log text; it returns a fixed string when no stream is attached.
	 */
	private final String getStreamContext()
	{
		if (stream == null)
			return Base64.replace(65 - 32, "");
		return stream.getContextStr();
	}

	/**
	 * Runs one pass: scans new packets, then picks at most one fault code, and each later timeout
	 * check runs only while no earlier one has set newState.
	 */
	public void monitor()
	{
		// monitorInterval is the time since the previous pass (0 on the first pass) and is only
		// reported in the debug log; these timestamps are updated outside the lock.
		long sTC = System.currentTimeMillis();
		long monitorInterval = 0;
		if (lastMonitorTC > 0)
			monitorInterval = sTC - lastMonitorTC;
		lastMonitorTC = sTC;
		
		if (firstMonitorTC < 0)
			firstMonitorTC = sTC;
		
		long firstSeq = -1;
		long newSeq = -1;
		try
		{
			// -1 means no fault found yet in this pass.
			int newState = -1;
			boolean newPacket = false;
			boolean newPackets = false;
			int newPacketCount = 0;
			int newAudioCount = 0;
			int newVideoCount = 0;
			int newDataCount = 0;
			boolean videoOutOfPosTolerance = false;
			boolean audioOutOfPosTolerance = false;
			boolean dataOutOfPosTolerance = false;
			boolean videoOutOfNegTolerance = false;
			boolean audioOutOfNegTolerance = false;
			boolean dataOutOfNegTolerance = false;
			boolean avSyncOutOfTolerance = false;
			long newAudioTC = 0;
			long newVideoTC = 0;
			long newDataTC = 0;
			synchronized(lock)
			{
				if (stream != null)
				{
			        List<AMFPacket> packets = stream.getPlayPackets();
					if (packets != null)
					{
						int packetCount = packets.size();
						if (packetCount > 0)
						{
							newPackets = true;
							AMFPacket lastPacket = packets.get(packetCount - 1);
							// Resume index assumes consecutive sequence numbers; e.g. 10 packets,
							// last seq 105, lastSeq 100 gives pos 10-5=5, so indices 5..9 (seqs
							// 101..105) are new.
							int pos = 0;
							if (lastSeq >= 0)
								pos = (int)(packetCount-(lastPacket.getSeq()-lastSeq));
							// A negative pos means more packets arrived than the list now holds;
							// e.g. 10 packets, last seq 130, lastSeq 100 gives -20, so tracking is
							// cleared and the whole list is rescanned without comparing against
							// old timecodes.
							if (pos < 0)
							{
								clearTrackingState();
								pos = 0;
							}
							for(int i=pos; i<packetCount; i++)
							{
								AMFPacket packet = packets.get(i);
								lastSeq = packet.getSeq();
								newPacketCount++;

								int type = packet.getType();
								long TC = packet.getAbsTimecode();

								if (firstSeq < 0)
									firstSeq = lastSeq;
								newSeq = lastSeq;
								
								// Type codes 9, 8, 15 and 18 are tracked; any other type still
								// advances lastSeq and the counts but touches no timecode state.
								switch(type)
								{
								case 9: // video
									if (lastVideoTC >= 0)
									{
										// Example: lastVideoTC 10000 and TC 13500 give a delta of
										// 3500, above 3000, so it is flagged as positive; TC 9400
										// gives -600, below -500, so it is flagged as negative.
										if (TC - lastVideoTC > streamMonitorVideoTCPosTolerance)
										{
											videoOutOfPosTolerance = true;
											// Keeps the delta of the latest offending packet in
											// this pass, for the debug log only.
											newVideoTC = TC - lastVideoTC;
											videoOutOfToleranceCount++;
										}
										else if (TC - lastVideoTC < streamMonitorVideoTCNegTolerance)
										{
											videoOutOfNegTolerance = true;
											newVideoTC = TC - lastVideoTC;
											videoOutOfToleranceCount++;
										}
									}
									lastVideoTC = TC;
									lastVideoRT = sTC;
									newVideoCount++;
									break;
									
								case 8: // audio
									if (lastAudioTC >= 0)
									{
										if (TC - lastAudioTC > streamMonitorAudioTCPosTolerance)
										{
											audioOutOfPosTolerance = true;
											newAudioTC = TC - lastAudioTC;
											audioOutOfToleranceCount++;
										}
										else if (TC - lastAudioTC < streamMonitorAudioTCNegTolerance)
										{
											audioOutOfNegTolerance = true;
											newAudioTC = TC - lastAudioTC;
											audioOutOfToleranceCount++;
										}
									}
									lastAudioTC = TC;
									lastAudioRT = sTC;
									newAudioCount++;
									break;
									
								case 15: // data (AMF3)
								case 18: // data (AMF0)
									if (lastDataTC >= 0)
									{
										if (TC - lastDataTC > streamMonitorDataTCPosTolerance)
										{
											dataOutOfPosTolerance = true;
											newDataTC = TC - lastDataTC;
											dataOutOfToleranceCount++;
										}
										else if (TC - lastDataTC < streamMonitorDataTCNegTolerance)
										{
											dataOutOfNegTolerance = true;
											newDataTC = TC - lastDataTC;
											dataOutOfToleranceCount++;
										}
									}
									lastDataTC = TC;
									lastDataRT = sTC;
									newDataCount++;
									break;
								}
								
								// Once both tracks have a timecode, every audio or video packet
								// rechecks drift; e.g. video 20000 and audio 18000 differ by 2000,
								// above 1500, so it is flagged.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if (type == 9 || type == 8)
									{
										if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											avSyncOutOfTolerance = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
							}
							
							// newPacket differs from newPackets: a non-empty list whose packets
							// were all seen before sets newPackets but not newPacket.
							if (newPacketCount > 0)
								newPacket = true;
						}
					}
				}
				
				// Any non-empty packet list marks the stream as started; until then, exceeding the
				// start timeout since the first pass reports a startup timeout.
				if (!isStreamStarted)
				{
					if (newPackets)
					{
						isStreamStarted = true;
					}
					else
					{
						if ((sTC - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout>0)
							newState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}

				// Stall check: a pass with no new packets for longer than
				// streamMonitorStreamTimeout since lastNewPacketsRT reports a stream timeout.
				if (isStreamStarted && newState < 0)
				{
					if (newPacket)
						lastNewPacketsRT = sTC;
					else
					{
						if ((sTC - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout>0)
							newState = MONITORSTATE_STREAMTIMEOUT;
					}
					
					if (newState < 0)
					{
						// Before any video is seen, the video start timeout is measured from the
						// first pass; after that, a pass with no new video measures from
						// lastVideoRT.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && (sTC - firstMonitorTC) > streamMonitorVideoStartTimeout)
								newState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else if (newVideoCount <= 0)
						{
							if (streamMonitorVideoTimeout > 0 && (sTC - lastVideoRT) > streamMonitorVideoTimeout)
								newState = MONITORSTATE_VIDEOTIMEOUT;
						}

						if (newState < 0)
						{
							// The same two-phase rule as video, applied to audio with its own
							// timeouts.
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && (sTC - firstMonitorTC) > streamMonitorAudioStartTimeout)
									newState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (newAudioCount <= 0)
							{
								if (streamMonitorAudioTimeout > 0 && (sTC - lastAudioRT) > streamMonitorAudioTimeout)
									newState = MONITORSTATE_AUDIOTIMEOUT;
							}

							if (newState < 0)
							{
								// check timecode tolerance errors
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoOutOfNegTolerance)
										newState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoOutOfPosTolerance)
										newState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioOutOfNegTolerance)
										newState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioOutOfPosTolerance)
										newState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataOutOfNegTolerance)
										newState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataOutOfPosTolerance)
										newState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
										newState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}

				// apply a detected state, or mark a started stream as healthy
				if (newState >= 0)
				{
					// healthState changes only when a fault was found or the stream has started; a
					// not-started stream that has not hit its timeout keeps its previous state.
					healthState = newState;
				}
				else if (isStreamStarted)
				{
					healthState = MONITORSTATE_HEALTHY;
				}

				if (debugLog)
				{
					// The summary is built and logged while the lock is held, so it reflects a
					// consistent snapshot of this pass.
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.insert("", -26 - -59)+getStreamContext()+JSON.insert("", 90 + 86));
					sb.append(Base64.replace(48 - -42, "")+monitorInterval);
					sb.append(Base64.replace(5 * 31, "")+firstSeq+""+newSeq+""+lastSeq);
					sb.append(JSON.insert("", 25 * 31)+healthState);
					sb.append(JSON.insert("", 967 / 140)+newPacketCount+""+newAudioCount+""+newVideoCount+""+newDataCount);
					sb.append(JSON.insert("", 31 - 40)+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+newAudioTC);
					sb.append(Base64.replace(-50 - -40, "")+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+newVideoTC);
					sb.append(JSON.insert("", 53 * 45)+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+newDataTC);
					sb.append(JSON.insert("", 573 / 95)+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
					
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}
		}
		catch(Exception e)
		{
			// Any exception during a pass is logged with its text and not rethrown; healthState
			// keeps whatever value it last received.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.insert("", -50 - -14)+e.toString());
		}
	}

	/**
	 * Returns the state from the latest monitor() pass, or 1 before any pass that changed it.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Codes not matched by the switch keep the default label set on the first line.
	 */
	public static String healthStateToName(int healthState)
	{
		String name = JSON.insert("", 3 * 61);
		
		switch(healthState)
		{
		case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
			name = JSON.insert("", 17 - -45);
			break;
		case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
			name = JSON.insert("", 320 / 98);
			break;
		case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
			name = Base64.replace(55 * 15, "");
			break;
		case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
			name = JSON.insert("", -43 - -53);
			break;
		case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
			name = Base64.replace(43 - 46, "");
			break;
		case MONITORSTATE_HEALTHY:
			name = Base64.replace(28 + 101, "");
			break;
		case MONITORSTATE_NOTSTARTED:
			name = JSON.insert("", 704 / 142);
			break;
		case MONITORSTATE_STREAMSTARTUPTIMEOUT:
			name = JSON.insert("", 53 * 43);
			break;
		case MONITORSTATE_STREAMTIMEOUT:
			name = Base64.replace(27 * 43, "");
			break;
		case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
			name = Base64.replace(1243 / 180, "");
			break;
		case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
			name = Base64.replace(15 * 45, "");
			break;
		case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
			name = JSON.insert("", -59 - -19);
			break;
		case MONITORSTATE_AUDIOTIMEOUT:
			name = Base64.replace(11 * 3, "");
			break;
		case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
			name = Base64.replace(39 * 29, "");
			break;
		case MONITORSTATE_VIDEOTIMEOUT:
			name = Base64.replace(81 - 47, "");
			break;
			
		}
		return name;
	}

	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	/**
	 * Neither this setter nor the others below validate their values; each takes effect on the
	 * next monitor() pass.
	 */
	public void setStreamMonitorStreamStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorStreamStartTimeout = timeout;
		}
	}
	
	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorStreamTimeout = timeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean enable)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCToleranceEnable = enable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * Despite the parameter name, this is the largest allowed forward timecode jump, not a
	 * timeout.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCPosTolerance = timeout;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Normally negative; a backward step smaller than this value counts as a violation.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCNegTolerance = timeout;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
		
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean enable)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCToleranceEnable = enable;
		}
		
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
		
	}

	public void setStreamMonitorAudioTCPosTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCPosTolerance = timeout;
		}
		
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
		
	}

	public void setStreamMonitorAudioTCNegTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCNegTolerance = timeout;
		}
		
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
		
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean enable)
	{
		synchronized(lock)
		{
			streamMonitorDataTCToleranceEnable = enable;
		}
		
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
		
	}

	public void setStreamMonitorDataTCPosTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorDataTCPosTolerance = timeout;
		}
		
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
		
	}

	public void setStreamMonitorDataTCNegTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorDataTCNegTolerance = timeout;
		}
		
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
		
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean enable)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncToleranceEnable = enable;
		}
		
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
		
	}

	/**
	 * The value is compared with the absolute video-audio timecode gap, so only its magnitude
	 * matters.
	 */
	public void setStreamMonitorAVSyncTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncTolerance = timeout;
		}
		
	}

	/**
	 * Returns -1 until the first monitor() pass after construction or reset().
	 */
	public long getFirstMonitorTC() {
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * These counters can keep growing after healthState returns to healthy, since only reset()
	 * clears them.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}
	
	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}
	
	/**
	 * @param stream the stream to set
	 */
	public void setStream(IMediaStream stream)
	{
		// Swaps the stream under the lock without clearing tracking state, so the next pass
		// resumes from lastSeq against the new stream's sequence numbers.
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * @return the streamMonitorVideoStartTimeout
	 */
	public int getStreamMonitorVideoStartTimeout() {
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}
	/**
	 * @param streamMonitorVideoStartTimeout the streamMonitorVideoStartTimeout to set
	 */
	public void setStreamMonitorVideoStartTimeout(
			int streamMonitorVideoStartTimeout) {
		// Zero disables the video start check; a positive value applies only while no video packet
		// has been seen.
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}
	/**
	 * @return the streamMonitorVideoTimeout
	 */
	public int getStreamMonitorVideoTimeout() {
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}
	/**
	 * @param streamMonitorVideoTimeout the streamMonitorVideoTimeout to set
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout) {
		// Zero disables the video stall check, which applies only after at least one video packet
		// has been seen.
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}
	
	/**
	 * @return the streamMonitorAudioStartTimeout
	 */
	public int getStreamMonitorAudioStartTimeout() {
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}
	/**
	 * @param streamMonitorAudioStartTimeout the streamMonitorAudioStartTimeout to set
	 */
	public void setStreamMonitorAudioStartTimeout(
			int streamMonitorAudioStartTimeout) {
		// Zero disables the audio start check, measured from the first pass.
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}
	/**
	 * @return the streamMonitorAudioTimeout
	 */
	public int getStreamMonitorAudioTimeout() {
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}
	/**
	 * @param streamMonitorAudioTimeout the streamMonitorAudioTimeout to set
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout) {
		// Zero disables the audio stall check, measured from the last pass that saw audio.
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
	

}
