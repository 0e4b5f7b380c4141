/*
 * Builds an MPEG-DASH segment index for an MP4 file and then serves each indexed chunk as
 * fragmented-MP4 bytes. indexFile reads codec details, bitrates and sizes from the container's
 * first audio and video tracks into the index item. It then cuts the timeline into chunks at video
 * key frames, or into fixed time slices when there are none. fillChunkFromFile pulls the packets
 * for one chunk from the base reader and, when an encryptor is given, encrypts them as subsamples.
 * It then writes either an initialization segment (chunk index -1) or a media segment with styp,
 * sidx, moof and mdat. Both methods hold the shared lock, and the AAC timing fields carry state
 * from one chunk to the next.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Slack in milliseconds taken off the target: a chunk closes at the first key frame at least
	 * targetChunkDuration minus minDuration after the chunk start (9850 ms with the defaults).
	 */
	private int	minDuration	= 150;

	/**
	 * Target chunk length in milliseconds, used for key-frame cutting and as the fixed slice
	 * length when the file has no key frames.
	 */
	private int	targetChunkDuration	= 10000;

	/**
	 * Milliseconds within which the first key frame at or after a requested play start is accepted
	 * as the start; beyond this the previous key frame is used instead.
	 */
	private int	keyFrameTolerance = 500;

	// true until the properties have been read once
	private boolean propertiesLoaded = true;

	/**
	 * When set, indexFile prints each key frame and each chunk it creates, plus the summed chunk
	 * lengths.
	 */
	boolean	debugIndex = false;

		/**
		 * AAC configuration decoded from the index item's audio codec config at the start of every
		 * fillChunkFromFile call.
		 */
		private AACFrame audioConfig = null;
		/**
		 * Sample rate that lastAudioTimecode is counted in; -1 until the first AAC frame of a
		 * session is seen.
		 */
		private int audioSampleRate = -1;
		/**
		 * Running AAC position in samples, advanced one frame at a time so audio timecodes stay on
		 * the frame grid across chunks.
		 */
		private long lastAudioTimecode = -1;
		private boolean debugAudio = false;
	
		/**
		 * Runs its body once per reader: after the first call propertiesLoaded is false, and later
		 * calls return at once even if no application context was present.
		 */
		private final void loadProperties(HTTPStreamerMPEGDashIndexItem dashIndexItem)
		{
			if (propertiesLoaded == false)
				return;
			
			// With no application context, the defaults stay in force and the flag is still
			// cleared.
			IHTTPStreamerApplicationContext httpStreamerAppContext = dashIndexItem.getIndex().getApplicationContext();
			if (httpStreamerAppContext != null)
			{
				WMSProperties props = httpStreamerAppContext.getProperties();
				WMSProperties props2 = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();
				
				// Each setting is read from the application properties and then from the HTTP
				// streamer properties, with the first result as the default, so the streamer set
				// wins whenever it defines the value.
				minDuration = props.getPropertyInt(Base64.replace(3 * 39, ""), minDuration);
				minDuration = props2.getPropertyInt(JSON.insert("", 59 - 10), minDuration);
				keyFrameTolerance = props2.getPropertyInt(JSON.insert("", 29 * 9), keyFrameTolerance);
				
				targetChunkDuration = props.getPropertyInt(JSON.insert("", 85 - 41), targetChunkDuration);
				targetChunkDuration = props2.getPropertyInt(Base64.replace(9 * 23, ""), targetChunkDuration);
	
				// optimizeFileReads is looked up under two keys in each property set; each lookup
				// defaults to the value before it, so the last key present wins.
				optimizeFileReads = props.getPropertyBoolean(Base64.replace(34 - -52, ""), optimizeFileReads);
				optimizeFileReads = props2.getPropertyBoolean(Base64.replace(-9 - -46, ""), optimizeFileReads);
	
				optimizeFileReads = props.getPropertyBoolean(JSON.insert("", 40 - -6), optimizeFileReads);
				optimizeFileReads = props2.getPropertyBoolean(JSON.insert("", 31 * 5), optimizeFileReads);
	
				// Buffer size used by the base reader when optimized file reads are on.
				optimizeFileReadsBufferSize = props.getPropertyInt(Base64.replace(34 + 25, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = props2.getPropertyInt(JSON.insert("", 27 * 55), optimizeFileReadsBufferSize);
			}
			propertiesLoaded = false;
		}
	
	/**
	 * Cursor type 0 is set before the base-class open runs.
	 */
	@Override
	public void open(String connectionIP, String uri)
	{
		setCursorType(0);
		super.open(connectionIP, uri);
	}
	
	/**
	 * Fills the index item with codec, bitrate, size and duration data and adds one sub-item per
	 * chunk, numbered from 1. The fillChunkFromFile calls that follow read these numbers back. Any
	 * exception is logged and leaves the item partly filled.
	 */
	public void indexFile(HTTPStreamerMPEGDashIndexItem dashIndexItem)
	{
		loadProperties(dashIndexItem);
		
		// Holds the reader lock so the container and cursor are not moved by a concurrent chunk
		// fill during indexing.
		synchronized(lock)
		{
            try
            {
            	QTAtommoov moov = container.getMoovAtom();

				QTAtomtrak videoAtomtrak = null;
				QTAtomtrak audioAtomtrak = null;
				
				//get the first audio and video track associated with a track id
				audioAtomtrak = moov.getAudioTrack(trackIndexAudio);
				// Tracks are chosen by the reader's configured audio and video track indexes;
				// either may be null and its block is then skipped.
				videoAtomtrak = moov.getVideoTrack(trackIndexVideo);
	
				int audioBitrate = 0;
				int videoBitrate = 0;
				int avcLevel = -1;
				int avcProfile = -1;
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				// Default MIME type, replaced below only for audio-only files.
				String mimeType = Base64.replace(11 * 3, ""); 
				
				if (audioAtomtrak != null)
				{
					// This local shadows the audioSampleRate field; it starts at 48000 and changes
					// only when an AAC config decodes.
					int audioSampleRate = 48000;
					long audioTimescale = audioAtomtrak.getMdiaAtom().getTimescale();
					double audioDuration = (double)audioAtomtrak.getMdiaAtom().getDuration()/audioTimescale;
					long audioTotalSize = cursor.audioGetTotalTrackSize();
					if (audioDuration >= 0.0)
					{
						// Bitrate is total track bytes times 8 over seconds, e.g. 1,250,000 bytes
						// over 10.0 s gives 1,000,000 bit/s.
						audioBitrate = (int)Math.round(((audioTotalSize*8)/audioDuration));
						dashIndexItem.setBitrateAudio(audioBitrate);
					}
					dashIndexItem.setAudioLang(audioAtomtrak.getLanguageStr());
					isPlayReadyEncryptedAudio = audioAtomtrak.isPlayReadySampleInfo();
					QTAtomstbl stblAtom = audioAtomtrak == null ? null : audioAtomtrak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
	
						MediaCodecInfoAudio codecInfoAudio = dashIndexItem.getCodecInfoAudio();
	
						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stblAtom.getAudioChannels());
						// Starts with the track timescale as the sample frequency; for AAC the
						// decoded config below overrides it.
						codecInfoAudio.setAudioSampleFrequency((int)audioTimescale);
						// 1024 samples per frame is the AAC default until the decoded config gives
						// the real count.
						codecInfoAudio.setAudioSamplesPerFrame(1024);
						
						// set the default object type based on the codec
						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else
							codecInfoAudio.setAudioObjectType(2);
	
						// The esds decoder-specific bytes become the codec config; only codec 10
						// has them decoded as an AAC config to refine object type, frame size,
						// channels and rate.
						ESDSData esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{
							byte[] codecConfig = esdsData.getSpecData();
							if (codecConfig != null)
							{
								codecInfoAudio.setCodecConfig(codecConfig);
								if (audioCodec == 10)
								{
									AACFrame codecConfigInfoAAC = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (codecConfigInfoAAC != null)
									{
										codecInfoAudio.setAudioObjectType(codecConfigInfoAAC.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(codecConfigInfoAAC.getSampleCount());
										codecInfoAudio.setAudioChannels(codecConfigInfoAAC.getChannels());
										audioSampleRate = codecConfigInfoAAC.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(audioSampleRate);
									}
								}
							}
						}
	
						// Builds the codecs string for the manifest, which is logged with the
						// codec info.
						String audioCodecStr = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio,1);
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.insert("", -21 - 52)+stream.getContextStr() + Base64.replace(700 / 167, "") + audioCodecStr + Base64.replace(-29 - 57, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.insert("", 978 / 179) + codecInfoAudio.toString());
					}
	
					// The track's own timescale is kept for audio, while video is always given
					// 90000 below.
					dashIndexItem.setTimescaleAudio(audioTimescale);
					dashIndexItem.setSampleRate(audioSampleRate);
				}
				
				if (videoAtomtrak != null)
				{
					QTAtomstbl stblAtom = videoAtomtrak == null ? null : videoAtomtrak.getMdiaAtom().getMinfAtom().getStblAtom();
	
					// Frame rate used when the avcC data is missing or the sample-based rate is
					// not positive.
					double avgFrameRate = 48.0;
					long videoTimescale = videoAtomtrak.getMdiaAtom().getTimescale();
					double videoDuration = (double)videoAtomtrak.getMdiaAtom().getDuration()/(double)videoTimescale;
					long videoTotalSize = cursor.videoGetTotalTrackSize();
					if (videoDuration >= 0.0)
					{
						videoBitrate = (int)Math.round(((videoTotalSize*8)/videoDuration));
						dashIndexItem.setBitrateVideo(videoBitrate);
					}
	
					// Records whether the track carries PlayReady sample info, read later by the
					// base class.
					isPlayReadyEncryptedVideo = videoAtomtrak.isPlayReadySampleInfo();
					if (stblAtom != null)
					{
						width = stblAtom.getFrameWidth();
						height = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
	
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();
	
	
							MediaCodecInfoVideo codecInfoVideo = dashIndexItem.getCodecInfoVideo();
							
							codecInfoVideo.setCodecId(videoCodec);
							codecInfoVideo.setVideoLevel(avccData.getAvcLevel());
							codecInfoVideo.setVideoProfile(avccData.getAvcProfile());
							codecInfoVideo.setVideoWidth(width);
							codecInfoVideo.setVideoHeight(height);
							codecInfoVideo.setDisplayWidth(displayWidth);
							codecInfoVideo.setDisplayHeight(displayHeight);
							codecInfoVideo.setFrameRate(stblAtom.getFrameRate());
							// Average rate is sample count over seconds, e.g. 7200 samples in
							// 300.0 s gives 24.0 fps, and it replaces the stbl rate only when
							// positive.
							avgFrameRate = ((double)stblAtom.getSampleCount()/videoDuration);
							if (avgFrameRate > 0.0)
								codecInfoVideo.setFrameRate(avgFrameRate);
	
							byte[] codecConfig = avccData.getAvccBytes();
							if (codecConfig != null)
								codecInfoVideo.setCodecConfig(codecConfig);
	
							String videoCodecStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo,1);
							
							WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.insert("", 1357 / 199)+stream.getContextStr() + JSON.insert("", 79 + 21) + videoCodecStr + Base64.replace(63 * 45, "") + codecInfoVideo.toString());
						}
					}
					// Video chunks are timed in 90 kHz units no matter what timescale the track
					// uses; fillChunkFromFile uses the same 90000.
					dashIndexItem.setTimescaleVideo(90000);
					dashIndexItem.setFrameRate(avgFrameRate);
				}
				else
				{
					// audio only
					
					if (audioCodec == 2)
						mimeType = Base64.replace(868 / 134, ""); 
					else
						mimeType = Base64.replace(9 * 41, ""); 
				}
				
				// Total bitrate is the sum of the per-track bitrates; a missing track adds 0.
				dashIndexItem.setDuration(duration);
				dashIndexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				dashIndexItem.setBitrate(audioBitrate + videoBitrate);
				// Unknown values stay at -1 and are not written, so the item keeps whatever it
				// held before.
				if (width > 0)
					dashIndexItem.setWidth(width);
				if (height > 0)
					dashIndexItem.setHeight(height);
				if (displayWidth > 0)
					dashIndexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					dashIndexItem.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					dashIndexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					dashIndexItem.setAvcProfile(avcProfile);
				dashIndexItem.setMimeType(mimeType);
	
	
				// A play start of 0 or less means from the beginning, and a play duration of 0 or
				// less means to the end of the file.
				long pStartTime = dashIndexItem.getPlayStart();
				long pDuration = dashIndexItem.getPlayDuration();
				
				// With key frames present, chunks begin on key frames; otherwise the fixed-slice
				// branch below is used.
				int keyframeCount = cursor.getVideoKeyFrameCount();
				if (keyframeCount > 0)
				{
					boolean addLastPlaylistItem = true;
	
					long videoSample = 0;
					long videoSampleStart = 0;
					long keyFrameTime = 0;
					long keyFrameSample = 0;
					long startTime = 0;
	
					int index = 0;
					int firstKeyFrame = 0;
	
					long totalPlayTime = 0;
	
					// Example with defaults and key frames at 0, 4000, 8000, 9900 and 14000 ms in
					// a 20000 ms file: chunk 1 spans 0–9900 because 9900 is the first gap of at
					// least 9850. The tail chunk then spans 9900–20000.
					for(int i=0; i<keyframeCount; i++)
					{
						videoSample = cursor.getVideoKeyFrameSample(i);
						if (videoSample < 0)
							continue;
						
						long videoTimecode = cursor.videoSampleToTimecode(videoSample);
						
						long mediaTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
						
						// Runs only until the first key frame at or after a positive play start,
						// which fixes the start sample and start time.
						if (firstKeyFrame == 0 && pStartTime > 0)
						{
							if (mediaTime < pStartTime)
							{
								// remember the last key frame before the requested start
								keyFrameSample = videoSample;
								keyFrameTime = mediaTime;
								continue;
							}
							else
							{
								// Example: with a start of 5000 ms and key frames at 4000 and
								// 6000, the gap of 1000 is not under 500, so the chunk starts at
								// the 4000 ms key frame.
								if (Math.abs(mediaTime-pStartTime) < keyFrameTolerance)
								{
									videoSampleStart = videoSample;
									startTime = mediaTime;
								}
								else
								{
									videoSampleStart = keyFrameSample;
									startTime = keyFrameTime;
								}
							}
						}
	
						// Marks the start as settled so later key frames skip the play-start
						// logic.
						firstKeyFrame = 1;
	
						// Once a key frame reaches the end of the requested range, one final chunk
						// is closed at that end, clamped to the file duration, and the loop stops.
						if (pDuration > 0 && mediaTime >= (pStartTime+pDuration))
						{
							index++;
	
							HTTPStreamerMPEGDashIndexItemH264 dashIndexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();
							dashIndexItemH264.setIndex(index);
							dashIndexItemH264.setStartTimecode(startTime);
							dashIndexItemH264.setStopTimecode(Math.min(pStartTime+pDuration, duration));
							dashIndexItemH264.setStartVideoSample(videoSampleStart);
							// -2 marks a chunk ended by the play range, set apart from -1 on the
							// open-ended tail chunk.
							dashIndexItemH264.setLastVideoSample(-2);
							dashIndexItem.addIndexItem(dashIndexItemH264);
	
	                        addLastPlaylistItem = false;
	                        break;
						}
	
						if (debugIndex)
						{
							System.out.println(Base64.replace(-29 + 61, "")+mediaTime+Base64.replace(39 * 57, "")+i+Base64.replace(121 - 35, ""));
						}
	
						// The chunk ends at this key frame, which also becomes the first sample of
						// the next chunk.
						if ((mediaTime - startTime) >= (targetChunkDuration-minDuration))
						{
							index++;
							HTTPStreamerMPEGDashIndexItemH264 dashIndexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();
							dashIndexItemH264.setIndex(index);
							dashIndexItemH264.setStartTimecode(startTime);
							dashIndexItemH264.setStopTimecode(mediaTime);
							dashIndexItemH264.setStartVideoSample(videoSampleStart);
							dashIndexItemH264.setLastVideoSample(videoSample);
							dashIndexItem.addIndexItem(dashIndexItemH264);
	
							if (debugIndex)
							{
								long len = (mediaTime - startTime);
								totalPlayTime += len;
								System.out.println(JSON.insert("", 123 + 65)+index+JSON.insert("", -10 - 30)+startTime+JSON.insert("", 756 / 124)+mediaTime+Base64.replace(56 - -53, "")+len+JSON.insert("", 329 / 55)+videoSampleStart+JSON.insert("", 83 - 66)+videoSample);
							}
	
							// The next chunk starts exactly where this one stopped, so chunks tile
							// the timeline with no gap.
							videoSampleStart = videoSample;
							startTime = mediaTime;
						}
					}
					// Adds the tail chunk from the last cut to the end of the file or play range,
					// unless the play-range branch already ended the list.
					if (addLastPlaylistItem && keyframeCount > 0)
					{
						index++;
						HTTPStreamerMPEGDashIndexItemH264 dashIndexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();
						dashIndexItemH264.setIndex(index);
						dashIndexItemH264.setStartTimecode(startTime);
						if (pDuration > 0)
							dashIndexItemH264.setStopTimecode(Math.min(pStartTime + pDuration, duration));
						else
							dashIndexItemH264.setStopTimecode(duration);
						dashIndexItemH264.setStartVideoSample(videoSampleStart);
						// -1 means no closing key frame sample for the tail chunk.
						dashIndexItemH264.setLastVideoSample(-1);
						dashIndexItem.addIndexItem(dashIndexItemH264);
	
						if (debugIndex)
						{
							long len = duration-startTime;
							totalPlayTime += len;
							System.out.println(JSON.insert("", 52 - 17)+index+JSON.insert("", 1302 / 213)+startTime+Base64.replace(15 + 119, "")+(duration)+JSON.insert("", 35 - -36)+len+Base64.replace(55 * 15, "")+videoSampleStart+JSON.insert("", 1025 / 249));
						}
	                }
					if (debugIndex)
					{
						System.out.println(Base64.replace(91 + 105, "")+duration+JSON.insert("", 1109 / 166)+totalPlayTime);
					}
			 	}
				else
				{
					// Without key frames, the range is cut into slices of targetChunkDuration with
					// no sample bounds.
					long startTime = 0;
					if (pStartTime > 0)
						startTime = pStartTime;
					long endTime = duration;
					if (pDuration > 0)
						endTime = Math.min(duration,pStartTime+pDuration);
						
					int index = 0;
					// Example: range 0–25000 ms with a 10000 ms target gives 0–10000, 10000–20000
					// and 20000–25000.
					do
					{
						long nextStartTimeOffset = targetChunkDuration;
						if ((startTime+nextStartTimeOffset) > endTime)
							nextStartTimeOffset = endTime - startTime;
						
						// Stops an empty or reversed range from adding a zero-length chunk, since
						// a do-while runs its body at least once.
						if (nextStartTimeOffset <= 0)
							break;
						
						HTTPStreamerMPEGDashIndexItemH264 mpegDashChunkH264 = new HTTPStreamerMPEGDashIndexItemH264();
	
						index++;
						mpegDashChunkH264.setIndex(index);
						mpegDashChunkH264.setStartTimecode(startTime);
						mpegDashChunkH264.setStopTimecode(startTime+nextStartTimeOffset);
						mpegDashChunkH264.setStartVideoSample(-1);
						mpegDashChunkH264.setLastVideoSample(-1);
						dashIndexItem.addIndexItem(mpegDashChunkH264);
						
						startTime += nextStartTimeOffset;
					} while(startTime < endTime);
				}
				
				// Registers file length and duration in seconds with the session when one is
				// attached.
				IHTTPStreamerSession httpStreamerSession = dashIndexItem.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(dashIndexItem.getStreamName(), this.length, this.duration/1000.0);
					
					httpStreamerSession.putFileInfo(dashIndexItem.getStreamName(),fileInfo);
				}
			}
            catch (Exception e)
            {
				// Only the exception text is logged; items added before the failure stay in the
				// index.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.insert("", -28 - 49) + e.toString());
            }
		}
	}

	/**
	 * Chooses between the transcode path and the file path; the local transcoder is null here, so
	 * the request goes to fillChunkFromFile.
	 */
	public void fillChunk(HTTPStreamerMPEGDashIndexItem dashIndexItem, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk dashChunk, IMPEGDashEncryptor encryptor)
	{
		Object transcoder = null;
		if (dashIndexItem.getIndex() == null)
		{
		
		}
		
		if (transcoder != null)
			fillChunkTranscode(dashIndexItem, indexItem,dashChunk,encryptor);
		else
			fillChunkFromFile(dashIndexItem,indexItem,dashChunk,encryptor);
	}

	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem dashIndexItem, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk, IMPEGDashEncryptor encryptor)
	{
		
	}
		
	/**
	 * Turns one indexed chunk into MP4 bytes appended to chunk's fragment list. It gathers the
	 * chunk's packets, converts them to fragment samples with optional encryption, and writes
	 * either the init segment or a media segment. The AAC timing fields persist across calls, so
	 * chunks of one stream share the same audio sample grid.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem dashIndexItem, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk, IMPEGDashEncryptor encryptor)
	{
		synchronized(lock)
		{
			boolean lastChunk = false;
			try
			{
				MediaCodecInfoAudio codecInfoAudio = dashIndexItem.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = dashIndexItem.codecInfoVideo;

				// Chunk indexes from indexFile start at 1, so the last chunk's index equals the
				// item count.
				int totalChunks = dashIndexItem.items.size();
				lastChunk = (totalChunks == chunk.getChunkIndex());

				IHTTPStreamerSession httpStreamerSession = null;

				IHTTPStreamerMPEGDashIndex playListIndex = dashIndexItem.getIndex();
				if (playListIndex != null)
					httpStreamerSession = playListIndex.getHttpStreamerSession();
				
				// Describes the time and sample range to the base reader; the sample bounds come
				// from the H264 index sub-item, so indexItem must be of that type.
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				
				mediaChunk.startTimecode = indexItem.getStartTimecode();
				mediaChunk.timecodeStart = indexItem.getStartTimecode();
				mediaChunk.timecodeDuration = indexItem.getStopTimecode() - mediaChunk.timecodeStart;
				mediaChunk.startSample = ((HTTPStreamerMPEGDashIndexItemH264) indexItem).getStartVideoSample();
				mediaChunk.sampleVideoStart = ((HTTPStreamerMPEGDashIndexItemH264) indexItem).getStartVideoSample();
				mediaChunk.endSample = ((HTTPStreamerMPEGDashIndexItemH264) indexItem).getLastVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerMPEGDashIndexItemH264) indexItem).getLastVideoSample();
				mediaChunk.chunkDurationTarget = targetChunkDuration;

				mediaChunk.startTimecode = mediaChunk.timecodeStart;
				mediaChunk.endTimecode = indexItem.getStopTimecode();
				mediaChunk.startSample = mediaChunk.sampleVideoStart;
				mediaChunk.endSample = mediaChunk.sampleVideoStop;

				long chunkIndex = chunk.getChunkIndex();
				int chunkType = chunk.getChunkType();
				
				// Chunk type 0 carries both tracks, 1 video only and 2 audio only; other values
				// leave both include flags at their defaults.
				switch(chunkType)
				{
				case 0: // video and audio
					mediaChunk.includeVideo = true;
					mediaChunk.includeAudio = true;
					break;
				
				case 1: // video only
					mediaChunk.includeVideo = true;
					mediaChunk.includeAudio = false;
					break;
				
				case 2: // audio only
					mediaChunk.includeVideo = false;
					mediaChunk.includeAudio = true;
					break;

				default:
					break;
				}
				
				// Data packets are never requested for DASH chunks.
				mediaChunk.includeData = false;
			
				// The base reader fills mediaChunk.packets, which the loop below reads.
				fillChunk(httpStreamerSession,mediaChunk);
			
				HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();
	
				long videoTimecodeLast = -1;
				long videoEndTimecode = -1;
				long videoTimecodeDeltaLast = -1 ;
	
				long audioTimecodeLast = -1;
				long audioEndTimecode = -1;
				long audioTimecodeDeltaLast = -1;
	
				// Video sample times are in 90 kHz ticks, the same timescale indexFile gives the
				// index item.
				long videoTimescale = 90000;
				long videoTrackTimescale = videoTimescale;
				
				// Audio uses the audio sample frequency when audio codec info exists, and 90000
				// otherwise.
				long audioTimescale = videoTimescale;
				
				if (codecInfoAudio != null)
				{
					audioTimescale = codecInfoAudio.getAudioSampleFrequency();
					byte[] audioCodecConfig = codecInfoAudio.getCodecConfig();
					if (audioCodecConfig != null)					
					{
						// Decoded again on every call, so the AAC frame size and rate match this
						// index item.
						audioConfig = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
					}
				}
				
				int audioPacketCount = 0;
				int videoPacketCount = 0;
				int videoKeyFrameCount = 0;
				List<MPEGDashSampleAuxiliaryData> audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
				List<MPEGDashSampleAuxiliaryData> videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
				List<MediaReaderH264Packet> packets = mediaChunk.packets;
				for(MediaReaderH264Packet mediaPacket : packets)
				{
					int ptype = mediaPacket.getPacketType();
	
					AMFPacket amfpkt = mediaPacket.getPacket();
	
					int size = amfpkt.getSize();
					byte[] cdata = amfpkt.getData();
					int offset = 0;
					int dataLen = size;
	
					long timecode = amfpkt.getAbsTimecode();
					// Packet times are milliseconds; e.g. 1000 ms becomes 90000 video ticks, or
					// 48000 audio ticks at 48 kHz.
					long videoTimecode = timecode * videoTimescale / 1000;
					long videoTimecodeTimescale = timecode * videoTrackTimescale / 1000;
					long audioTimecode = timecode * audioTimescale / 1000;
	
					// keep AAC timecodes on a continuous sample grid while they stay close to the packet timecodes
					if (ptype == 8 && FLVUtils.getAudioCodec(amfpkt) == 10)
					{
						// Only AAC frames that are not config packets, with a decoded config, take
						// part in grid tracking.
						if (FLVUtils.isAudioCodecConfig(amfpkt) == false && audioConfig != null)
						{
							// Grid tracking continues only while the rate seen before matches the
							// config rate; a first frame or a rate change goes to the else branch,
							// which re-seeds the grid.
							if (audioSampleRate != -1 && audioSampleRate == audioConfig.getSampleRate())
							{
								// Predicts the next frame position one frame length after the
								// last, e.g. 1024 samples, and its time in milliseconds.
								long nextAudioTimecode = lastAudioTimecode + audioConfig.getSampleCount();
								long nextVideoTimecode = Math.round(nextAudioTimecode*1000.0/audioSampleRate);

								int audioVideoOffset = (int)Math.abs(nextVideoTimecode-videoTimecode);
								if (debugAudio)
									System.out.println(Base64.replace(55 * 57, "")+audioVideoOffset+JSON.insert("", 512 / 138)+nextVideoTimecode+""+videoTimecode+""+audioSampleRate);
								// When the prediction agrees with the packet time to within 1, the
								// packet takes the grid time converted to the audio timescale;
								// otherwise the grid is re-seeded from the packet time.
								if (audioVideoOffset <= 1)
								{
									audioTimecode = Math.round((nextAudioTimecode * audioTimescale)/(double)audioSampleRate);
									lastAudioTimecode = nextAudioTimecode;
								}
								else
								{
									lastAudioTimecode = Math.round(videoTimecode*audioSampleRate/1000.0);
									if (debugAudio)
										System.out.println(Base64.replace(49 * 21, "")+lastAudioTimecode);
								}
							}
							else
							{
								// Seeds the rate and the sample position from the current packet
								// time.
								audioSampleRate = audioConfig.getSampleRate();
								
								lastAudioTimecode = Math.round(videoTimecode*audioSampleRate/1000.0);
							}
						}
					}
	
					if (ptype == 9)
					{
						// Video packets are dropped for audio-only chunks, and codec config
						// packets are left out because the init segment carries the config.
						if (chunkType != 1 && chunkType != 0)
							continue;
						
						if (FLVUtils.isVideoCodecConfig(amfpkt))
							continue;
	
						// Skips the 5-byte FLV video tag header, leaving the length-prefixed NAL
						// units.
						offset = 5;
						dataLen = size - offset;
	
						// Composition offset in milliseconds converted to 90 kHz ticks, e.g. 40 ms
						// gives 3600.
						int compTime = FLVUtils.getVideoTimecodeOffset(amfpkt);
						int cto = compTime * (int)videoTimescale / 1000;
						
						// Frame type from the FLV first byte; 1 is counted as a key frame below.
						int frameKeyFrameType = FLVUtils.getFrameType(amfpkt.getFirstByte());
	
						PacketFragmentList fragmentList = new PacketFragmentList();
						
						// With encryption, each NAL unit becomes one subsample of clear and
						// encrypted bytes, and the per-sample aux data collects them for the senc,
						// saiz and saio boxes.
						if (encryptor != null)
						{
							// Adding the 5 back turns dataLen into the end position in cdata
							// instead of a length, which the loop below compares offsets against.
							dataLen += 5;
	
							MPEGDashSampleAuxiliaryData packetSAI = new MPEGDashSampleAuxiliaryData();
							packetSAI.iv = encryptor.startEncryption();
							
							// Walks NAL units while at least a 4-byte length prefix remains.
							while(offset != dataLen && offset+4 <= dataLen)
							{
								MPEGDashSampleAuxiliaryData.MPEGDashSubSample sampleSAI = packetSAI.new MPEGDashSubSample();
								
								int nalSize = BufferUtils.byteArrayToInt(cdata, offset, 4);
								// A non-positive size or a unit running past the end makes the
								// rest of the packet one clear subsample and ends the walk.
								if (nalSize <= 0 || (offset+nalSize+4) > dataLen)
								{
									sampleSAI.clearDataSize = dataLen-offset;
									sampleSAI.encryptedDataSize = 0;
									packetSAI.subSamples.add(sampleSAI);
									
									offset += sampleSAI.clearDataSize;
									break;
								}
	
								// The low 5 bits of the byte after the length prefix give the NAL
								// unit type.
								switch (cdata[offset + 4] & 0x1F)
								{
								case 0x01:	// nal_unit_type = 1, Coded slice of a non-IDR picture
								case 0x05: // nal_unit_type = 5, Coded slice of a IDR picture
									// The clear part is the remainder so that the encrypted part
									// is whole blocks; with 16-byte blocks and nalSize 1000, 1004
									// % 16 gives 12 clear and 992 encrypted bytes.
									sampleSAI.clearDataSize = (4 + nalSize) % encryptor.getBlockSize();
									if (sampleSAI.clearDataSize < 5)
									{
										// keep the length prefix and the NAL header byte in the clear
										sampleSAI.clearDataSize += encryptor.getBlockSize(); 				
									}							
									fragmentList.addPacketFragment(new PacketFragment(cdata, offset, sampleSAI.clearDataSize));
									offset += sampleSAI.clearDataSize;		
									sampleSAI.encryptedDataSize = (4 + nalSize) - sampleSAI.clearDataSize;
									byte[] encryptedData = encryptor.encryptData(cdata,offset,sampleSAI.encryptedDataSize);
									fragmentList.addPacketFragment(new PacketFragment(encryptedData, 0, sampleSAI.encryptedDataSize));
									offset += sampleSAI.encryptedDataSize;
									break;
								// Other NAL types, such as SEI or parameter sets, stay fully
								// clear.
								default:
									sampleSAI.clearDataSize = (4 + nalSize);
									sampleSAI.encryptedDataSize = 0;
									fragmentList.addPacketFragment(new PacketFragment(cdata, offset, sampleSAI.clearDataSize));
									offset += sampleSAI.clearDataSize;
								}
		
		
								packetSAI.subSamples.add(sampleSAI);
							}
							
							videoSampleAuxData.add(packetSAI);
						}
						else
						{
							// Unencrypted video keeps a single fragment that points into the
							// original packet bytes.
							fragmentList.addPacketFragment(new PacketFragment(cdata, offset, dataLen));
						}
						
						MP4MediaPacket videoPkt = new MP4MediaPacket();
						videoPkt.setType(9);
	
						videoPkt.getFragmentList().addPacketFragments(fragmentList);
		
						int frameType = frameKeyFrameType;
						// Sample times are in the track timescale, which is also 90000.
						videoPkt.setTimecode(videoTimecodeTimescale);
						videoPkt.setCTTS(cto);
						videoPkt.setFrameType(frameType);
						if (frameType == 1) // key frame
							videoKeyFrameCount++;
						
						videoFragment.frames.add(videoPkt);
						videoFragment.size += fragmentList.size();
	
						// track the last frame delta so the fragment duration covers the final frame
						if (videoFragment.startTime == -1)
							videoFragment.startTime = videoTimecodeTimescale;
						
						// The last frame's delta is added to the end time after the loop, e.g.
						// frames every 3000 ticks ending at 267000 give an end of 270000.
						if (videoTimecodeLast >= 0 && videoTimecodeTimescale > videoTimecodeDeltaLast)
						{
							videoTimecodeDeltaLast = videoTimecodeTimescale - videoTimecodeLast;
						}
						videoTimecodeLast = videoTimecodeTimescale;
						
						videoEndTimecode = videoTimecodeLast;
	
						videoPacketCount++;
					}
					else if (ptype == 8)
					{
						// Audio packets are dropped for video-only chunks, and the AAC config
						// packet is left out.
						if (chunkType != 2 && chunkType != 0)
							continue;
						
						if (FLVUtils.isAudioCodecConfig(amfpkt))
							continue;
	
						// Skips the 2-byte FLV AAC header to reach the raw AAC frame.
						offset = 2;
						dataLen = size - offset;
	
						MP4MediaPacket audioPkt = new MP4MediaPacket();
						audioPkt.setType(8);
						audioPkt.setTimecode(audioTimecode);
	
						audioPkt.setFrameType(0);
	
						byte[] data = cdata;
						// Audio is encrypted as one whole block per frame with no subsamples, and
						// its aux data entry is kept only when the encryptor returns bytes.
						if (encryptor != null)
						{
							MPEGDashSampleAuxiliaryData packetSAI = new MPEGDashSampleAuxiliaryData();
							packetSAI.iv = encryptor.startEncryption();
							
							byte[] encryptedData = encryptor.encryptData(cdata,offset,dataLen);
							if (encryptedData != null)
							{
								data = encryptedData;
								offset = 0;
								dataLen = data.length;
								
								audioSampleAuxData.add(packetSAI);
							}
						}
						
						audioPkt.getFragmentList().addPacketFragment(new PacketFragment(data, offset, dataLen));
	
						audioFragment.frames.add(audioPkt);
						// Counts the packet size, which covers the encrypted bytes when encryption
						// is on, for the mdat size and trun offsets.
						audioFragment.size += audioPkt.getSize();
	
						if (audioFragment.startTime == -1)
							audioFragment.startTime = audioTimecode;
	
						// Records the gap to the previous frame, used to stretch the fragment end
						// by one frame.
						if (audioTimecodeLast >= 0 && audioTimecode > audioTimecodeLast)
						{
							audioTimecodeDeltaLast = audioTimecode - audioTimecodeLast;
						}
						audioTimecodeLast = audioTimecode;
						audioEndTimecode = audioTimecode;
	
	
						audioPacketCount++;
					}
				}
	
				// Starting track numbers here are overwritten later by the chunk-type switch.
				int trackId = 1;
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	
				MP4FragmentWriterMedia videoMedia = null;
				if (chunkType == 0 || chunkType == 1)
				{
					if (videoTimecodeDeltaLast >= 0)
						videoEndTimecode += videoTimecodeDeltaLast;
	
					// Duration in track ticks from the first sample to the end of the last frame.
					videoFragment.duration = (videoEndTimecode - videoFragment.startTime);
	
					videoMedia = new MP4FragmentWriterMedia();
					videoMedia.sampleAuxData = videoSampleAuxData;
					videoMedia.packets = videoFragment.frames;
					videoMedia.writeUUID = false;
					videoMedia.timescaleAdjust = 1;
					videoMedia.timescale = videoTimescale;
					videoMedia.sequenceNumber = (int)chunkIndex;
					videoMedia.playReadySampleData = null;
					// With video and track timescales both 90000 this conversion leaves the value
					// unchanged.
					videoMedia.duration = (videoFragment.duration * videoTimescale / videoTrackTimescale);
					videoMedia.trunFlags = 0x0B05; // data offset, first sample flags, sample duration, size and composition offset
					videoMedia.startTimecode = videoFragment.startTime;
					videoMedia.lastTimecode = videoEndTimecode;
					videoMedia.trackId = trackId++;
					videoMedia.trackType = 9;
					videoMedia.trackCodec = 7;
					videoMedia.trackTimescale = videoTrackTimescale;
					videoMedia.trackDuration = videoFragment.duration;
					videoMedia.trackWidth = 0;
					videoMedia.trackHeight = 0;
					videoMedia.trackAVCCBytes = null;
					videoMedia.mediaSize = videoFragment.size;
					// A non-null encryption info adds pssh to the init segment and saiz, saio and
					// senc to each traf.
					videoMedia.encInfo = indexItem.getEncInfo();
					
					if (codecInfoVideo != null)
					{
						byte[] videoCodecConfig = codecInfoVideo.getCodecConfig();
						if (videoCodecConfig != null)
						{
							// Splits the stored avcC into SPS and PPS list, rebuilds a fresh avcC
							// from them, and decodes it for the display size written to the track
							// header.
							H264CodecConfigParts configParts = H264Utils.breakApartAVCC(videoCodecConfig,0,videoCodecConfig.length);
							if (configParts != null)
							{
								RTPPacketCodecConfigInfo rtpCodecConfig = new RTPPacketCodecConfigInfo();
								rtpCodecConfig.sps = configParts.sps;
								rtpCodecConfig.ppss = new ArrayList<byte[]>();
								rtpCodecConfig.ppss.addAll(configParts.ppss);

								byte[] videoCodecConfigNew = H264Utils.codecConfigInfoToAVCC(rtpCodecConfig, configParts.profileLevel);
								if (videoCodecConfigNew != null)
								{
									videoMedia.trackAVCCBytes = videoCodecConfigNew;
									H264CodecConfigInfo configInfoH264 = H264Utils.decodeAVCC(videoMedia.trackAVCCBytes);
									if (configInfoH264 != null)
									{
										videoMedia.trackWidth = configInfoH264.getDisplayWidth();
										videoMedia.trackHeight = configInfoH264.getDisplayHeight();
									}
								}
							}
						}
					}
				}
	
				MP4FragmentWriterMedia audioMedia = null;
				if (chunkType == 0 || chunkType == 2)
				{
					// Audio duration is stretched by the last frame gap in the same way as video.
					if (audioTimecodeDeltaLast >= 0)
						audioEndTimecode += audioTimecodeDeltaLast;
	
					audioFragment.duration = audioEndTimecode - audioFragment.startTime;
	
					audioMedia = new MP4FragmentWriterMedia();
					audioMedia.sampleAuxData = audioSampleAuxData;
					audioMedia.packets = audioFragment.frames;
					audioMedia.writeUUID = false;
					audioMedia.timescaleAdjust = 1;
					// The media timescale is 90000 while the track timescale is the sample rate,
					// so durations are rescaled: 48000 ticks at 48 kHz become 90000.
					audioMedia.timescale = videoTimescale;
					audioMedia.sequenceNumber = (int)chunkIndex;
					audioMedia.playReadySampleData = null;
					audioMedia.duration = (audioFragment.duration * videoTimescale) / audioTimescale;
					audioMedia.trunFlags = 0x0301; // data offset, sample duration and size
					audioMedia.startTimecode = audioFragment.startTime;
					audioMedia.lastTimecode = audioEndTimecode;
					audioMedia.trackId = trackId++;
					audioMedia.trackType = 8;
					audioMedia.trackCodec = 10;
					audioMedia.trackTimescale = audioTimescale;
					audioMedia.trackDuration = audioFragment.duration;
					audioMedia.trackWidth = 0;
					audioMedia.trackHeight = 0;
					audioMedia.trackAVCCBytes = null;
	                // ISO BMFF flag 0x20 marks default-sample-flags present in tfhd, here set to
	                // 0.
	                audioMedia.tfhdFlags = 0x20;
	                audioMedia.tfhdDefaultSampleFlags = 0;
					audioMedia.mediaSize = audioFragment.size;
					audioMedia.encInfo = indexItem.getEncInfo();
					// Channel count, sample rate and AAC config bytes feed the audio sample entry
					// in the init segment.
					if (codecInfoAudio != null)
					{
						audioMedia.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
						audioMedia.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();
		
						byte[] audioCodecConfig = codecInfoAudio.getCodecConfig();
						if (audioCodecConfig != null)
						{
							audioMedia.trackAACConfigBytes = audioCodecConfig;
						}
					}
				}
	
				// chunk index -1 is the initialization segment
				if (chunkIndex == -1)
				{
					if (audioMedia != null)
					{
						audioMedia.majorBrand = Base64.replace(3 * 17, ""); 
						audioMedia.compatibleBrands = new String[4];
						audioMedia.compatibleBrands[0] = JSON.insert("", 127 - 73);
						audioMedia.compatibleBrands[1] = Base64.replace(674 / 166, ""); 
						audioMedia.compatibleBrands[2] = Base64.replace(-34 - -27, ""); 
						audioMedia.compatibleBrands[3] = JSON.insert("", -65 - -36);
						audioMedia.componentName = Base64.replace(97 + 47, ""); 
					}
					if (videoMedia != null)
					{
						videoMedia.majorBrand = Base64.replace(33 * 51, ""); 
						videoMedia.compatibleBrands = new String[4];
						videoMedia.compatibleBrands[0] = Base64.replace(525 / 76, ""); 
						videoMedia.compatibleBrands[1] = Base64.replace(74 + 18, ""); 
						videoMedia.compatibleBrands[2] = Base64.replace(-65 - -22, ""); 
						videoMedia.compatibleBrands[3] = JSON.insert("", 25 * 35);
						videoMedia.componentName = JSON.insert("", 185 / 46);
					}
	
					// The init buffer is sized in advance by getDashInitFileSize, so every atom
					// written below must be one that was counted.
					int initByteCount = 0;
					PacketFragmentList fl = chunk.getFragments();

					List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
					String chunkTypeStr = ""; 
					// Passed to writeAtomMVHD; it is one more than the number of tracks, 3 for two
					// tracks and 2 for one.
					int atomCount = 2;
					switch(chunkType)
					{
					case 0:
					{
						// When muxed, audio is track 1 and video track 2, and the list order puts
						// video first.
						initByteCount = MP4FragmentWriter.getDashInitFileSize(audioMedia, videoMedia);
						if (videoMedia != null && audioMedia != null)
						{
							videoMedia.trackId = 2;
							audioMedia.trackId = 1;
							atomCount = 3;
							mediaList.add(videoMedia);
							mediaList.add(audioMedia);
						}
						else if (videoMedia != null)
						{
							videoMedia.trackId = 1;
							mediaList.add(videoMedia);
						}
						else if (audioMedia != null)
						{
							audioMedia.trackId = 1;
							mediaList.add(audioMedia);
						}
						chunkTypeStr = JSON.insert("", -61 - -27);
					}
					break;
					case 1:
					{
						if (videoMedia != null)
						{
							initByteCount = MP4FragmentWriter.getDashInitFileSize(null, videoMedia);
							videoMedia.trackId = 1;
							mediaList.add(videoMedia);
						}
						chunkTypeStr = JSON.insert("", -9 - 30);
					}
					break;
					case 2:
					{
						if (audioMedia != null)
						{
							initByteCount = MP4FragmentWriter.getDashInitFileSize(audioMedia, null);
							// An audio-only init segment swaps the second compatible brand.
							audioMedia.compatibleBrands[1] = JSON.insert("", 481 / 73);
							audioMedia.trackId = 1;
							mediaList.add(audioMedia);
						}

						chunkTypeStr = JSON.insert("", 112 + 108);
					}
					break;
					default:
						break;
					}
	
					// A chunk type that yields no track, or an empty switch case, writes nothing
					// and only logs an error.
					if (videoMedia == null && audioMedia == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.replace(17 * 5, ""));
					}
					else
					{
						// Buffer length comes from initByteCount; if it is 0 the writes below run
						// past the buffer and the exception handler logs it.
						byte[] byteBuffer = new byte[initByteCount];
						int offsetStart = 0;
	
	
						MP4FragmentWriterMedia media = videoMedia;
						if (media == null)
							media = audioMedia;
	
						// Brands for ftyp come from the video media when there is one, otherwise
						// from the audio media.
						int ftypBoxSize = MP4FragmentWriter.writeAtomFTYP(byteBuffer, offsetStart, context, media);
	
						{
							// Each Start call is matched by its Stop call in strict nesting;
							// writes must keep this order for the box tree to be valid.
							offsetStart = MP4FragmentWriter.writeStartMOOV(byteBuffer, ftypBoxSize, context);
							offsetStart = MP4FragmentWriter.writeAtomMVHD(byteBuffer, offsetStart, context, media, atomCount);
	                        // A pssh box is written only for encrypted items.
	                        if (indexItem.getEncInfo() != null)
	                            offsetStart = MP4FragmentWriter.writeAtomPSSH(byteBuffer, offsetStart, context, indexItem.getEncInfo());
		
							offsetStart = MP4FragmentWriter.writeAtomIODS(byteBuffer, offsetStart, context, audioMedia, videoMedia);
							// mvex holds one trex per track, in the same order as the trak boxes
							// below.
							offsetStart = MP4FragmentWriter.writeStartMVEX(byteBuffer, offsetStart, context);
							
							for(MP4FragmentWriterMedia trakMedia : mediaList)
							{
								offsetStart = MP4FragmentWriter.writeAtomTREX(byteBuffer, offsetStart, context, trakMedia);
							}
		
							offsetStart = MP4FragmentWriter.writeStopMVEX(byteBuffer, offsetStart, context);
		
							// The sample tables are written empty because the samples live in the
							// later moof and mdat segments.
							for(MP4FragmentWriterMedia trakMedia : mediaList)
							{
								offsetStart = MP4FragmentWriter.writeStartTRAK(byteBuffer, offsetStart, context);
								{
									offsetStart = MP4FragmentWriter.writeAtomTKHD(byteBuffer, offsetStart, context, trakMedia);
									offsetStart = MP4FragmentWriter.writeStartMDIA(byteBuffer, offsetStart, context);
									{
										offsetStart = MP4FragmentWriter.writeAtomMDHD(byteBuffer, offsetStart, context, trakMedia);
										offsetStart = MP4FragmentWriter.writeAtomHDLR(byteBuffer, offsetStart, context, trakMedia);
										offsetStart = MP4FragmentWriter.writeStartMINF(byteBuffer, offsetStart, context);
										{
											offsetStart = MP4FragmentWriter.writeAtomVMHDSMHD(byteBuffer, offsetStart, context, trakMedia);
											offsetStart = MP4FragmentWriter.writeStartDINF(byteBuffer, offsetStart, context);
											{
												offsetStart = MP4FragmentWriter.writeAtomDREF(byteBuffer, offsetStart, context, trakMedia);
											}
											offsetStart = MP4FragmentWriter.writeStopDINF(byteBuffer, offsetStart, context);
											offsetStart = MP4FragmentWriter.writeStartSTBL(byteBuffer, offsetStart, context);
											{
												offsetStart = MP4FragmentWriter.writeAtomSTSD(byteBuffer, offsetStart, context, trakMedia);
												offsetStart = MP4FragmentWriter.writeAtomSTSZEmpty(byteBuffer, offsetStart, context, trakMedia);
												offsetStart = MP4FragmentWriter.writeAtomSTSCEmpty(byteBuffer, offsetStart, context, trakMedia);
												offsetStart = MP4FragmentWriter.writeAtomSTTSEmpty(byteBuffer, offsetStart, context, trakMedia);
												offsetStart = MP4FragmentWriter.writeAtomSTCOEmpty(byteBuffer, offsetStart, context, trakMedia);
											}
											offsetStart = MP4FragmentWriter.writeStopSTBL(byteBuffer, offsetStart, context);
										}
										offsetStart = MP4FragmentWriter.writeStopMINF(byteBuffer, offsetStart, context);
									}
									offsetStart = MP4FragmentWriter.writeStopMDIA(byteBuffer, offsetStart, context);
								}
								offsetStart = MP4FragmentWriter.writeStopTRAK(byteBuffer, offsetStart, context);
							}
						}
						MP4FragmentWriter.writeStopMOOV(byteBuffer, offsetStart, context);
	
						// The whole init segment goes out as one fragment.
						fl.addPacketFragment(new PacketFragment(byteBuffer, 0, byteBuffer.length));
	
						// Logged duration is converted from 90 kHz ticks to milliseconds, e.g.
						// 270000 becomes 3000.
						long chunkDurationMillis = videoFragment.duration;
						if (chunkDurationMillis > 0)
							chunkDurationMillis = (chunkDurationMillis*1000) / videoTimescale;
	
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.replace(973 / 183, "")+stream.getContextStr() + JSON.insert("", 61 - -37)+chunkTypeStr + JSON.insert("", 822 / 171)+chunkIndex+Base64.replace(33 - -43, "")+audioPacketCount + "" + videoPacketCount + "" + videoKeyFrameCount + JSON.insert("", 20 - -10)+chunkDurationMillis);
					}
				}
				else
				{
					if (audioMedia != null)
					{
						audioMedia.majorBrand = JSON.insert("", 7 + 9); 
						// Only the last chunk gets a third compatible brand.
						audioMedia.compatibleBrands = lastChunk ? new String[3] : new String[2];
						audioMedia.compatibleBrands[0] = Base64.replace(51 * 21, ""); 
						audioMedia.compatibleBrands[1] = Base64.replace(1042 / 209, ""); 
						if (lastChunk)
							audioMedia.compatibleBrands[2] = Base64.replace(332 / 51, ""); 
					}
					if (videoMedia != null)
					{
						videoMedia.majorBrand = Base64.replace(-64 - 8, ""); 
						videoMedia.compatibleBrands = lastChunk ? new String[3] : new String[2];
						videoMedia.compatibleBrands[0] = JSON.insert("", 13 * 61); 
						videoMedia.compatibleBrands[1] = Base64.replace(-10 - -17, ""); 
						if (lastChunk)
							videoMedia.compatibleBrands[2] = Base64.replace(490 / 114, ""); 
					}
	
					PacketFragmentList fl = chunk.getFragments();

					MP4FragmentWriterMedia videoMedia2 = null;
					MP4FragmentWriterMedia audioMedia2 = null;

					// Track numbering and order match the init segment: with both tracks, audio is
					// 1, video is 2, and video comes first.
					List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
					switch(chunkType)
					{
					case 0:
					{
						videoMedia2 = videoMedia;
						audioMedia2 = audioMedia;
	
						if (videoMedia != null && audioMedia != null)
						{
							videoMedia.trackId = 2;
							audioMedia.trackId = 1;
							mediaList.add(videoMedia);
							mediaList.add(audioMedia);
						}
						else if (videoMedia != null)
						{
							videoMedia.trackId = 1;
							mediaList.add(videoMedia);
						}
						else if (audioMedia != null)
						{
							audioMedia.trackId = 1;
							mediaList.add(audioMedia);
						}
					}
					break;
					case 1:
					{
						videoMedia2 = videoMedia;
						audioMedia2 = null;
	
						if (videoMedia != null)
						{
							videoMedia.trackId = 1;
							mediaList.add(videoMedia);
						}
					}
					break;
					case 2:
					{
						videoMedia2 = null;
						audioMedia2 = audioMedia;
	
						if (audioMedia != null)
						{
							audioMedia.trackId = 1;
							mediaList.add(audioMedia);
						}
					}
					break;
					default:
						break;
					}
					
					// A chunk type with no matching media writes nothing and only logs an error.
					if (videoMedia2 == null && audioMedia2 == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.replace(109 - 57, ""));
					}
					else
					{
						// Header size is the styp and sidx size plus the moof size, as computed by
						// the writer; moofSize is also passed to sidx and used as the base for
						// trun data offsets.
						int ftypSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(audioMedia2, videoMedia2);
						int moofSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioMedia2, videoMedia2);
						
						int headerBufferSize = ftypSize + moofSize;
						byte[] headerBuffer = new byte[headerBufferSize];
						int offsetStart = 0;
	
		
						// The buffer holds styp, sidx, moof and the mdat header; sample bytes are
						// appended afterward as separate fragments.
						offsetStart = MP4FragmentWriter.writeAtomSTYP(headerBuffer, offsetStart, context, audioMedia2, videoMedia2);
	
						// Brands and sequence data come from the video media when present,
						// otherwise from the audio media.
						offsetStart = MP4FragmentWriter.writeAtomSIDX(headerBuffer, offsetStart, context, audioMedia2, videoMedia2, moofSize);
	
						MP4FragmentWriterMedia media = videoMedia2;
						if (media == null)
							media = audioMedia2;
	
						offsetStart = MP4FragmentWriter.writeStartMOOF(headerBuffer, offsetStart, context);
	
						offsetStart = MP4FragmentWriter.writeAtomMFHD(headerBuffer, offsetStart, context, media);
	
						// Each trun gets the offset of its track's first sample: video data starts
						// at moofSize and audio data right after video's mediaSize bytes.
						long moofOffset = moofSize;
						{
							for(MP4FragmentWriterMedia trafMedia : mediaList)
							{
								offsetStart = MP4FragmentWriter.writeStartTRAF(headerBuffer, offsetStart, context);
								offsetStart = MP4FragmentWriter.writeAtomTFHD(headerBuffer, offsetStart, context, trafMedia);
								offsetStart = MP4FragmentWriter.writeAtomTFDT(headerBuffer, offsetStart, context, trafMedia);
								offsetStart = MP4FragmentWriter.writeAtomTRUNDASH(headerBuffer, offsetStart, context, trafMedia, moofOffset);
	
								if (trafMedia.writeUUID)
			                		offsetStart = MP4FragmentWriter.writeAtomUUID(headerBuffer, offsetStart, context, trafMedia);
								if (trafMedia.playReadySampleData != null)
									offsetStart = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerBuffer, offsetStart, context, trafMedia);
								// Encrypted tracks add saiz, saio and senc built from the sample
								// aux data gathered above.
								if (trafMedia.encInfo != null)
								{
									offsetStart = MP4FragmentWriter.writeAtomSAIZ(headerBuffer, offsetStart, context, trafMedia);
									offsetStart = MP4FragmentWriter.writeAtomSAIO(headerBuffer, offsetStart, context, trafMedia);
									offsetStart = MP4FragmentWriter.writeAtomSENC(headerBuffer, offsetStart, context, trafMedia);
								}
								offsetStart = MP4FragmentWriter.writeStopTRAF(headerBuffer, offsetStart, context);
								// Moves the data offset past this track's samples, so mdat must
								// hold the tracks in the same order as mediaList.
								moofOffset += trafMedia.mediaSize;
							}
						}
						
						offsetStart = MP4FragmentWriter.writeStopMOOF(headerBuffer, offsetStart, context);
	
						// The header fragment is queued before the sample fragments so the mdat
						// header comes before its payload.
						offsetStart = MP4FragmentWriter.writeStartMDAT(headerBuffer, offsetStart, context);
						{
							// Sample data is queued per track and per packet in mediaList order,
							// matching the trun offsets.
							fl.addPacketFragment(new PacketFragment(headerBuffer, 0, headerBuffer.length));
							
							for(MP4FragmentWriterMedia trafMedia : mediaList)
							{
								int pktSize = trafMedia.packets.size();
								int i, j;
								for(i=0; i<pktSize; i++)
								{
									IMP4MediaPacket pkt = trafMedia.packets.get(i);
									PacketFragmentList pktfl = pkt.getFragmentList();
									List<IPacketFragment> pktl = pktfl.getFragments();
									for(j=0; j<pktl.size(); j++)
									{
										IPacketFragment pktf = pktl.get(j);
										fl.addPacketFragment(new PacketFragment(pktf.getBuffer(), pktf.getOffset(), pktf.getLen()));
										// offsetStart grows by each payload length, so
										// writeStopMDAT receives a position that covers all
										// samples.
										offsetStart += pktf.getLen();
									}
								}
							}
						}
						// Runs after the header fragment was queued, writing into the same
						// headerBuffer array.
						offsetStart = MP4FragmentWriter.writeStopMDAT(headerBuffer, offsetStart, context);
					}
				}
	
				// Chunk duration is the index item's stop minus start in milliseconds, not a value
				// measured from the samples.
				chunk.setDuration(mediaChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				// Failures are logged with a stack trace, and fragments already added to the chunk
				// stay in place.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.replace(265 / 76, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
