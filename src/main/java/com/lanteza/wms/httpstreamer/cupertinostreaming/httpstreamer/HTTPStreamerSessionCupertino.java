/*
 * Keeps the per-client state of a segmented HTTP streaming session: a cache of opened VOD indexes
 * keyed by index key, the transcoder VOD destination table used for per-bitrate playlists, and the
 * playback position fed from served chunks. getIndex builds and caches an index on first use and
 * rebuilds one that asks for a reload. shutdown closes every cached index before the base shutdown
 * runs. The chunk loggers advance the stream position and detect seeks from gaps in VOD chunk
 * indexes, all under the base class lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Guarded by synchronizing on the map itself. It only holds indexes that were fully opened and
	 * indexed.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Index of the last VOD chunk logged. It is -1 until the first one, so the first chunk is
	 * never treated as a seek.
	 */
	private int lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(5);
		setSessionProtocol(1);
	}

	// the index of a VOD stream, created, opened and indexed on first use and kept by key
	public IHTTPStreamerCupertinoIndex getIndex(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String indexKey, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerCupertinoIndex index = null;
		// Lookup, creation and insertion happen under one lock, so two requests for the same key
		// get one index. While one index is being opened and indexed, lookups for every other key
		// wait too.
		synchronized (indexes)
		{
			index = indexes.get(indexKey);
			// An index that flagged reloadMediaList, such as a media list with no renditions, is
			// taken out of the map and rebuilt below.
			if (index != null && index.isReloadMediaList())
			{
				indexes.remove(indexKey);
				index = null;
			}
			if (index == null)
			{
				boolean result = false;
				try
				{
					// Content type 2 from the application instance selects the media-list index;
					// every other type gets a file index.
					if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					// init, open and indexFile run in this order. An exception in any of them, or
					// in the transcoder indexing, leaves result false.
					index.init(appContext, httpSession, streamName, streamExt, indexKey, playStart, playDuration, timedTextRequest, vodTranscodeNGRP);
					index.open();
					index.indexFile(httpSession);

					TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
					if (transcoderSession != null)
						transcoderSession.index(appContext, vodTranscodeNGRP);

					// The index is stored only after every step has succeeded, so a failed index
					// is never cached and the next request tries again.
					indexes.put(indexKey, index);
					result = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.getIndex: " + e.toString());
				}
				// On failure the partly built index is closed, an exception from close is ignored,
				// and null is returned to the caller.
				if (!result)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	// one playlist entry per transcoder destination, keyed by its unique total bitrate
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String sourceName)
	{
		// Without a transcoder session nothing is added. Each destination adds one entry to the
		// shared order list and the destination map, keyed by its total bitrate as a string.
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if (vodSession == null)
			return;
		List<String> order = getTranscoderVODIndexDestinationsOrder();
		Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destinations = getTranscoderVODIndexDestinationsMap();
		MediaCodecInfoAudio sourceAudio = vodSession.getCodecInfoAudio();
		MediaCodecInfoVideo sourceVideo = vodSession.getCodecInfoVideo();
		// The destination list is read under the transcoder session's own lock.
		synchronized (vodSession.getLock())
		{
			for (TranscoderVODDestination dest : vodSession.getVODDestinations())
			{
				TranscoderStreamDestination streamDest = dest.getStreamDestination();
				if (streamDest == null)
					continue;
				TranscoderStreamDestinationAudio destAudio = streamDest.getAudio();
				TranscoderStreamDestinationVideo destVideo = streamDest.getVideo();
				int totalBitrate = 0;
				String audioCodecs = null;
				String videoCodecs = null;
				String resolution = "";
				// Audio counts only when enabled. Pass-through adds the source bitrate and the
				// source codec string. A transcode adds its own bitrate only for codec 10 with a
				// positive rate, described by a built codec info with object type 2.
				if (destAudio != null && !destAudio.isDisable())
				{
					if (destAudio.isPassThrough() && sourceAudio != null && vodSession.getAudioBitrate() > 0)
					{
						totalBitrate += vodSession.getAudioBitrate();
						audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(sourceAudio, 1);
					}
					else if (!destAudio.isPassThrough() && destAudio.getCodec() == 10 && destAudio.getBitrate() > 0)
					{
						totalBitrate += destAudio.getBitrate();
						MediaCodecInfoAudio aacInfo = new MediaCodecInfoAudio();
						aacInfo.setCodecId(10);
						aacInfo.setAudioObjectType(2);
						audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aacInfo, 1);
					}
				}
				// Video is left out for audio-only destinations. Pass-through takes the source
				// bitrate and codec string, and the display size when both sides are positive.
				if (destVideo != null && !destVideo.isDisable() && !dest.isAudioOnly())
				{
					if (destVideo.isPassThrough() && sourceVideo != null && vodSession.getVideoBitrate() > 0)
					{
						totalBitrate += vodSession.getVideoBitrate();
						videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(sourceVideo, 1);
						if (sourceVideo.getDisplayWidth() > 0 && sourceVideo.getDisplayHeight() > 0)
							resolution = sourceVideo.getDisplayWidth() + "x" + sourceVideo.getDisplayHeight();
					}
					else if (!destVideo.isPassThrough() && destVideo.getCodec() == 7 && destVideo.getBitrate() > 0)
					{
						// A transcode to codec 7 with a positive bitrate uses the holder's actual
						// frame size when known, or else 640x360. Its level is estimated from that
						// size, the source frame rate (0 without source video) and the bitrate.
						totalBitrate += destVideo.getBitrate();
						int width = 640;
						int height = 360;
						TranscoderVideoFrameSizeHolder holder = dest.getVideoFrameSizeHolder();
						if (holder != null && holder.getActualWidth() > 0 && holder.getActualHeight() > 0)
						{
							width = (int)holder.getActualWidth();
							height = (int)holder.getActualHeight();
						}
						double frameRate = sourceVideo == null ? 0 : sourceVideo.getFrameRate();
						int profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(destVideo.getProfile()));
						videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(7, profile, H264Utils.estimateLevel(width, height, frameRate, destVideo.getBitrate()), 1);
						resolution = width + "x" + height;
					}
				}
				// A destination with neither counted audio nor counted video is skipped, for
				// example disabled audio with pass-through video whose source bitrate is 0.
				if (totalBitrate <= 0)
					continue;
				HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
				destIndex.setTranscoderVODDestination(dest);
				// Video and audio strings give "video,audio"; with one side missing the result is
				// that side alone, and with both missing it is empty.
				destIndex.codecStr = videoCodecs != null && audioCodecs != null ? videoCodecs + "," + audioCodecs : (videoCodecs != null ? videoCodecs : (audioCodecs != null ? audioCodecs : ""));
				destIndex.resolutionStr = resolution;
				destIndex.addAudioOnlyParam = dest.isAudioOnly();
				// Equal totals are made unique by counting up, including against keys from earlier
				// calls. Two destinations of 1328000 (128000 audio plus 1200000 video) become
				// 1328000 and 1328001, so no map entry is overwritten.
				while (destinations.containsKey(totalBitrate + ""))
					totalBitrate++;
				destIndex.setBitrate(totalBitrate);
				order.add(totalBitrate + "");
				destinations.put(totalBitrate + "", destIndex);
			}
		}
	}

	public void shutdown()
	{
		List<IHTTPStreamerCupertinoIndex> indexesCopy = null;
		// The map is copied and cleared under its lock, and the indexes are closed after the lock
		// is released, so a slow close does not hold up getIndex.
		synchronized (indexes)
		{
			indexesCopy = new ArrayList<IHTTPStreamerCupertinoIndex>(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : indexesCopy)
			index.close();
		super.shutdown();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		// The position becomes the end of the chunk, its start timecode plus its duration.
		synchronized (lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	// a chunk that does not follow the last one is a seek
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (lock)
		{
			int chunkIndex = chunk.getChunkIndex();
			long startTimecode = chunk.getStartTimecode();
			// Any chunk that is not the direct successor counts as a seek, including a repeat of
			// the same index. After chunk 4, chunk 7 sets the position to chunk 7's start and logs
			// a seek, and the position then moves to the chunk's end.
			if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
			{
				setStreamPosition(startTimecode);
				if (stream != null)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).info(null, stream, "", "seek", 200, stream.getName());
			}
			// Updated on every chunk, so the next gap is measured from this one.
			lastChunkIndex = chunkIndex;
			setStreamPosition(startTimecode + chunk.getDuration());
		}
	}
}
