/*
 * Splits an H.264 media file into timed segments for HTTP streaming and later fills each segment
 * with packets. indexFile first loads settings once, then builds index items, either cut at video
 * key frames or cut into fixed time slices when the file has no key frames. fillChunk reads the
 * packets for one item and passes them to a lazily built chunker, so settings loaded in indexFile
 * reach the chunker only if indexFile runs before the first fillChunk. When captions are enabled,
 * a caption delegate picks a WebVTT or CEA-608 provider, and insertCaptions writes CEA-608
 * commands into the SEI messages of video packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Fields used here but not declared, such as lock, cursor, container, duration, length, nalUnitLen
 * and captionsEnabled, come from the base class; indexFile and fillChunk read and change them only
 * while holding lock.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Logger class for the warning raised when the caption delegate cannot be created.
	 */
	private static final Class<MediaReaderH264Cupertino> ownClass = MediaReaderH264Cupertino.class;
	/**
	 * Constant string passed as the first format argument of that warning.
	 */
	private static final Object mediaReaderTypeStr = JSON.insert("", 1058 / 196);
	/**
	 * Milliseconds of slack: a key frame closes a segment once it is at least chunkDuration minus
	 * this margin past the segment start, so with the defaults a key frame 9500 ms in already ends
	 * the segment.
	 */
	private int chunkDurationMargin = 500;
	/**
	 * Target segment length in milliseconds; it is compared against key frame times in
	 * milliseconds and is the slice length when the file has no key frames.
	 */
	private int chunkDuration = 10000;
	/**
	 * Milliseconds; a key frame counts as the requested play start only if it lies within this
	 * distance of it.
	 */
	private int seekTolerance = 500;
	private int audioGroupCount = 3;
	/**
	 * Built on first use by getChunker and reused afterwards, so later changes to the settings
	 * fields do not reach it.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first loadConfig call, even when no application context was found, so
	 * defaults then stay in force.
	 */
	private boolean configPending = true;
	private boolean fallbackEnabled = true;
	private boolean enableSeekIndex = true;
	private boolean forceH264Baseline = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;

	// CEA-608 Caption settings
	protected String captionsDelegateClass = JSON.insert("", -30 - -60);
	/**
	 * Upper bound on CEA-608 commands written into one video frame's SEI message; insertCaptions
	 * and alignCaptionsToPackets both split a caption set into frames of this size.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	/**
	 * Key of the caption map entry whose provider was chosen; it stays null until
	 * initTimedTextDelegates finds a matching provider.
	 */
	private String captionLanguageID = null;
	private ITimedTextProviderCEA608 cea608Provider = null;
	private String captionProviderName = null;

	private ITimedTextProviderWebVTT webVTTProvider = null;
	
	/**
	 * When set, existing CEA-608 captions are removed from the SEI messages, and packets are
	 * walked even when no new captions fall in the segment.
	 */
	private boolean forceCEA608Captions = false;
	private boolean useWebVTT = false;

	public MediaReaderH264Cupertino()
	{
	}
	
	@Override
	public void open(String mediaName, String extension)
	{
		setCursorType(0);
		super.open(mediaName, extension);
	}

	/**
	 * Each setting is read in turn with the value so far as its default, so the last source in the
	 * sequence that defines a key wins. For example, chunkDuration starts at 10000; an application
	 * property of 6000 replaces it, and a server property of 4000 read later would replace that.
	 */
	private final void loadConfig(IHTTPStreamerCupertinoIndex index)
	{
		if (configPending)
		{
			IHTTPStreamerApplicationContext httpStreamerCtx = index.getApplicationContext();

			if (httpStreamerCtx != null)
			{
				// The two data-event flags come only from the Cupertino-specific context type; any
				// other context leaves their defaults.
				if (httpStreamerCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerCtx).isOnChunkStartResetCounter();
				}

				// Three property sources: the streamer's own properties, the application's HTTP
				// streamer properties and its timed-text properties.
				WMSProperties properties = httpStreamerCtx.getProperties();
				WMSProperties serverProps = httpStreamerCtx.getAppInstance().getHTTPStreamerProperties();
				WMSProperties timedTextProps = httpStreamerCtx.getAppInstance().getTimedTextProperties();
	
				chunkDurationMargin = properties.getPropertyInt(JSON.insert("", 41 * 27), chunkDurationMargin);
				chunkDurationMargin = serverProps.getPropertyInt(JSON.insert("", 13 - 48), chunkDurationMargin);
				chunkDurationMargin = properties.getPropertyInt(JSON.insert("", -27 - -46), chunkDurationMargin);
				chunkDurationMargin = serverProps.getPropertyInt(Base64.replace(19 + 52, ""), chunkDurationMargin);
				seekTolerance = properties.getPropertyInt(Base64.replace(85 - 62, ""), seekTolerance);
				seekTolerance = serverProps.getPropertyInt(Base64.replace(29 * 17, ""), seekTolerance);
				chunkDuration = properties.getPropertyInt(JSON.insert("", 9 * 59), chunkDuration);
				chunkDuration = serverProps.getPropertyInt(JSON.insert("", -63 - -32), chunkDuration);
				chunkDuration = properties.getPropertyInt(JSON.insert("", 39 + 6), chunkDuration);
				chunkDuration = serverProps.getPropertyInt(JSON.insert("", 19 * 27), chunkDuration);
				audioGroupCount = properties.getPropertyInt(JSON.insert("", 491 / 124), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(Base64.replace(27 * 39, ""), audioGroupCount);
				audioGroupCount = properties.getPropertyInt(JSON.insert("", 37 * 11), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(JSON.insert("", -12 - -7), audioGroupCount);
				forceH264Baseline = properties.getPropertyBoolean(JSON.insert("", 40 + 28), forceH264Baseline);
				forceH264Baseline = properties.getPropertyBoolean(JSON.insert("", 889 / 145), forceH264Baseline);
				forceH264Baseline = serverProps.getPropertyBoolean(Base64.replace(754 / 161, ""), forceH264Baseline);
				forceH264Baseline = serverProps.getPropertyBoolean(JSON.insert("", -63 - 32), forceH264Baseline);
				debugAACTimecodes = properties.getPropertyBoolean(JSON.insert("", 782 / 242), debugAACTimecodes);
				debugAACTimecodes = serverProps.getPropertyBoolean(JSON.insert("", 41 * 37), debugAACTimecodes);
				debugMP3Timecodes = properties.getPropertyBoolean(JSON.insert("", 478 / 80), debugMP3Timecodes);
				debugMP3Timecodes = serverProps.getPropertyBoolean(Base64.replace(-18 - 21, ""), debugMP3Timecodes);
				optimizeFileReads = properties.getPropertyBoolean(Base64.replace(1501 / 221, ""), optimizeFileReads);
				optimizeFileReads = serverProps.getPropertyBoolean(Base64.replace(48 + 118, ""), optimizeFileReads);
				optimizeFileReads = properties.getPropertyBoolean(JSON.insert("", 23 * 35), optimizeFileReads);
				optimizeFileReads = serverProps.getPropertyBoolean(Base64.replace(1202 / 250, ""), optimizeFileReads);
				optimizeFileReadsBufferSize = properties.getPropertyInt(Base64.replace(1086 / 232, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = serverProps.getPropertyInt(Base64.replace(-36 - 21, ""), optimizeFileReadsBufferSize);
				packetizeAllStreamsAsTS = properties.getPropertyBoolean(Base64.replace(22 - -18, ""), packetizeAllStreamsAsTS);
				// captionsEnabled, debugAACTimecodes, debugMP3Timecodes and optimizeFileReads are
				// base-class fields, so these reads change behaviour in the base class as well.
				captionsEnabled = properties.getPropertyBoolean(Base64.replace(9 - 3, ""), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(JSON.insert("", -35 - 57), captionsEnabled);
				captionsEnabled = properties.getPropertyBoolean(JSON.insert("", 957 / 188), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(JSON.insert("", 1074 / 240), captionsEnabled);
				captionsDelegateClass = properties.getPropertyStr(Base64.replace(-39 - 37, ""), captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(JSON.insert("", 869 / 127), captionsDelegateClass);
				forceCEA608Captions = properties.getPropertyBoolean(Base64.replace(824 / 147, ""), forceCEA608Captions);
				forceCEA608Captions = timedTextProps.getPropertyBoolean(Base64.replace(-1 - -2, ""), forceCEA608Captions);
				useWebVTT = properties.getPropertyBoolean(JSON.insert("", 31 * 55), useWebVTT);
				useWebVTT = timedTextProps.getPropertyBoolean(Base64.replace(47 * 23, ""), useWebVTT);
				addTSOffset = properties.getPropertyBoolean(JSON.insert("", 61 * 27), addTSOffset);
				captionMaxCommandsPerFrame = timedTextProps.getPropertyInt(Base64.replace(84 + 21, ""), captionMaxCommandsPerFrame);
			}

			configPending = false;
		}
	}

	/**
	 * Creates the caption delegate once. If the factory returns null, a warning is logged and the
	 * field stays null, so a later call tries again. Otherwise the delegate indexes its timed
	 * text, and the first map entry whose provider has the requested interface supplies both the
	 * provider and captionLanguageID.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled)
		{
			if (captionsDelegate == null)
			{
				TimedTextMediaReaderContext context = new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest);
				captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, context, captionsDelegateClass);
				if (captionsDelegate == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.insert("", 44 - -58), mediaReaderTypeStr, captionsDelegateClass));
					return;
				}
				// Timed text is indexed before languages are asked for, because the language map
				// is built from that index.
				captionsDelegate.indexTimedText();
                // Exactly one provider interface is searched for: WebVTT when useWebVTT is set,
                // otherwise CEA-608.
                if(useWebVTT) {
                 	Class<?> providerType = ITimedTextProviderWebVTT.class;
                    Map<String, IVODTimedTextProvider> captionMap = captionsDelegate.determineCaptionLanguages(captionRequest, providerType);
    				
                    IVODTimedTextProvider captionProvider = null;
    				if (captionMap != null && !captionMap.isEmpty()) 
    				{
    				    Iterator<String> iter = captionMap.keySet().iterator();
    				    while (iter.hasNext()) 
    				    {
    				        String key = iter.next();
    				        IVODTimedTextProvider provider = captionMap.get(key);
                        	// Map values have the general provider type, so each one is checked
                        	// against the wanted interface, and the first match in iteration order
                        	// wins.
                        	if (providerType.isInstance(provider)) 
        					{
        				    	captionProvider = provider;
            					this.captionLanguageID = key;
            					break;
        					}
    				    }
    	    		}
                	// With no match, the provider field keeps its earlier value and
                	// captionLanguageID is not changed.
                	if(captionProvider != null) {
                		webVTTProvider = (ITimedTextProviderWebVTT)captionProvider;
                	}
                	
                }
                else 
                {
                	Class<?> providerType = ITimedTextProviderCEA608.class;
                    Map<String, IVODTimedTextProvider> captionMap = captionsDelegate.determineCaptionLanguages(captionRequest, providerType);
    				
                    IVODTimedTextProvider captionProvider = null;
    				if (captionMap != null && !captionMap.isEmpty()) 
    				{
    				    Iterator<String> iter = captionMap.keySet().iterator();
    				    while (iter.hasNext()) 
    				    {
    				        String key = iter.next();
    				        IVODTimedTextProvider provider = captionMap.get(key);
                        	if (providerType.isInstance(provider)) 
        					{
        				    	captionProvider = provider;
            					this.captionLanguageID = key;
            					break;
        					}
    				    }
    	    		}
                	if(captionProvider != null) {
                		cea608Provider = (ITimedTextProviderCEA608)captionProvider;
                	}
                	
                }
			}
		}
	}

	public String getCaptionLanguageID()
	{
		return captionLanguageID;
	}
	
	/**
	 * Loads settings, then, under lock, records codec information, bitrates and duration on the
	 * index and adds index items. Caption setup runs afterwards, outside the lock. Any exception
	 * inside the locked block is logged, and the items added up to that point stay on the index.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadConfig(index);

		synchronized (lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);

				QTAtommoov moov = container.getMoovAtom();

				double videoDuration = 0;
				double audioDuration = 0;

				QTAtomtrak trackAtom = moov.getAudioTrack(trackIndexAudio);
				if (trackAtom != null)
				{
					// Duration in seconds is the media duration divided by its timescale. The
					// bitrate is bytes times 8 divided by seconds, so 1,200,000 bytes over 60 s
					// gives 160,000.
					long ts = trackAtom.getMdiaAtom().getTimescale();
					double trackDuration = (double)trackAtom.getMdiaAtom().getDuration() / (double)ts;
					long audioTrackSize = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						long bitrate = Math.round(((audioTrackSize * 8) / trackDuration));
						index.setAudioBitrate((int)bitrate);
						audioDuration = trackDuration;
					}

					// The encryption flag is taken from each track even when the duration check
					// fails.
					isPlayReadyEncryptedAudio = trackAtom.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = trackAtom == null ? null : trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
						extractCodecInfoAudio(trackAtom, codecInfoAudio);
						String codecList = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						// Both branches log the same fields; channel count and sample rate only
						// choose which message text is used.
						if (codecInfoAudio.getAudioChannels() <= 2 && codecInfoAudio.getAudioSampleFrequency() <= 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 25 + 76) + stream.getContextStr() + Base64.replace(35 - -5, "") + codecList + Base64.replace(31 * 27, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.replace(33 * 33, "") + codecInfoAudio.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(193 / 34, "") + stream.getContextStr() + JSON.insert("", 25 * 3) + codecList + Base64.replace(42 - -47, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.insert("", 303 / 69) + codecInfoAudio.toString());
						}
					}
				}

				trackAtom = moov.getVideoTrack(trackIndexVideo);
				if (trackAtom != null)
				{
					long ts = trackAtom.getMdiaAtom().getTimescale();
					double trackDuration = (double)trackAtom.getMdiaAtom().getDuration() / (double)ts;
					long videoTrackSize = cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						long bitrate = Math.round(((videoTrackSize * 8) / trackDuration));
						index.setVideoBitrate((int)bitrate);
						videoDuration = trackDuration;
					}

					isPlayReadyEncryptedVideo = trackAtom.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = trackAtom == null ? null : trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						com.lanteza.wms.mediareader.h264.atom.AVCCData avcCData = stblAtom.getAVCCData();
						if (avcCData != null)
						{
							MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
							extractCodecInfoVideo(trackAtom, codecInfoVideo);
							String codecList = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
							// Profile and level only choose between two log messages; indexing
							// continues the same way in both branches.
							if (codecInfoVideo.getVideoProfile() <= 77 && codecInfoVideo.getVideoLevel() <= 31)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 1136 / 167) + stream.getContextStr() + JSON.insert("", 97 - 70) + codecList + Base64.replace(46 - 8, "") + codecInfoVideo.toString());
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 43 * 11) + stream.getContextStr() + JSON.insert("", 36 - -2) + codecList + Base64.replace(-53 - -11, "") + codecInfoVideo.toString());
							}
						}
					}
				}
				
				// Index duration, in seconds, is the longer of the audio and video track
				// durations, and stays 0 when neither track is found.
				index.setDuration(Math.max(audioDuration, videoDuration));
				
				long startTimecode = 0;
				long startSample = 0;
				// playStart and playDuration are in milliseconds; a value of 0 or less means no
				// start offset or no length limit.
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				// With video key frames, segments are cut at key frames; otherwise the file is
				// sliced purely by time.
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				if (keyFrameCount > 0)
				{
					long sample = -1;
					long timecode = 0;
					long foundFileTime = 0;
					long keyFrameStartTimecode = 0;
					long keyFrameStartSample = 0;
					int index2 = 0;
					boolean started = false;
					boolean addFinal = true;
					for(int i = 0; i < keyFrameCount; i++)
					{
						sample = cursor.getVideoKeyFrameSample(i);
						// Key frame entries with a negative sample number are skipped.
						if (sample < 0)
							continue;
						
						timecode = cursor.videoSampleToTimecode(sample);
						foundFileTime = cursor.videoTimecodeToTimeMillis(timecode);
						
						// Before the start is fixed, key frames earlier than playStart are only
						// remembered. The first key frame at or after playStart is used if it lies
						// within seekTolerance of playStart; otherwise the remembered earlier one
						// is used, so the segment still covers the requested point. For example,
						// with playStart 30000, key frames at 28000 and 32000 and a tolerance of
						// 500, the start becomes 28000.
						if (!started && playStart > 0)
						{
							if (foundFileTime < playStart)
							{
								keyFrameStartTimecode = foundFileTime;
								keyFrameStartSample = sample;
								continue;
							}
							
							if (Math.abs(foundFileTime - playStart) < seekTolerance)
							{
								startTimecode = foundFileTime;
								startSample = sample;
							}
							else
							{
								// If no key frame came before playStart, the remembered values are
								// still 0, so the start falls back to the beginning of the file.
								startTimecode = keyFrameStartTimecode;
								startSample = keyFrameStartSample;
							}
						}
						
						
						// Set on the first key frame considered, so the start search above runs
						// only once; with no playStart, the start stays at time 0 and sample 0.
						started = true;
						
						// Reaching the end of the play window emits one closing item, with last
						// sample -2, that stops at the window end capped by the file duration, and
						// suppresses the trailing item.
						if (playDuration > 0 && foundFileTime >= (playStart + playDuration))
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(index2++);
							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
							indexItem.setStartVideoSample(startSample);
							indexItem.setLastVideoSample(-2);
							index.addIndexItem(indexItem);
							
							addFinal = false;
							
							break;
						}

						// Closes a segment at this key frame, which also opens the next segment.
						// With chunkDuration 10000 and margin 500, key frames at 0, 4000, 8000 and
						// 9600 give an item from 0 to 9600, and the next item starts at 9600.
						if (foundFileTime - startTimecode >= chunkDuration - chunkDurationMargin)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(index2++);
							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(foundFileTime);
							indexItem.setStartVideoSample(startSample);
							indexItem.setLastVideoSample(sample);
							index.addIndexItem(indexItem);
							startTimecode = foundFileTime;
							startSample = sample;
						}
					}
					
					// The remaining key frames become a last item that runs to the window end or
					// to the file duration, marked with last sample -1.
					if (addFinal && keyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(index2++);
						indexItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(startSample);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
					}
				}
				else
				{
					/*
					 * No video key frames: split into fixed-length chunks by time
					 */
					int streamMode = 3;
					// Stream mode comes from the audio codec, with 3 for codecs not listed;
					// packetizeAllStreamsAsTS overrides it with 1. fillChunk repeats this mapping,
					// so the two copies must stay the same.
					switch (audioCodec)
					{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
					}
	
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					index.setStreamMode(streamMode);

					// Fixed slices from playStart up to playEnd. For a duration of 25000 and
					// chunkDuration 10000, this gives 0–10000, 10000–20000 and 20000–25000. If
					// playStart is at or past playEnd, the first length is 0 or less and no items
					// are added.
					int idx = 0; 
					long timecode = 0;
					if (playStart > 0)
						timecode = playStart;
					long playEnd = duration;
					if (playDuration > 0)
						playEnd = Math.min(duration, playStart + playDuration);
					while(true)
					{
						long chunkDurationMS = chunkDuration;
						if (timecode + chunkDurationMS > playEnd)
							chunkDurationMS = playEnd - timecode;
						
						if (chunkDurationMS <= 0)
							break;
						
						
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(idx++);
						indexItem.setStartTimecode(timecode);
						indexItem.setStopTimecode(timecode + chunkDurationMS);
						// Sample numbers of -1 mark time-only items, so fillChunk sends them down
						// its audio-only path.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);

						timecode += chunkDurationMS;
						if (timecode >= playEnd)
							break;
					}
				}

				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// File info stores the byte length and the duration, converted from
					// milliseconds to seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration / 1000.0);
					httpStreamerSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.replace(-44 - -43, "") + e.toString());
			}
		}
		
		// The caption request is kept in the base-class field before the delegates are built. The
		// WebVTT provider handed to the index may be null when no WebVTT provider matched.
		if (captionsEnabled)
		{
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());
			
			if(useWebVTT) {
				index.setWebVTTCaptionProvider(webVTTProvider);
			}
		}
	}

	/**
	 * Copies the current settings into the chunker only when it is first created.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264Baseline);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(addTSOffset);
			if (forceH264Baseline)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(899 / 227, "") + appInstance.getContextStr() + "" + mediaName + JSON.insert("", 37 - -48));

		}
		
		return chunker;
	}

	/**
	 * Builds a read request from the index item's time range and video sample range, reads the
	 * packets through the base fillChunk, wraps them with their alternate timecodes and passes
	 * them to the chunker. The parameter named chunkDuration hides the field: the parameter goes
	 * into bitrate, and this.chunkDuration sets the target.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCtxBin, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean addAudio, long chunkDuration, ID3Frames audioTag, ID3Frames videoTag, ICupertinoEncryptor encryptor, boolean isClientSegmented)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				IHTTPStreamerSession httpSess = index.getHttpStreamerSession();
				
				MediaReaderH264Chunk chunkObj = new MediaReaderH264Chunk();
				chunkObj.timecodeStart = indexItem.getStartTimecode();
				chunkObj.timecodeDuration = indexItem.getStopTimecode() - chunkObj.timecodeStart;
				chunkObj.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				chunkObj.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
				
				// For audio requests, video is left out of the read.
				if (addAudio)
					chunkObj.includeVideo = false;
				chunkObj.chunkDurationTarget = this.chunkDuration;
				chunkObj.bitrate = (int)chunkDuration;
				fillChunk(httpSess, chunkObj);
				
				List<MediaReaderH264Packet> packetList = chunkObj.packets;
				List<CupertinoPacketHolder> packetHolderList = new ArrayList<CupertinoPacketHolder>();
				for(MediaReaderH264Packet readerPacket : packetList)
				{
					CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(readerPacket.getPacket(), readerPacket.getTimecodeAlt());
					packetHolderList.add(packetHolder);
				}
				
				// The segment takes its start and duration from the read request after the base
				// read, which may have changed them.
				chunk.setStartTimecode(chunkObj.timecodeStart);
				chunk.setDuration(chunkObj.timecodeDuration);
				
				// Video and audio are packaged together only for non-audio requests whose item has
				// a start video sample. Time-only items (sample -1) take the other path, where the
				// video codec is passed as -1.
				if (!addAudio && chunkObj.sampleVideoStart >= 0)
				{
					chunker.fillChunk(httpStreamerCtxBin, index, indexItem, addAudio, chunk, packetHolderList, videoCodec, audioCodec, audioTag, videoTag, encryptor, isClientSegmented);
				}
				else
				{
					int streamMode = 3;
					switch (audioCodec) 
					{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					// Only the audio-only path sets a stream mode on the segment.
					chunk.setStreamMode(streamMode);
					chunker.fillChunk(httpStreamerCtxBin, index, indexItem, addAudio, chunk, packetHolderList, -1, audioCodec, audioTag, videoTag, encryptor, isClientSegmented);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(JSON.insert("", 31 - -53) + e.toString());
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * The new value reaches the chunker only if it is set before getChunker first builds it.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Fetches CEA-608 sets for the segment's time range, keyed by timecode. It then moves the last
	 * set earlier if needed, and walks the packets, writing commands into the SEI messages of AVC
	 * frames whose type is not 3. Only one set is written at a time; the next set waits until the
	 * current one is used up.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetList, MediaReaderH264Chunk chunkObj)
	{
		if (captionsDelegate == null)
			return;
        if(cea608Provider == null)
        	return;
    
        long timecodeStart = chunkObj.timecodeStart;
        long timecodeEnd = chunkObj.timecodeStart + chunkObj.timecodeDuration;
		
		// A sorted map, so firstKey always returns the earliest set still waiting.
		TreeMap<Long,TimedTextCEA608> captionMap = new TreeMap<Long,TimedTextCEA608>();
		TimedTextCEA608Set cea608Set = cea608Provider.getCEA608Data(captionLanguageID, timecodeStart, timecodeEnd);
		if (cea608Set != null) 
		{
			captionMap.putAll(cea608Set.getCEA608TimedText());
		}
		
		// Nothing to do unless there are captions or existing ones must be replaced
		if(!forceCEA608Captions && captionMap.isEmpty())
			return;
		
		alignCaptionsToPackets(packetList, captionMaxCommandsPerFrame, captionMap);
		
		TimedTextCEA608 cea608Commands = null;
		int ceaCommandIndex = 0;
		
		Iterator<MediaReaderH264Packet> iterator = packetList.iterator();
		while(iterator.hasNext()) 
		{
		    // Stops early once no set is active, none is waiting, and existing captions need not
		    // be stripped.
		    if(!forceCEA608Captions && cea608Commands == null && captionMap.isEmpty())
		    	break;
			
		    MediaReaderH264Packet nextPacket = iterator.next();
			AMFPacket packet = nextPacket.getPacket();
			// Type and second byte are read next, so packets shorter than 2 bytes are skipped.
			if(packet == null || packet.getSize() < 2)
				continue;
			
		    int packetType = packet.getType();
		    int spacketType = packet.getSecondByte();
		    if (packetType != 9)
		    	continue;	// must be video packet
		    if (videoCodec != 7 || spacketType == 0)
		    	continue;	// must be AVC video and AVC NALU (not data)
		    int ftype = this.getFrameType(packet);

		    H264SEIMessages h264SEIMessages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
			if(h264SEIMessages == null)
				continue;
			
			// Remove any existing (original) captions from the SEI messages
			if(forceCEA608Captions)
				CEA608SEIMessageUtils.removeCEA608Captions(h264SEIMessages);
			
			// Frames of type 3 receive no commands, but their existing captions are still stripped
			// when forcing.
			if(ftype != 3)
		    {
				long timecode = packet.getAbsTimecode();
				// Switch commands if it's time to
				if(cea608Commands == null && captionMap.size() > 0)
				{
					// A set becomes active at the first eligible frame whose timecode is strictly
					// greater than its key.
					Long firstKey = captionMap.firstKey();
					if(timecode > firstKey)
					{
						cea608Commands = captionMap.remove(firstKey);
						ceaCommandIndex = 0;
					}
				}
				
				if(cea608Commands != null)
				{
				    // Commands are spread over frames in groups of at most
				    // captionMaxCommandsPerFrame. With 70 commands and a limit of 31, three frames
				    // receive 31, 31 and 8.
				    int remainingCount = cea608Commands.getCEA608Commands().length - ceaCommandIndex;
				    int count = remainingCount > captionMaxCommandsPerFrame ? captionMaxCommandsPerFrame : remainingCount;
				    // build CEA608 SEI message bytes
				    byte[] captionBytes = buildCEA608SeiBytes(cea608Commands.getCEA608Commands(), ceaCommandIndex, count);
				    if(captionBytes != null)
				    {
				    	ceaCommandIndex += count;
				    	// Add this caption byte array to the SEI messages
				    	h264SEIMessages.setModified(true);
				    	h264SEIMessages.addMessage(new H264SEIMessage(4, captionBytes, 0, captionBytes.length));
				    }
				    
				    if(ceaCommandIndex >= cea608Commands.getCEA608Commands().length)
				    {
						ceaCommandIndex = 0;
				    	cea608Commands = null;
				    }
				}
		    }
			
			// The packet is rewritten only when the SEI set reports a change.
			if(h264SEIMessages.isModified())
				h264SEIMessages.injectSEIMessages(packet, nalUnitLen);
		}
		
	}

    /*
     * Video frame type of the packet; inter frames are refined from their NAL units
     */
    private final int getFrameType(AMFPacket packet)
    {
    	int ftype = FLVUtils.getVideoFrameType(packet);
	    if (ftype == 2)
	    {
		    // The NAL unit parse starts at byte 5, so it needs more than 5 bytes; shorter packets
		    // keep the frame type read from the packet header.
		    if (packet.getSize() > 5)	// parse the NALU if possible to get the actual frame type
		    {
			    byte payload[] = packet.getData();
			    ftype = H264Utils.extractFrameType(payload, 5, payload.length-5, nalUnitLen);
		    }
	    }
    	return ftype;
    }
    
	/**
	 * Layout: SEI start code, three header bytes, three bytes per command and a closing 0xFF. With
	 * 31 commands that is the start-code length plus 97 bytes. Each command value is split into
	 * its high and low byte, and each byte passes through calcParity.
	 */
	private final byte[] buildCEA608SeiBytes(CEA608Command[] colByteOffset, int colCommandIndex, int commandCount)
	{
        int spos = 0;
        byte result[] = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length+3+(commandCount*3)+1];
        System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, result, spos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
        spos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

        result[spos++] = 0x3;	// cc_data_pkt_desc
        // The command count is ORed into the low bits of 0xC0; with the default limit of 31, this
        // byte is 0xDF.
        result[spos++] = (byte) (0xc0 | commandCount);	// cc_count and bitmask flags
        result[spos++] = (byte) 0xff;	// one_bits

        for (int i = 0; i < commandCount; i++) 
        {
            // marker bits | cc_valid | cc_type
            result[spos++] = (byte) 0xFC;
            result[spos++] = ClosedCaptionCEA608Utils.calcParity((byte)((colByteOffset[colCommandIndex+i].command >> 8) & 0xFF));
            result[spos++] = ClosedCaptionCEA608Utils.calcParity((byte)(colByteOffset[colCommandIndex+i].command & 0xFF));
        }
        
        // marker bits
        result[spos++] = (byte)0xFF;
        return result;
	}
	
	/*
     * Move commands into proper corresponding frame on an attempt to align packets with
     * their respective captions.
     */
    private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packetList, int captionMaxCommandsPerFrame, TreeMap<Long,TimedTextCEA608> captionMap)
    {
    	// Only the latest set is moved. The number of frames it needs is the command count divided
    	// by the per-frame limit, rounded up; for 70 commands and a limit of 31 that is 3.
    	if(captionMap.isEmpty())
    		return;
    	
    	Long keyFrameKey = captionMap.lastKey();
    	TimedTextCEA608 cea608Commands = captionMap.get(keyFrameKey);
    	
    	int frameCount = (int) Math.ceil(1.0 * cea608Commands.getCEA608Commands().length / captionMaxCommandsPerFrame);
    	
    	// Walks backwards from the last packet, counting AVC frames of a type other than 3, and
    	// takes the timecode of the frame at which the count reaches zero.
    	ListIterator<MediaReaderH264Packet> reverseIterator = packetList.listIterator(packetList.size());
    	while(reverseIterator.hasPrevious())
    	{
			AMFPacket packet = reverseIterator.previous().getPacket();
			
			if(packet.getSize() >= 2)
			{
				int packetType = packet.getType();
				int spacketType = packet.getSecondByte();
				// count AVC video NALU packets (not data) that are not of frame type 3
				if (packet != null && packetType == 9 && videoCodec == 7 && spacketType != 0 && getFrameType(packet) != 3)
					frameCount--;
			}
			
			if(frameCount == 0)
			{
				keyFrameKey = packet.getAbsTimecode();
				break;
			}
    	}
    	
    	// If too few frames were found, the key is still lastKey and nothing moves. Otherwise
    	// every set whose key lies between the new key and the last key, both ends included, is
    	// removed, and the last set is put back under the earlier key. Example: a set at 9950 that
    	// needs 3 frames, with eligible frames at 9967, 9933 and 9900, moves to 9900.
    	if(keyFrameKey < captionMap.lastKey())
    	{
    		Set<Long> keys = TreeMapUtils.subMapCopy(captionMap, keyFrameKey, true, captionMap.lastKey(), true).keySet();
    		for(Long key : keys)
    		{
    			captionMap.remove(key);
    		}
    		captionMap.put(keyFrameKey, cea608Commands);
    	}
    }
	
}
