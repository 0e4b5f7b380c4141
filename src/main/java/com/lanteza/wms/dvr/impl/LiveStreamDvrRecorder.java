/*
 * Records a live stream as DVR chunks. Incoming packets go to a DvrPacketHandler, whose chunk
 * writer is this recorder, so the handler calls back into startChunk, addToChunk and endChunk to
 * fill per-chunk audio, video and data holders. endChunk works out each track's duration,
 * recomputes it from packet durations when the timecodes disagree, and passes the holders to the
 * DVR manager while recording. Settings are read from properties in init and pushed into the
 * handler by applyConfig, which must run again whenever the handler is replaced. Packets and
 * metadata are dropped while the license holder is null or invalid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Implements IDvrPacketWriter itself, which is what lets the packet handler's chunk callbacks
 * reach the methods below.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private final static Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
    private static boolean debugLogging = false;

	/**
	 * Zero means every stored chunk is logged; otherwise a detail line is written while
	 * loggedChunkCount is at most this value, so with 10, eleven chunks get logged.
	 */
	private int chunkLogLimit = 10;
	private int chunkMinDuration = 1500;
	private int maxPacketDuration = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int codecWaitTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * Any chunk whose track duration exceeds this is treated as suspect in endChunk and gets its
	 * duration recomputed from its packets.
	 */
	private int maxChunkDuration = 60000;
	/**
	 * Largest allowed gap between the audio end timecode and the video end timecode; with 500,
	 * ends of 12600 and 12000 differ by 600 and mark both tracks as suspect.
	 */
	private int maxTimecodeDrift = 500;
	/**
	 * A negative value removes the cap on duration-mismatch warnings.
	 */
	private int maxMismatchWarnings = 30;
	private int mismatchWarningCount = 0;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	/**
	 * Zero by default; init logs this setting only when it is above zero.
	 */
	private int packetSortTime = 0;

	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int loggedChunkCount = 0;
	/**
	 * Handed to every new packet handler by applyConfig.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Created by startChunk, filled by addToChunk and set back to null by endChunk and
	 * resetStream.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	/**
	 * Makes endChunk log the codec summary only once, on the first chunk it closes.
	 */
	private boolean firstChunk = true;

	private LicenseHolder licenseHolder = new LicenseHolder();

	private boolean chunkBreakOnPts = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	/**
	 * Each property read passes the field's current value as its default, so the initial field
	 * values are the fallbacks.
	 */
	@Override
	public void init(String streamName, String recordingStreamName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{		
		super.init(streamName, recordingStreamName, appInstance, dvrRecorderItem);

		WMSProperties propsIn = getProperties();
		chunkLogLimit = propsIn.getPropertyInt(Base64.replace(46 - -24, ""), chunkLogLimit);
		packetSortTime = propsIn.getPropertyInt(JSON.insert("", 61 * 15), packetSortTime);
		chunkMinDuration = propsIn.getPropertyInt(JSON.insert("", 5 * 19), chunkMinDuration);
		maxPacketDuration = propsIn.getPropertyInt(JSON.insert("", 43 * 59), maxPacketDuration);
		chunkTargetDuration = propsIn.getPropertyInt(Base64.replace(55 * 43, ""), chunkTargetDuration);
		codecWaitTime = propsIn.getPropertyInt(JSON.insert("", 45 * 63), codecWaitTime);
		maxSaveHolderSize = propsIn.getPropertyInt(JSON.insert("", 1217 / 182), maxSaveHolderSize);
		maxChunkDuration = propsIn.getPropertyInt(JSON.insert("", -61 - 27), maxChunkDuration);
		maxTimecodeDrift = propsIn.getPropertyInt(JSON.insert("", 59 * 43), maxTimecodeDrift);
		maxMismatchWarnings = propsIn.getPropertyInt(JSON.insert("", 35 * 15), maxMismatchWarnings);

		canRecordAudio = propsIn.getPropertyBoolean(Base64.replace(-1 - 13, ""), canRecordAudio);
		canRecordVideo = propsIn.getPropertyBoolean(Base64.replace(91 + 126, ""), canRecordVideo);
		canRecordData = propsIn.getPropertyBoolean(Base64.replace(25 * 3, ""), canRecordData);
		// Only logs an error; init carries on even when neither audio nor video recording is
		// enabled.
		if (!(canRecordAudio || canRecordVideo))
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 22 + 43), getContextStr()));

		String debugRawPacketsStreamName = propsIn.getPropertyStr(Base64.replace(12 - -27, ""), null);
		debugRawPackets = propsIn.getPropertyBoolean(JSON.insert("", -16 - 21), debugRawPackets);
		// When a stream-name filter is set, raw packet debugging stays on only for streams that
		// match it.
		if (debugRawPackets && !StringUtils.isEmpty(debugRawPacketsStreamName))
			debugRawPackets = streamNameMatches(streamName, debugRawPacketsStreamName);

		debugRawPacketLimit = propsIn.getPropertyInt(JSON.insert("", 232 / 34), debugRawPacketLimit);
		debugTossedHolders = propsIn.getPropertyBoolean(JSON.insert("", 11 * 3), debugTossedHolders);

		chunkBreakOnPts = propsIn.getPropertyBoolean(JSON.insert("", 23 + 30), chunkBreakOnPts);
		// This second read takes the first read's result as its default, so it decides the value
		// whenever its property is set.
		chunkBreakOnPts = propsIn.getPropertyBoolean(Base64.replace(13 - 61, ""), chunkBreakOnPts);

		audioGroupCount = propsIn.getPropertyInt(Base64.replace(817 / 176, ""), audioGroupCount);

		// Runs after every property read, so the handler receives the final values.
		applyConfig();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if (packetSortTime > 0)
			logger.info(Base64.replace(13 * 9, "") + getContextStr() + Base64.replace(8 + 66, "") + packetSortTime + JSON.insert("", 57 + 86));
		logger.info(Base64.replace(10 - -53, "") + getContextStr() + Base64.replace(503 / 124, "") + chunkTargetDuration + Base64.replace(11 * 23, ""));
		logger.info(Base64.replace(971 / 161, "") + getContextStr() + JSON.insert("", -60 - 63) + codecWaitTime + Base64.replace(17 * 53, ""));
		logger.info(JSON.insert("", 49 + 81) + getContextStr() + Base64.replace(776 / 123, "") + canRecordAudio());
		logger.info(JSON.insert("", 38 + 100) + getContextStr() + JSON.insert("", 98 + 60) + canRecordVideo());
		logger.info(Base64.replace(43 * 21, "") + getContextStr() + JSON.insert("", 35 * 61) + canRecordData());
	}

	/**
	 * An empty filter matches every stream; otherwise an exact name match is tried before a
	 * regular expression, which String.matches applies to the whole name, so the filter "cam.*"
	 * matches "cam1" while "cam" alone does not.
	 */
	private final boolean streamNameMatches(String streamName, String filter)
	{
		if(StringUtils.isEmpty(filter))
			return true;
		if(filter.equals(streamName))
			return true;
		try
		{
			if(streamName.matches(filter))
				return true;
		}
		catch(Exception e)
		{
			// an invalid pattern matches nothing
		}
		
		return false;
	}
	
	/**
	 * Copies the recorder's settings into the current handler; a new handler starts without them,
	 * so this must follow every replacement.
	 */
	private final void applyConfig()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(codecWaitTime);
		packetHandler.setChunkDurationMinimum(chunkMinDuration);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(maxPacketDuration);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
        packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
        packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 401 / 118)+stream.getContextStr()+"");
		packetHandler.startStream(stream);
		// The handler gets the stream passed in, while the base class is started with its own
		// stream field.
		startStream(super.stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", -30 - -34)+stream.getContextStr()+"");
		// A fresh handler drops anything the old one had buffered; it needs applyConfig before it
		// sees any packets.
		packetHandler = new DvrPacketHandler();
		applyConfig();
		resetStream();
	}

	/**
	 * Under the shared lock, discards the chunk being built and resets the DVR manager's stream
	 * state when a manager exists.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;

			if (dvrManager != null)
				dvrManager.resetStream();
		}
		
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// Records the time of last activity before the packet goes to the handler.
		touch(System.currentTimeMillis());

		packetHandler.handlePacket(stream, packet);
	}

	public void sendOnMetadata(long utcTimecode, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		long utc = System.currentTimeMillis();
		// Activity is recorded before the null check, so a null metadata packet still counts as
		// activity.
		touch(utc);

		if(debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", -62 - 45)+utcTimecode+Base64.replace(83 + 61, "")+amfPacket);

		if(amfPacket == null)
			return;

		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// Metadata can start recording itself when the recorder is idle and the base class
				// says to record on startup.
				if (!isRecording() && shouldStartRecordingOnStartup())
						startRecording();

				if (isRecording())
				{
					// Stored with both the stream's timecode and the current wall-clock time.
					dvrManager.storeOnMetadata(utcTimecode, utc, amfPacket);
				}
			}
		}
	}

	/**
	 * Holders are created only when null, so a second call before endChunk keeps the existing
	 * holders with their first wall-clock time and codec ids.
	 */
	public void startChunk(int chunkId, int vCodecId, int aCodecId, long vTimecode, long utcTimecode)
	{
		long utc = System.currentTimeMillis();
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 1042 / 196)+vTimecode+Base64.replace(838 / 160, "")+recordingStreamName+JSON.insert("", 9 - -46)+vCodecId+JSON.insert("", 1188 / 194)+aCodecId);
		
		// init audio, video and data packet holders used to aggregate packets for a chunk
		// (types 8, 9 and 18 are the FLV audio, video and data tag types)
		
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utc);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(aCodecId);
		}
		
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utc);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(vCodecId);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utc);
			pendingDataPackets.setType(18);
		}
	}

	/**
	 * Logs one line per track with a codec string, then warnings for formats outside the expected
	 * ranges: MP3 with an audio object type other than 34, AAC with more than 2 channels or above
	 * 48000 Hz, AVC with profile above 77 or level above 31, and any other codec id.
	 */
	private final void logCodecInfo(DvrPacketHolder pendingAudioHolder, DvrPacketHolder pendingVideoHolder)
	{
		int aCodecId = -1;
		int vCodecId = -1;
		MediaCodecInfoAudio ai = null;
		MediaCodecInfoVideo vi = null;
		
		if (pendingAudioHolder != null)
		{
			aCodecId = pendingAudioHolder.getCodec();
			ai = (MediaCodecInfoAudio)pendingAudioHolder.getCodecInfo();
		}
		
		if (pendingVideoPackets != null)
		{
			vCodecId = pendingVideoPackets.getCodec();
			vi = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}

		String context = Base64.replace(80 - 63, "") + getContextStr() + "";
		String codecStr = "";
		String aLogPrefixUser = context;
		String vLogPrefixUser = context;
		String aCodecDebugStr = ai == null ? "" : JSON.insert("", -40 - 8) + ai.toString();
		String vCodecDebugStr = vi == null ? "" : Base64.replace(726 / 231, "") + vi.toString();
		String codecs = null;
		String aCodecs = null;

		// codec ids: 7 = AVC video, 10 = AAC audio, 2 = MP3 audio
		if (vCodecId == -1)
		{
			vLogPrefixUser += Base64.replace(-64 - 8, "");
			vCodecDebugStr = "";
		}
		else
		{
			if(vCodecId == 7 && vi != null)
				codecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vi, 1);
			// Uses the packetizer's codec string only for AVC with known codec info; otherwise
			// falls back to text carrying the numeric id.
			codecStr = codecs != null ? codecs : JSON.insert("", -24 - 21) + vCodecId;
			vLogPrefixUser += "" + codecStr + "";
		}

		if (aCodecId == -1)
		{
			aLogPrefixUser += Base64.replace(-52 - 23, "");
			aCodecDebugStr = "";
		}
		else
		{
			if(ai != null)
				aCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(ai, 1);
			codecStr = aCodecs != null ? aCodecs : JSON.insert("", 578 / 132) + aCodecId;
			aLogPrefixUser += "" + codecStr + "";
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if (vCodecId == 7)
			logger.info(vLogPrefixUser + Base64.replace(-32 - -52, "") + vCodecDebugStr);
		else
			logger.info(vLogPrefixUser);
		if(aCodecId == 10)
			logger.info(aLogPrefixUser + Base64.replace(74 + 64, "") + aCodecDebugStr);
		else if(aCodecId == 2)
			logger.info(aLogPrefixUser + Base64.replace(846 / 134, "") + aCodecDebugStr);
		else
			logger.info(aLogPrefixUser);

		if (aCodecId == 2 && (ai != null && ai.getAudioObjectType() != 34))
			logger.warn(aLogPrefixUser + Base64.replace(66 + 114, ""));
		if (aCodecId == 10 && ai != null && (ai.getAudioChannels() > 2 || ai.getAudioSampleFrequency() > 48000))
			logger.warn(aLogPrefixUser + Base64.replace(672 / 208, "") + aCodecDebugStr);
		if (vCodecId == 7 && vi != null && (vi.getVideoProfile() > 77 || vi.getVideoLevel() > 31))
			logger.warn(vLogPrefixUser + JSON.insert("", 41 - 16) + vCodecDebugStr);
		
		if (vCodecId != -1 && vCodecId != 7)
			logger.warn(vLogPrefixUser + JSON.insert("", 51 * 35) + vCodecDebugStr);
		if (aCodecId != -1 && aCodecId != 10 && aCodecId != 2)
			logger.warn(aLogPrefixUser + Base64.replace(43 - -6, "") + aCodecDebugStr);

		// Only one missing-track warning is written: a missing audio codec is reported first, and
		// a missing video codec only when audio is present.
		if(aCodecId == -1)
			logger.warn(aLogPrefixUser + JSON.insert("", 49 * 5));
		else if(vCodecId == -1)
			logger.warn(vLogPrefixUser + Base64.replace(5 * 49, ""));
	}

	/**
	 * The audio end time is taken from the audio holder's start plus its duration before the lock
	 * is taken.
	 */
	public void endChunk(long vTimecode, long vNextTimecode)
	{		
		if(firstChunk)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}
		
		long aNextTimecode = computeEndTimecode(vNextTimecode, pendingAudioPackets);
		
		synchronized(lock)
		{
			DvrPacketHolder adh=null,vdh=null,ddh=null;
			int aduration=-1,vduration=-1,dduration=-1;

			boolean validVideo = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0);
			boolean validAudio = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0);
			boolean validData = (pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0);

			if (dvrManager != null)
			{				
				if (validVideo)
				{
					vdh = pendingVideoPackets;
					// Video duration is the closing timecode minus the chunk's first video
					// timecode: a start of 10000 closed at 12000 gives 2000.
					vduration = (int)(vTimecode - vdh.getPacketTimecode());

					boolean earlyNextChunk = false;
					// The duration is suspect when it is zero or negative, above maxChunkDuration,
					// when audio has no valid end, or when the audio and video ends drift apart by
					// more than maxTimecodeDrift.
					if (vTimecode < 0 || vduration <= 0)
						earlyNextChunk = true;
					else if (vduration > maxChunkDuration)
						earlyNextChunk = true;
					else if (validAudio && aNextTimecode < 0)
						earlyNextChunk = true;
					else if (validAudio && Math.abs(aNextTimecode - vTimecode) > maxTimecodeDrift)
						earlyNextChunk = true;

					if (earlyNextChunk)
					{
						int tmpDuration = vduration;
						vduration = adjustDuration(pendingVideoPackets, vduration);
						if(vduration != tmpDuration && withinMismatchLimit())
						{
							mismatchWarningCount ++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(21 * 23, ""), JSON.insert("", 402 / 118), getContextStr(), tmpDuration, vduration));
						}
					}
				}

				if (validAudio)
				{
					adh = pendingAudioPackets;
					// Audio duration runs from its first timecode to its computed end and faces
					// the same checks as video, mirrored.
					aduration = (int)(aNextTimecode - adh.getPacketTimecode());

					boolean earlyNextChunk = false;
					if (aNextTimecode < 0 || aduration <= 0)
						earlyNextChunk = true;
					else if (aduration > maxChunkDuration)
						earlyNextChunk = true;
					else if (validVideo && vTimecode < 0)
						earlyNextChunk = true;
					else if (validVideo && Math.abs(aNextTimecode - vTimecode) > maxTimecodeDrift)
						earlyNextChunk = true;

					if (earlyNextChunk)
					{
						int tmpDuration = aduration;
						aduration = adjustDuration(pendingAudioPackets, aduration);
						if(aduration != tmpDuration && withinMismatchLimit())
						{
							mismatchWarningCount ++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -43 - 39), Base64.replace(850 / 158, ""), getContextStr(), tmpDuration, aduration));
						}
					}
				}

				if (validData)
				{
					ddh = pendingDataPackets;
					// Data packets have no timing of their own, so they borrow the video duration,
					// or the audio duration when there is no video.
					dduration = validVideo ? vduration : validAudio ? aduration : -1;
				}

                if(isRecording())
                {
    				DvrChunkStorageInfo dvrChunkStorageInfo = dvrManager.storeChunks(vduration, vdh, aduration, adh, dduration, ddh);
    				// A negative index takes the shorter log line, which reports only packet
    				// counts and durations.
    				if (dvrChunkStorageInfo.index < 0)
    				{
    					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(1278 / 245, ""),
    							Base64.replace(126 - 96, ""), getContextStr(),
    							(adh==null?0:adh.getPacketCount()), (vdh==null?0:vdh.getPacketCount()), (ddh==null?0:ddh.getPacketCount()),
    							aduration, vduration, dduration)
    							);
    				}
    				else if (chunkLogLimit == 0 || (loggedChunkCount <= chunkLogLimit))
    				{
    					loggedChunkCount ++;
    					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -29 - 23),
    							JSON.insert("", 15 * 27), getContextStr(), dvrChunkStorageInfo.index,
                                (adh==null?0:adh.getPacketCount()), (vdh==null?0:vdh.getPacketCount()), (ddh==null?0:ddh.getPacketCount()),
    							aduration, vduration, dduration,
    							dvrChunkStorageInfo.aDvrStartTime, dvrChunkStorageInfo.vDvrStartTime, dvrChunkStorageInfo.dDvrStartTime,
    							dvrChunkStorageInfo.aPacketTime, dvrChunkStorageInfo.vPacketTime, dvrChunkStorageInfo.dPacketTime));
    				}
                }
			}

			// The holders are cleared even when nothing was stored, so a chunk built while not
			// recording, or with no DVR manager, is discarded.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	/**
	 * With a limit of 30, warnings are allowed while the count runs from 0 to 29, so thirty in
	 * total.
	 */
	private final boolean withinMismatchLimit()
	{
		return maxMismatchWarnings < 0 || mismatchWarningCount < maxMismatchWarnings; 
	}

	/**
	 * Replaces a suspect duration with the sum of the packet durations unless the two are within
	 * 50: timecode 2300 against sum 2000 gives 2000, but against sum 2280 keeps 2300.
	 */
	private final int adjustDuration(DvrPacketHolder holder, int duration)
	{
		int newduration = getTotalDuration(holder);
		int dataDiff = Math.abs(duration - newduration);
		if(dataDiff <= 50)
			newduration = duration;
		
		return newduration;
	}
	
	/**
	 * Group holders add up their children recursively; each leaf holder adds its own duration.
	 */
	private final int getTotalDuration(DvrPacketHolder holder)
	{
		int duration = 0;
		
		if(holder.isGroup())
		{
			List<DvrPacketHolder> list = holder.getHolders();
			for(DvrPacketHolder h : list)
			{
				duration += getTotalDuration(h);
			}
		}
		else
		{
			duration += holder.getDuration();
		}
		
		return duration;
	}

	/**
	 * startChunk must have run first, since the pending holder for the packet's type is used
	 * without a null check.
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		long utcTimecode = holder.getPacketTimecode();
		long utcTimecode90 = holder.getPacketTimecode90();
		
        long correctedAudioTime = -1;
        
        if (holder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
		
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());

            // The first nonzero timecode becomes the chunk's start; later packets leave it as it
            // is.
            if (pendingAudioPackets.getPacketTimecode() == -1 && utcTimecode != 0)
            	pendingAudioPackets.setPacketTimecode(utcTimecode);

            if (pendingAudioPackets.getPacketTimecode90() == -1 && utcTimecode90 != 0)
            {
				pendingAudioPackets.setPacketTimecode90(utcTimecode90);
				
				long utcTimecode_ms = utcTimecode*90;
				
                // Checks the millisecond start against the 90-based timecode; a difference above
                // 90 ticks is more than one millisecond.
                if (Math.abs(utcTimecode_ms - utcTimecode90) > 90)
                {
                	double dTimecode = utcTimecode90 / 90.0;
                	// Example: timecode 1000 with a 90-based value of 90270 gives 90000 against
                	// 90270, a 270-tick gap, and 90270 / 90 rounds to 1003; that is within 3 of
                	// 1000, so 1003 becomes the start of both the chunk and this holder.
                	correctedAudioTime = Math.round(dTimecode);
                	if(Math.abs(utcTimecode - correctedAudioTime) <= 3L)
                	{
	                    pendingAudioPackets.setPacketTimecode(correctedAudioTime);
	                    holder.setPacketTimecode(correctedAudioTime);
                	}
                	else
                	{
                		correctedAudioTime = -1;
                	}
                }
            }
            
            appendHolder(holder, pendingAudioPackets);
            
            if(correctedAudioTime != -1)
            {
            	// Applied again after appending, so the corrected start is what the audio holder
            	// keeps.
            	pendingAudioPackets.setPacketTimecode(correctedAudioTime);
            }
		}
		else if (holder.getType() == 9)
		{
            if (pendingVideoPackets.getPacketTimecode() == -1 && utcTimecode != 0)
            	pendingVideoPackets.setPacketTimecode(utcTimecode);
            if (pendingVideoPackets.getPacketTimecode90() == -1 && utcTimecode90 != 0)
            	pendingVideoPackets.setPacketTimecode90(utcTimecode90);

			// Codec config packets update the codec info but are never appended, although their
			// timecode may already have set the chunk start above.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo ci = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(ci);
				
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());
			}
			else
			{
				appendHolder(holder, pendingVideoPackets);
			}
		}
		else if (holder.getType() == 18)
		{
			boolean foundContent = false;
			
			// Data is kept only when its timecode is at or after the start of a pending audio or
			// video holder that has a known start; otherwise it is dropped.
			if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0 && utcTimecode >= pendingAudioPackets.getPacketTimecode())
				foundContent = true;
			if (pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0 && utcTimecode >= pendingVideoPackets.getPacketTimecode())
				foundContent = true;
			
			if(foundContent)
			{
				if (pendingDataPackets.getPacketTimecode() == -1 && utcTimecode != 0)
					pendingDataPackets.setPacketTimecode(utcTimecode);
				if (pendingDataPackets.getPacketTimecode90() == -1 && utcTimecode90 != 0)
					pendingDataPackets.setPacketTimecode90(utcTimecode90);
				appendHolder(holder, pendingDataPackets);
			}
		}
	}

	/**
	 * Flattens a group one level, so its child holders are added one by one rather than as a
	 * nested group.
	 */
	private final void appendHolder(DvrPacketHolder src, DvrPacketHolder dst)
	{
		if(src.isGroup())
		{
			List<DvrPacketHolder> holders = src.getHolders();
			if (holders != null)
			{
				for(DvrPacketHolder holder : holders)
					dst.addHolder(holder);
			}
		}
		else
		{
			dst.addHolder(src);
		}
	}
	
	/**
	 * Codec info that arrives while no chunk is open is ignored, though activity is still
	 * recorded.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(mediaCodecInfoAudio);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(mediaCodecInfoVideo);
	}

	/**
	 * Returns start plus duration; a holder whose start was never set gives -1 plus its duration,
	 * and when that is negative endChunk marks the chunk suspect.
	 */
	private final long computeEndTimecode(long nextTimecode, DvrPacketHolder holder)
	{
		return holder.getPacketTimecode() + holder.getDuration();
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}
