/*
 * Serves one Smooth Streaming HTTP session and caches the media indexes it builds, one per index
 * key, closing them all on shutdown. getIndex reuses a cached index or builds a playlist or file
 * index, then opens and indexes it and asks the caller's transcoder VOD session to index. It
 * caches the index only if every step succeeds. indexTranscoderVOD fills the inherited ordered
 * list and map of transcoder destinations keyed by bitrate, adding at most one audio entry and
 * then one entry per usable video destination. Session create and destroy events are forwarded to
 * the application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by the index key passed to getIndex; every access is synchronized on the map itself.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();

	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	private final void closeIndexes()
	{
		// Entries are copied and the map is cleared under the lock, then closed outside it, so a
		// slow close does not block getIndex or containsIndex callers.
		List<IHTTPStreamerSmoothStreamerIndex> closeIndexes = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();

		synchronized (indexes)
		{
			closeIndexes.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSmoothStreamerIndex index : closeIndexes)
			index.close();
	}

	public void shutdown()
	{
		closeIndexes();
		super.shutdown();
		// The shutdown log entry is written only for a validated session, and the log values are
		// set just for that entry and cleared right after.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.replace(58 - 35, ""), "", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String key)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(key);
		}
	}

	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpStreamerApplicationContext, String streamName, String indexKey, long startOffsetTime, long endOffsetTime, String bitrateSlotName)
	{
		IHTTPStreamerSmoothStreamerIndex index = null;

		IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();

		synchronized (indexes)
		{
			// Lookup and any build happen under the map lock, so concurrent requests for any key
			// wait, and a later request for the same key reuses the stored index.
			index = indexes.get(indexKey);

			if (index != null)
			{
				// An origin session drops a cached index that reports its media list needs
				// reloading, so the build below replaces it.
				if (httpSession != null && httpSession.isHTTPOrigin() && (index.isReloadMediaList()))
				{
					index = null;
					indexes.remove(indexKey);
				}
			}

			if (index == null)
			{
				boolean indexFile = false;

				try
				{
					// Picks the index type from the stream's reader content type; any value other
					// than 2 gets the single-file index.
					int contentType = appInstance.getMediaReaderContentType(streamName);

					// content type 2 is a playlist
					if (contentType == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();

					// The steps run in the order init, open, indexFile, and an exception in any of
					// them skips the caching below.
					index.init(httpSession, httpStreamerApplicationContext, streamName, indexKey, startOffsetTime, endOffsetTime, bitrateSlotName);
					index.open();

					index.indexFile();

					// The transcoder VOD session comes from the httpSession argument, not from
					// this object, and indexing it is part of the same success path.
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(httpStreamerApplicationContext, bitrateSlotName);
					}

					indexes.put(indexKey, index);

					indexFile = true;
				}
				catch (Exception e)
				{
					// Failures are logged and swallowed, so the caller gets null rather than an
					// exception.
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.insert("", 4 + 70) + e.toString());
					e.printStackTrace();
				}

				// A partly built index is closed, with any close error ignored, and null is
				// returned. Nothing is cached, so the next request tries again.
				if (!indexFile)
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

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds one global log value on top of those the base class sets.
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 133 / 44), "");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public void logLiveFragment(SmoothStreamerFragmentId smoothStreamerFragmentId, PacketFragmentList packet)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId smoothStreamerFragmentId, PacketFragmentList packet)
	{
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Expects httpSession to be a HTTPStreamerSessionSmoothStreamer; the cast throws
		// ClassCastException for any other session type.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer) httpSession);
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String bitrateSlotName)
	{
		// With no transcoder VOD session there is nothing to index, and the inherited order list
		// and map are left untouched.
		TranscoderVODSession transcoderVODSession = this.getTranscoderVODSession();
		if (transcoderVODSession == null)
		{
			return;
		}

		List<TranscoderVODDestination> vodDestinationList = transcoderVODSession.getVODDestinations();
		// These inherited collections are appended to here; keys already in the map are kept, and
		// they force the bitrate bumps below.
		List<String> transcoderVODIndexDestinationsOrder = this.getTranscoderVODIndexDestinationsOrder();
		Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = this.getTranscoderVODIndexDestinationsMap();

		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();

		int audioBitrateTest = transcoderVODSession.getAudioBitrate();
		int videoBitrateTest = transcoderVODSession.getVideoBitrate();
		MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();

		synchronized (transcoderVODSession.getLock())
		{
			// The new index is installed on the session before it is filled, and the VOD session
			// lock is held for the whole build.
			this.setTranscoderVODIndex(transcoderVODIndex);

			TranscoderVODDestination transcoderVODAudioDestinationPassThrough = null;
			int audioBitratePassThrough = 0;
			TranscoderVODDestination transcoderVODAudioDestinationAudioOnly = null;
			int audioBitrateAudioOnly = 0;
			TranscoderVODDestination transcoderVODAudioDestinationTranscode = null;
			int audioBitrateTranscode = 0;

			// The first pass picks audio candidates: the first audio-only destination, then the
			// first remaining pass-through and the first remaining AAC transcode. Pass-through
			// needs a positive source audio bitrate and codec info and uses the source bitrate; a
			// transcode uses its own configured bitrate.
			for (TranscoderVODDestination transcoderVODDestination : vodDestinationList)
			{
				TranscoderStreamDestination destination = transcoderVODDestination.getStreamDestination();
				if (destination != null)
				{
					TranscoderStreamDestinationAudio destAudio = destination.getAudio();
					if (destAudio != null && !destAudio.isDisable())
					{
						if (destAudio.isPassThrough())
						{
							if (audioBitrateTest > 0 && codecInfoAudio != null)
							{
								if (transcoderVODDestination.isAudioOnly() && transcoderVODAudioDestinationAudioOnly == null)
								{
									transcoderVODAudioDestinationAudioOnly = transcoderVODDestination;
									audioBitrateAudioOnly = audioBitrateTest;
								}
								else if (transcoderVODAudioDestinationPassThrough == null)
								{
									transcoderVODAudioDestinationPassThrough = transcoderVODDestination;
									audioBitratePassThrough = audioBitrateTest;
								}
							}

						}
						// codec 10 is AAC
						else if (destAudio.getBitrate() > 0 && destAudio.getCodec() == 10)
						{
							if (transcoderVODDestination.isAudioOnly() && transcoderVODAudioDestinationAudioOnly == null)
							{
								transcoderVODAudioDestinationAudioOnly = transcoderVODDestination;
								audioBitrateAudioOnly = destAudio.getBitrate();
							}
							else if (transcoderVODAudioDestinationTranscode == null)
							{
								transcoderVODAudioDestinationTranscode = transcoderVODDestination;
								audioBitrateTranscode = destAudio.getBitrate();
							}
						}
					}
				}
			}

			TranscoderVODDestination transcoderVODAudioDestinationSelected = null;
			int audioBitrateSelected = 0;

			// Priority is audio-only, then pass-through, then transcode. With none of them, a
			// warning is logged and the bitrate stays 0, so no audio entry is added.
			if (transcoderVODAudioDestinationAudioOnly != null)
			{
				audioBitrateSelected = audioBitrateAudioOnly;
				transcoderVODAudioDestinationSelected = transcoderVODAudioDestinationAudioOnly;
			}
			else if (transcoderVODAudioDestinationPassThrough != null)
			{
				audioBitrateSelected = audioBitratePassThrough;
				transcoderVODAudioDestinationSelected = transcoderVODAudioDestinationPassThrough;
			}
			else if (transcoderVODAudioDestinationTranscode != null)
			{
				audioBitrateSelected = audioBitrateTranscode;
				transcoderVODAudioDestinationSelected = transcoderVODAudioDestinationTranscode;
			}
			else
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.insert("", 5 * 31) + this.getStreamName() + JSON.insert("", 259 / 52));

			if (audioBitrateSelected > 0)
			{
				// Bitrate strings are the map keys, so a taken bitrate is raised by 1 until it is
				// free: with "128000" present, a 128000 audio track is stored under 128001. Audio
				// and video share this key space.
				while (true)
				{
					if (transcoderVODIndexDestinationsMap.containsKey(audioBitrateSelected + ""))
					{
						audioBitrateSelected++;
						continue;
					}

					transcoderVODIndex.audioBitrate = audioBitrateSelected;

					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex indexDestination = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
					indexDestination.setTranscoderVODDestination(transcoderVODAudioDestinationSelected);
					indexDestination.setBitrate(audioBitrateSelected);
					indexDestination.isAudio = true;
					transcoderVODIndexDestinationsOrder.add(audioBitrateSelected + "");
					transcoderVODIndexDestinationsMap.put(audioBitrateSelected + "", indexDestination);
					break;
				}
			}

			// The second pass adds one entry per enabled, non-audio-only video destination.
			// Pass-through needs a positive source video bitrate and codec info, a transcode needs
			// a positive bitrate and codec 7, and any other destination is skipped.
			for (TranscoderVODDestination transcoderVODDestination : vodDestinationList)
			{
				TranscoderStreamDestination destination = transcoderVODDestination.getStreamDestination();
				if (destination != null)
				{
					TranscoderStreamDestinationVideo destVideo = destination.getVideo();
					if (destVideo != null && !destVideo.isDisable() && !transcoderVODDestination.isAudioOnly())
					{
						boolean isVideoTranscode = false;
						int videoBitrate = 0;
						int width = 0;
						int height = 0;
						if(destVideo != null && !destVideo.isDisable() && !transcoderVODDestination.isAudioOnly())
						{ 
							 if(destVideo.isPassThrough())
							 {
								 if (videoBitrateTest > 0 && codecInfoVideo != null)
								 {
									 videoBitrate += videoBitrateTest;
									 
									 // If the source display size is not positive, width and
									 // height stay 0 and the size check below skips this
									 // destination.
									 if (codecInfoVideo.getDisplayWidth()  > 0 && codecInfoVideo.getDisplayHeight() > 0)
									 {
										 width = codecInfoVideo.getDisplayWidth();
										 height = codecInfoVideo.getDisplayHeight();
									 }								
								 }
								 else
								 {
									 continue;
								 }
							 }
							 else
							 {
								// codec 7 is H.264
								if (destVideo.getBitrate() > 0 && destVideo.getCodec() == 7)
								{
									videoBitrate += destVideo.getBitrate();
									isVideoTranscode = true;
									
									// A transcode takes its size from the holder's actual width
									// and height, truncated to int.
									TranscoderVideoFrameSizeHolder videoFrameSizeHolder = transcoderVODDestination.getVideoFrameSizeHolder();
									if(videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
									{
										width = (int)videoFrameSizeHolder.getActualWidth();
										height = (int)videoFrameSizeHolder.getActualHeight();
									}
								}
								else
								{
									continue;
								}
							 }
						}
						
						if(width > 0 && height > 0)
						{						
							// Same bump-by-one rule as the audio entry, so two 1000000 renditions
							// end up under 1000000 and 1000001.
							while (true)
							{
								if (!transcoderVODIndexDestinationsMap.containsKey(videoBitrate + ""))
								{
									HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex indexDestination = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
									indexDestination.setTranscoderVODDestination(transcoderVODDestination);
									indexDestination.setBitrate(videoBitrate);
									indexDestination.isVideo = true;
									indexDestination.isVideoTranscode = isVideoTranscode;
									indexDestination.width = width;
									indexDestination.height = height;
									// Codec private data is built only for transcoded video, from
									// the first SPS and first PPS in the transcoder's AVCC record.
									// If the record or either part is missing, the field is left
									// unset.
									if(isVideoTranscode)
									{
										byte[] avccBytes = transcoderVODSession.getVideoTranscoderAVCCBytes(transcoderVODDestination);
										if(avccBytes != null)
										{
											int offset = 0;
											int length = avccBytes.length;
											H264CodecConfigParts breakApartAVCC = H264Utils.breakApartAVCC(avccBytes, offset, length);
											if(breakApartAVCC != null)
											{
												if(breakApartAVCC != null && breakApartAVCC.sps != null && breakApartAVCC.ppss != null)
												{
													byte[] sps = breakApartAVCC.sps; 			
													byte[] pps = breakApartAVCC.ppss.get(0);
													// Each parameter set gets a 4-byte start code 00 00
													// 00 01, and since a new array is zero-filled only
													// its last byte is written. A 20-byte SPS and 4-byte
													// PPS give 32 bytes, with the second start code at
													// offsets 24 to 27.
													byte[] spsPPSBytes = new byte[4+sps.length + 4 + pps.length];
													int pos = 0;
													spsPPSBytes[pos+3] = 0x01;
													pos+=4;
													System.arraycopy(sps, 0, spsPPSBytes, pos, sps.length);
													pos+=sps.length;
													spsPPSBytes[pos+3] = 0x01;
													pos+=4;
													System.arraycopy(pps, 0, spsPPSBytes, pos, pps.length);
													pos+=pps.length;
													indexDestination.codecPrivateData = BufferUtils.encodeHexString(spsPPSBytes);
												}
											}
										}
									}
									transcoderVODIndexDestinationsOrder.add(videoBitrate + "");
									transcoderVODIndexDestinationsMap.put(videoBitrate + "", indexDestination);
									// Tracks the largest video size by pixel area: 1280x720
									// (921600 pixels) replaces 640x360 (230400).
									if (width * height > transcoderVODIndex.maxWidth
											* transcoderVODIndex.maxHeight)
									{
										transcoderVODIndex.maxWidth = width;
										transcoderVODIndex.maxHeight = height;
									}
									break;
								}
								videoBitrate++;
							}
						}
					}
				}
			}
		}
	}

}
