/*
 * Tracks one San Jose HTTP streaming session: it caches the live and on-demand indexes built per
 * index key, updates playback position as chunks are served, records which index keys have had
 * their first ABST request, and builds the bitrate-keyed index of transcoder on-demand
 * destinations. The index cache is guarded by synchronizing on the map, position updates by the
 * inherited lock, and the ABST key set by its own monitor. Cached indexes live until shutdown
 * closes them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Only indexes that opened and indexed without error are stored here.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Chunk index of the last logged VOD chunk; -1 until the first one.
	 */
	private long lastChunkIndex = -1;
	private Set<String> firstABSTRequestKeys = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		this.connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);
		this.setSessionTimeout(20000);
	}
	
	private final void closeAllIndexes()
	{
		// Copying and clearing under the map lock, then closing after it is released, keeps slow
		// close calls from blocking other users of the map.
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : indexList)
			index.close();
	}
	
	public void shutdown()
	{
		closeAllIndexes();
		
		super.shutdown();

		// Disconnect is logged only for validated sessions, with logging values set just for that
		// call.
		if (this.isValidated())
		{
			this.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, JSON.insert("", 116 - 82), "disconnect", 200, this.getSessionId());
			this.clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String key)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(key);
		}    	
    }
    
	/**
	 * Builds a live index with start offset 0, end offset -1 and no timed text or VOD key, then
	 * opens and indexes it. On any exception the partial index is closed, errors from closing are
	 * ignored, and null is returned.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String baseFileName, String streamParam, String indexKey)
	{		
		IHTTPStreamerSanJoseIndex indexObj = null;
		boolean isValid = false;
		try
		{
			indexObj = new HTTPStreamerSanJoseLiveIndex();
			long startOffset = 0;
			long endOffset = -1;
			TimedTextRequest timedTextRequest = null;
			String vodKey = null;
				
			indexObj.init(appCtx, httpSession, baseFileName, streamParam, indexKey, startOffset, endOffset, timedTextRequest, vodKey);
			indexObj.open();
			indexObj.indexFile(httpSession);
			isValid = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.insert("", 889 / 153)+e.toString());
		}
		
		if (isValid == false)
		{
			try
			{
				if (indexObj != null)
					indexObj.close();
			}
			catch (Exception e)
			{
			}
			indexObj = null;
		}
		return indexObj;
	}
	
    public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String baseFileName, String streamParam, String indexKey)
    {  	
		IHTTPStreamerSanJoseIndex indexObj = null;
		synchronized (indexes)
		{
			indexObj = indexes.get(indexKey);
			
			// A cached index is dropped and rebuilt only for an HTTP origin session whose index
			// reports that its media list needs reloading.
			if (indexObj != null)
			{
				if (httpSession != null)
				{
					if (httpSession.isHTTPOrigin())
					{
						if (indexObj.isReloadMediaList())
						{
							indexObj = null;
							indexes.remove(indexKey);
						}
					}
				}
			}
			
			// Building under the map lock means concurrent requests for one key create a single
			// index; a failed build is not cached, so the next request retries.
			if (indexObj == null)
			{
				indexObj = createIndexLive(appCtx, httpSession, baseFileName, streamParam, indexKey);
				if (indexObj != null)
					indexes.put(indexKey, indexObj);
			}
		}
		
		return indexObj;
    }

	/**
	 * Returns the cached on-demand index for indexKey or builds one with init, open and indexFile
	 * in that order, then indexes the session's transcoder VOD session with vodKey if there is
	 * one. A cached entry is never rebuilt here, unlike in getIndexLive.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String baseFileName, String streamParam, String indexKey, long startOffset, long endOffset, TimedTextRequest timedTextRequest, String vodKey)
	{		
		IHTTPStreamerSanJoseIndex indexObj = null;
       	appCtx.getAppInstance();
               	
		synchronized (indexes)
		{
			indexObj = indexes.get(indexKey);
			if (indexObj == null)
			{
				boolean isValid = false;
				try
				{
					indexObj = new HTTPStreamerSanJoseIndex();
					indexObj.init(appCtx, httpSession, baseFileName, streamParam, indexKey, startOffset, endOffset, timedTextRequest, vodKey);
					indexObj.open();
					indexObj.indexFile(httpSession);
					TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
					if (vodSession != null)
						vodSession.index(appCtx, vodKey);
					
					// The entry is cached only after all steps succeed; an exception in any of
					// them, including transcoder indexing, closes the index and returns null.
					indexes.put(indexKey, indexObj);
					isValid = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.insert("", 53 - 49)+e.toString());
				}
				
				if (isValid == false)
				{
					try
					{
						if (indexObj != null)
							indexObj.close();
					}
					catch (Exception e)
					{
					}
					indexObj = null;
				}
			}
		}
		
		return indexObj;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(35 * 49, ""), "http (sanjose)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk sanjosePacket)
	{
		if (sanjosePacket != null)
		{
			synchronized(lock)
			{
				// Live position becomes the chunk's end, its start timecode plus duration.
				this.setStreamPosition(sanjosePacket.getStartTimecode()+sanjosePacket.getDuration());
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk sanjosePacket)
	{
		if (sanjosePacket == null)
			return;

		synchronized(lock)
		{
			long chunkId = sanjosePacket.getChunkIndex();
			long curMediaPTS = sanjosePacket.getStartTimecode();
			long curMediaDuration = sanjosePacket.getDuration();
			// A chunk whose index is not exactly one past the previous is logged as a seek, and
			// the position first moves to its start: after chunk 4, chunk 5 is normal while 9 or a
			// repeated 4 is a seek. The first chunk never counts, since lastChunkIndex is still
			// -1.
			if (lastChunkIndex >= 0 && chunkId != lastChunkIndex+1)
			{
				this.setStreamPosition(curMediaPTS);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(1048 / 230, ""), "seek", 200, stream.getName());
			}
			lastChunkIndex = chunkId;
			this.setStreamPosition(curMediaPTS+curMediaDuration);
		}
	}

	/**
	 * True until addFirstABSTRequest records indexKey; checking and recording are separate calls.
	 */
	public boolean isFirstABSTRequest(String indexKey)
	{
		synchronized(firstABSTRequestKeys)
		{
			return !firstABSTRequestKeys.contains(indexKey);
		}
	}

	public void addFirstABSTRequest(String indexKey)
	{
		synchronized(firstABSTRequestKeys)
		{
			firstABSTRequestKeys.add(indexKey);
		}
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance,
			IHTTPStreamerSession httpSession) 
	{
		// The cast requires httpSession to be a HTTPStreamerSessionSanJose, as in
		// notifyHTTPSessionDestroy.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance,
			IHTTPStreamerSession httpSession) 
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

	/**
	 * Installs a fresh transcoder VOD index on this session and adds one entry per usable
	 * destination to the session's destination map and order list, keyed by total bitrate as a
	 * string. Without a transcoder VOD session nothing changes.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx, String vodKey)
	{
		TranscoderVODSession vodSession = this.getTranscoderVODSession();
		if (vodSession != null)
		{
			List<TranscoderVODDestination> destList = vodSession.getVODDestinations();
			List<String> indexDestOrder = this.getTranscoderVODIndexDestinationsOrder();
			
			Map<String, HTTPStreamerSanJoseTranscoderVODDestinationIndex> indexDestinationMap = this.getTranscoderVODIndexDestinationsMap();
			HTTPStreamerSanJoseTranscoderVODIndex vodIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
			
			int sourceAudioBitrate = vodSession.getAudioBitrate();
			int sourceVideoBitrate = vodSession.getVideoBitrate();

			MediaCodecInfoAudio sourceAudioCodecInfo = vodSession.getCodecInfoAudio();
			MediaCodecInfoVideo sourceVideoCodecInfo = vodSession.getCodecInfoVideo();

			synchronized(vodSession.getLock())
			{
				this.setTranscoderVODIndex(vodIndex);

				for(TranscoderVODDestination dest : destList)
				{
					TranscoderStreamDestination streamDest = dest.getStreamDestination();
					if (streamDest == null)
						continue;
					
					TranscoderStreamDestinationAudio destAudio = streamDest.getAudio();
					TranscoderStreamDestinationVideo destVideo = streamDest.getVideo();
					
					HTTPStreamerSanJoseTranscoderVODDestinationIndex vodDestIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
					vodDestIndex.setTranscoderVODDestination(dest);
					
					int totalBitrate = 0;
					
					// Missing or disabled audio adds nothing; pass-through audio needs a positive
					// source bitrate and codec info, and transcoded audio needs a positive bitrate
					// and codec id 10, or the whole destination is skipped.
					if (destAudio == null || destAudio.isDisable())
						;
					else if (destAudio.isPassThrough())
					{
						if (sourceAudioBitrate <= 0 || sourceAudioCodecInfo == null)
							continue;

						totalBitrate += sourceAudioBitrate;
						vodDestIndex.isAudio = true;
					}
					else
					{
						if (destAudio.getBitrate() <= 0)
							continue;
						if (destAudio.getCodec() != 10)
							continue;
						
						totalBitrate += destAudio.getBitrate();
						vodDestIndex.isAudio = true;
						vodDestIndex.isAudioTranscode = true;
					}
					
					// Video follows the same rules, is ignored for audio-only destinations, and
					// needs codec id 7 when transcoded.
					if (destVideo == null || destVideo.isDisable() || dest.isAudioOnly())
						;
					else if (destVideo.isPassThrough())
					{
						if (sourceVideoBitrate <= 0 || sourceVideoCodecInfo == null)
							continue;

						totalBitrate += sourceVideoBitrate;
						vodDestIndex.isVideo = true;
						if (sourceVideoCodecInfo.getDisplayWidth() > 0 && sourceVideoCodecInfo.getDisplayHeight() > 0)
						{
							vodDestIndex.width = sourceVideoCodecInfo.getDisplayWidth();
							vodDestIndex.height = sourceVideoCodecInfo.getDisplayHeight();
						}
						
					}
					else
					{
						if (destVideo.getBitrate() <= 0)
							continue;
						if (destVideo.getCodec() != 7)
							continue;

						totalBitrate += destVideo.getBitrate();
						vodDestIndex.isVideo = true;
						vodDestIndex.isVideoTranscode = true;

						vodDestIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(destVideo.getProfile()));
						// Frame rate falls back to the live transcoder's source rate when codec
						// info gives none, then is divided by the skip count: 30 with a skip count
						// of 2 gives 15.
						vodDestIndex.frameRate = sourceVideoCodecInfo == null ? 0 : sourceVideoCodecInfo.getFrameRate();
						
						if (vodDestIndex.frameRate <= 0)
							vodDestIndex.frameRate = vodSession.getLiveStreamTranscoder().getSourceStreamFrameRate();
						
						if (destVideo.getSkipFrameCount() > 0)
							vodDestIndex.frameRate = vodDestIndex.frameRate/destVideo.getSkipFrameCount();
						
						int vodProfileId = TranscoderStreamUtils.videoProfileToId(destVideo.getProfile());
						vodProfileId = TranscoderStreamUtils.videoProfileIdToNumber(vodProfileId);
						
						// Size defaults to 640x360 unless the frame size holder reports positive
						// actual dimensions; the level is estimated from size, frame rate and
						// video bitrate.
						vodDestIndex.width = 640;
						vodDestIndex.height = 360;
						TranscoderVideoFrameSizeHolder holder = dest.getVideoFrameSizeHolder();
						if (holder != null && holder.getActualWidth() > 0 && holder.getActualHeight() > 0)
						{
							vodDestIndex.width = (int)holder.getActualWidth();
							vodDestIndex.height = (int)holder.getActualHeight();
						}
						vodDestIndex.level = H264Utils.estimateLevel(vodDestIndex.width, vodDestIndex.height, vodDestIndex.frameRate, destVideo.getBitrate());
					}

					// A destination contributing no bitrate is not indexed.
					if (totalBitrate <= 0)
						continue;
					
					// The index keeps the largest destination by pixel area, the earlier one on
					// ties.
					if(vodDestIndex.width*vodDestIndex.height > vodIndex.maxWidth*vodIndex.maxHeight)
					{
						vodIndex.maxWidth = vodDestIndex.width;
						vodIndex.maxHeight = vodDestIndex.height;
					}

					// Keys must be unique, so a clashing bitrate is raised by one until free: two
					// 800000 destinations become 800000 and 800001, and the raised value is also
					// the destination's bitrate.
					while(indexDestinationMap.containsKey(totalBitrate+""))
						totalBitrate++;
					
					vodDestIndex.setBitrate(totalBitrate);
					indexDestOrder.add(totalBitrate+"");
					indexDestinationMap.put(totalBitrate+"", vodDestIndex);
				}
			}
		}
	}

}
