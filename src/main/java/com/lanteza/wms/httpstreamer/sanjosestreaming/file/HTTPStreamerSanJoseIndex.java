/*
 * Builds a stream index for one HTTP session: one item for a plain file, or one item for each
 * video rendition of a parsed media list that is not audio-only. Items are kept in the order they
 * were added in `order`, and rendition items are also keyed in `items` by their total bitrate as
 * text. init must run first to create the disconnected stream and fill the item list; indexFile,
 * open and close then visit each item in order. getABSTData builds a bootstrap box from one item's
 * index entries, and getPlaylistStr writes a text manifest that embeds that data, followed by
 * per-destination entries when a transcoder VOD session exists. All reads and writes of `order`
 * and `items` lock on `items`.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Maps the decimal text of a rendition's total bitrate to its item. Only indexPlaylist fills
	 * it, so a single-file index leaves it empty and every key lookup on it returns null.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in insertion order; its size decides whether lookups use the only item or the
	 * bitrate key. Guarded by the `items` lock.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	public HTTPStreamerSanJoseIndex()
	{
		
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		// The superclass init runs before anything here reads appInstance, streamExt or the play
		// range.
		super.init(appContext, httpStreamerSession, contextStr, streamExt, streamName, playStart, playDuration, timedTextRequest, vodTranscodeNGRP);

		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream is named after the request and tied to the session; it is created
		// for both content types.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// content type 2 is a media list (multiple renditions)
		if(appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// A plain file gets one item whose name joins the extension and name with an empty
			// separator, so "mp4" and "clip" give "mp4clip". It gets no bitrate and no map key, so
			// lookups reach it only through the one-item rule.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamExt + "" + streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			synchronized(items)
			{
				order.add(item);
			}
		}
	}

	/**
	 * Returns item names as stored, in order, from a copy of the list.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> ordered = getOrderedItems();
		for(HTTPStreamerSanJoseIndexItem item : ordered)
			list.add(item.getStreamName());
		return list;
	}
	
	/**
	 * Names pass through adjustStreamName and null results are dropped, so this list can be
	 * shorter than getBitrates and its positions may not line up with it.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> ordered = getOrderedItems();
		for(HTTPStreamerSanJoseIndexItem item : ordered)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				list.add(streamName);
		}
		return list;
	}

	/**
	 * Adds one entry for each item, including the plain-file item, whose bitrate was never set
	 * here.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> ordered = getOrderedItems();
		for(HTTPStreamerSanJoseIndexItem item : ordered)
			list.add(new Long(item.getBitrate()));
		return list;
	}

	/**
	 * Looks the key up in `items` and returns null when it is absent, which is always the case for
	 * a single-file index.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String result = null;
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		if (item != null)
			result = adjustStreamName(item.getStreamName());
		return result;
	}

	/**
	 * Parses the media list and adds one item for each usable rendition. A null list, a missing
	 * first segment or an empty rendition list sets reloadMediaList, logs a warning and returns
	 * with no items added.
	 */
	public void indexPlaylist()
	{
		// Context text built only for the log messages below.
		String ctxStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.insert("" ,79+7) + ctxStr + JSON.insert("" ,2-45));
				return;
			}

			MediaListSegment mls = mediaList.getFirstSegment();
			if (mls == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.replace(977/148, "") + ctxStr + JSON.insert("" ,248/48));
				return;
			}
			List<MediaListRendition> renditionList = mls.getRenditions();
			if (renditionList.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.replace(42-38, "") + ctxStr + JSON.insert("" ,57*3));
				return;
			}

			// The flag is cleared before filtering, so a list whose renditions are all audio-only
			// leaves it false with no items.
			reloadMediaList = false;
			
			for(MediaListRendition mlr : renditionList)
			{
				// type 9 is a video rendition
				if (mlr.getType() == 9)
				{
					// Renditions marked audio-only get no item and no map key.
					if(!mlr.isWowzaAudioOnly())
					{
						String renditionStreamName = mlr.getName();
						long totalBitrate = mlr.getBitrateTotal();
						
						HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
						item.setStreamName(renditionStreamName);
						item.setBitrate(totalBitrate);
						// Only rendition items are set to resolve play aliases; the plain-file
						// item in init is not.
						item.setResolvePlayAlias(true);
						item.setPlayStart(mlr.getPlayStart());
						item.setPlayDuration(mlr.getPlayDuration());
						item.setVODTranscodeNGRP(getVODTranscodeNGRP());
						
						synchronized(items)
						{
							// A total bitrate of 800000 is stored under "800000". If two
							// renditions share a total, the second replaces the first in the map
							// while both stay in `order`.
							items.put(totalBitrate + "", item);
							order.add(item);
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure is logged; items added before it stay in the index.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.insert("" ,237/52) + ctxStr + Base64.replace(46+13, "") + e.toString());
		}
	}

	/**
	 * Indexes each item in order. A failure on one item is logged and the rest are still indexed.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> ordered = getOrderedItems();
		for(HTTPStreamerSanJoseIndexItem item : ordered)
		{
			String ctxStr = appInstance.getContextStr() + "" + item.getStreamName();

			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.insert("" ,-65-(-24)) + ctxStr + JSON.insert("" ,9*55) + e.toString());
			}
		}
	}
	
	/**
	 * Copies the list under the lock so callers can loop and call into items without holding it
	 * and without seeing items added meanwhile.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> getOrderedItems()
	{
		List<HTTPStreamerSanJoseIndexItem> ordered = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			ordered.addAll(order);
		}
		return ordered;
	}
	
	/**
	 * Closes every item in order, logging each failure and going on to the next.
	 */
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> ordered = getOrderedItems();
		{
			for(HTTPStreamerSanJoseIndexItem item : ordered)
			{
				String ctxStr = appInstance.getContextStr() + "" + item.getStreamName();
				
				try
				{
					item.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.insert("" ,-14-(41)) + ctxStr + Base64.replace(33*9, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Opens every item in order, logging each failure and going on to the next.
	 */
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> ordered = getOrderedItems();
		{
			for(HTTPStreamerSanJoseIndexItem item : ordered)
			{
				String ctxStr = appInstance.getContextStr() + "" + item.getStreamName();

				try
				{
					item.open();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.insert("" ,96+91) + ctxStr + JSON.insert("" ,-51-(-29)) + e.toString());
				}
			}
		}
	}
	
	/**
	 * With exactly one item it is used whatever the name. With more, the name is looked up as a
	 * bitrate key. No items, or a null name with several items, gives null.
	 */
	public byte[] getABSTData(String streamNameStr)
	{
		init();
		byte[] result = null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (streamNameStr != null && order.size() > 1)
				item = items.get(streamNameStr);
		}

		if (item != null)
		{
			result = getABSTData(item);
		}
		
		return result;
	}
	
	/**
	 * Returns null when the item is null, has no index entries or the build throws. Otherwise it
	 * returns a box with one segment run table and one fragment run table.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		byte[] result = null;
		init();
		
		if (item != null)
		{
			SanJoseRandomAccessBuffer out = null;
			int len = 0;

			try
			{
				int chunkCount = item.getIndexCount();
				if(chunkCount>0)
				{
					String bootstrapinfoId = "";
					String profile = "";
					String movieIdentifier = "";
					String drmData = "";
					String metadata = "";
					String qualitySegment = "";
					// All chunks belong to one segment, so the fragment count equals the chunk
					// count.
					int segmentCount = 1;
					int fragmentCount = chunkCount;
		
					// Fixed parts sum to 88 bytes, plus 8 for each segment entry and 16 for each
					// fragment entry, plus the six string lengths. For 10 chunks that is 88 + 8 +
					// 160 = 256 plus the string lengths.
					len += 8;       // box size and type
					len += 4;       // version, flags
					len += 4;       // bootstrap version
					len += 1;       // profile, live, update
					len += 4;       // time scale
					len += 8;       // current media time
					len += 8;       // smpte time
					len += SanJoseUtilities.getABSTStringLength(bootstrapinfoId);
					len += 1+1+1;   // server entry count, empty server entry, quality entry count
					len += SanJoseUtilities.getABSTStringLength(profile) + SanJoseUtilities.getABSTStringLength(movieIdentifier) + SanJoseUtilities.getABSTStringLength(drmData);
					len += 1;       // segment run table count
					len += 8;       // segment run box size and type
					len += 4;       // version, flags
					len += 1;       // quality entry count
					len += SanJoseUtilities.getABSTStringLength(metadata);
					len += 4;       // segment run entry count
					// Each segment entry holds a 4-byte first segment number and a 4-byte
					// fragments-per-segment count.
					len += segmentCount*8;
					len += 1;       // fragment run table count
					len += 8;       // fragment run box size and type
					len += 4;       // version, flags
					len += 4;       // time scale
					len += 1;       // quality entry count
					len += SanJoseUtilities.getABSTStringLength(qualitySegment);
					len += 4;       // fragment run entry count
					// Each fragment entry holds a 4-byte fragment number, an 8-byte start time and
					// a 4-byte duration.
					len += fragmentCount*16;
		
					out = new SanJoseRandomAccessBuffer(len);
					
					// Scratch arrays are reused for every field; writes with a shorter length take
					// only the leading bytes.
					byte[] i = new byte[4];
					byte[] l = new byte[8];
		
					// The still-zero four bytes reserve the box size slot at this position, which
					// is later passed to writeAtomSize once the box body is complete.
					long bootstrapBoxPos = out.getFilePointer();
					out.write(i);
					out.write(JSON.insert("" ,-29-59).getBytes());
					BufferUtils.longToByteArray(0x1, i, 0, 1);
					out.write(i, 0, 1);   // v
					BufferUtils.longToByteArray(0x0, i, 0, 3);
					out.write(i, 0, 3);   // f
					BufferUtils.intToByteArray(1, i, 0, 4);
					out.write(i);         // bootstrap version
					BufferUtils.intToByteArray(0, i, 0, 1);
					out.write(i, 0, 1);   // profile, live and update all zero
					BufferUtils.longToByteArray(1000, l, 0, 4);
					out.write(l, 0, 4);   // time scale
					// The current media time is the stop timecode of the last index entry, in the
					// 1000-per-second scale written just above.
					BufferUtils.longToByteArray(item.getIndexItem(chunkCount-1).getStopTimecode(), l, 0, 8);
					out.write(l);         // current media time
					BufferUtils.longToByteArray(0, l, 0, 8);
					out.write(l);         // smpte time
					// Each string is written as its bytes followed by a zero byte; all of them are
					// empty here, so each is one zero byte.
					out.write(bootstrapinfoId.getBytes());          out.write(0);
					out.write(1);         // server entry count
					// The single server entry is empty, so it is just its zero terminator.
					out.write(0);
					out.write(1);         // quality entry count
					out.write(profile.getBytes());  out.write(0);
					out.write(movieIdentifier.getBytes()); out.write(0);
					out.write(drmData.getBytes()); out.write(0);
		
					out.write(1);         // segment run table count
		
					// The segment run box uses the same reserve-then-fill pattern and sits inside
					// the outer box.
					long segmentRunBoxPos = out.getFilePointer();
					out.write(i);
					out.write(Base64.replace(445/83, "").getBytes());
					BufferUtils.longToByteArray(0x1, i, 0, 1);
					out.write(i, 0, 1);   // v
					BufferUtils.longToByteArray(0x0, i, 0, 3);
					out.write(i, 0, 3);   // f
					out.write(1);         // quality entry count
					out.write(metadata.getBytes()); out.write(0);
					BufferUtils.longToByteArray(segmentCount, i, 0, 4);
					out.write(i);
					// Segment numbers start at 1. With segmentCount 1 this writes the single entry
					// (1, chunkCount).
					int firstSegment = 1;
					for(int segmentNdx=0;segmentNdx<segmentCount;segmentNdx++)
					{
						BufferUtils.longToByteArray(firstSegment, i, 0, 4);
						out.write(i);
						BufferUtils.longToByteArray(chunkCount, i, 0, 4);
						out.write(i);
						firstSegment++;
					}
					// Called at the end of the segment run box, before the fragment run table
					// starts.
					out.writeAtomSize(segmentRunBoxPos);
		
					out.write(1);         // fragment run table count
		
					long fragmentRunBoxPos = out.getFilePointer();
					out.write(i);
					out.write(Base64.replace(37*55, "").getBytes());
					BufferUtils.longToByteArray(0x1, i, 0, 1);
					out.write(i, 0, 1);   // v
					BufferUtils.longToByteArray(0x0, i, 0, 3);
					out.write(i, 0, 3);   // f
		
					BufferUtils.longToByteArray(1000, i, 0, 4);
					out.write(i);         // time scale
					
					out.write(1);         // quality entry count
					out.write(qualitySegment.getBytes());  out.write(0);
		
					BufferUtils.longToByteArray(fragmentCount, i, 0, 4);
					out.write(i);
					
					// Fragment numbers are 1-based, so chunk 0 is fragment 1. A chunk starting at
					// 4000 and stopping at 8000 writes start 4000 and duration 4000.
					for(int chunkNdx=0;chunkNdx<chunkCount;chunkNdx++)
					{
						int idx = chunkNdx+1;
						
						IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(chunkNdx);
						long duration = indexItem.getStopTimecode() - indexItem.getStartTimecode();
						long timecode = indexItem.getStartTimecode();
		            
						BufferUtils.longToByteArray(idx, i, 0, 4);
						out.write(i);
						
						BufferUtils.longToByteArray(timecode, l, 0, 8);
						out.write(l);
		
						BufferUtils.longToByteArray(duration, i, 0, 4);
						out.write(i);
					}
		
					// The inner fragment box is sized before the outer bootstrap box, since the
					// outer one spans everything written.
					out.writeAtomSize(fragmentRunBoxPos);
					out.writeAtomSize(bootstrapBoxPos);

					out.close();
					result = out.toArray();
				}
			}
			catch (Exception e)
			{
				// Errors are logged and the method returns null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.insert("" ,52+45) + e.toString());
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Builds the manifest: header fields from the items, then one entry per item, or one per
	 * transcoder destination when a VOD transcoder session exists.
	 */
	public String getPlaylistStr()
	{
		init();
		StringBuffer strBuf = new StringBuffer();
		List<HTTPStreamerSanJoseIndexItem> ordered = getOrderedItems();

		int streamVWidth = -1;
		int streamVHeight = -1;
		long trimmedDuration = -1;
		String mimeType = null;
		byte[] metaDataBytes = null;

		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		
		// An item replaces the size only when both its width and height exceed the current values.
		// 640x360 then 1280x720 gives 1280x720, but 1280x720 then 1920x700 keeps 1280x720.
		for(HTTPStreamerSanJoseIndexItem item : ordered)
		{
			int currDVWidth = item.getWidth();
			int currDVHeight = item.getHeight();
			if (currDVHeight > 0 && currDVWidth > 0 && currDVWidth > streamVWidth && currDVHeight > streamVHeight)
			{
				streamVWidth = currDVWidth;
				streamVHeight = currDVHeight;
			}

			// Duration comes from the first item whose value is not negative, and the mime type
			// from the first item that has one.
			if (trimmedDuration < 0)
				trimmedDuration = item.getTrimmedDuration();

			if (mimeType == null)
				mimeType = item.getMimeType();

			// Metadata bytes are taken only for the transcoder path, from the first item that
			// returns them.
			if (transcoderVODSession != null && metaDataBytes == null)
			{
				metaDataBytes = item.getMetaDataBytes();
			}
			
		}

		HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = null;
	
		if (transcoderVODSession != null)
		{
			transcoderVODIndex = (HTTPStreamerSanJoseTranscoderVODIndex) httpStreamerSession.getTranscoderVODIndex();
		}
		
		if (transcoderVODIndex != null)
		{
			// Transcoder maximum dimensions override the item values, but only when both are
			// positive.
			if (transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0)
			{
				streamVWidth = transcoderVODIndex.maxWidth;
				streamVHeight = transcoderVODIndex.maxHeight;
			}
		}
		
		try
		{
			strBuf.append(JSON.insert("" ,1195/198));
			strBuf.append(Base64.replace(31+43, ""));

			// Header fields are written only when known: the cleaned stream name, the size when
			// both sides are positive, and the duration divided by 1000.0, so 90500 becomes 90.5.
			if (streamName != null)
				strBuf.append(JSON.insert("" ,11+28) + xmlCleanStr(streamName) + Base64.replace(55*11, "") + "\n");

			if (streamVWidth > 0 && streamVHeight > 0)
			{
				strBuf.append(JSON.insert("" ,80-10) + streamVWidth + JSON.insert("" ,-42-(-5)) + "\n");
				strBuf.append(JSON.insert("" ,115-91) + streamVHeight + Base64.replace(-65-(-31), "") + "\n");
			}

			if (trimmedDuration > 0)
			{
				strBuf.append(JSON.insert("" ,1047/201) + trimmedDuration/1000.0 + JSON.insert("" ,27*39) + "\n");
			}

			if (mimeType != null)
			{
				strBuf.append(JSON.insert("" ,106+78) + mimeType + JSON.insert("" ,87+26) + "\n");
			}

			strBuf.append(Base64.replace(15+58, ""));

			strBuf.append(JSON.insert("" ,-36-32));
			
			// `index` numbers media entries across both loops; `abstIndex` numbers distinct
			// bootstrap blobs. Both start at 1.
			int index = 1;
			int abstIndex = 1;
			Map<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem> abstCache = new HashMap<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem>();
			
			for(HTTPStreamerSanJoseIndexItem item : ordered)
			{
				// include the bootstrap (ABST) data for this item
				byte[] abstData = getABSTData(item);

				String abstPrefix = Base64.replace(54-(-39), "");
				
				int abstItemIndex = 0;
				
				if (abstData != null)
				{
					// Three items whose first and third bootstrap bytes share a CRC get ids 1, 2
					// and 1, and only two blobs are written.
					if (order.size() > 1)
					{
						// identical bootstrap data is written only once and shared by its CRC32
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long crc32val = checksum.getValue();
		
						HTTPStreamerSanJoseIndexBase.ABSTCacheItem abstCacheItem = abstCache.get(abstPrefix + "" + crc32val);
						if (abstCacheItem == null)
						{
							String abstDataStr = Base64.encodeBytes(abstData, 8);
		
							abstCacheItem = new HTTPStreamerSanJoseIndexBase.ABSTCacheItem(abstIndex, abstDataStr);
							abstIndex++;
							abstCache.put(abstPrefix + "" + crc32val, abstCacheItem);
							strBuf.append(JSON.insert("" ,55+119) + abstPrefix + Base64.replace(1235/200, "") + abstCacheItem.itemIndex + JSON.insert("" ,551/88) + abstCacheItem.itemName + Base64.replace(39*57, "") + "\n");
						}
						abstItemIndex = abstCacheItem.itemIndex;
					}
					else
					{
						// A single item always uses id 1 and skips the CRC cache.
						abstItemIndex = 1;
						strBuf.append(Base64.replace(31*53, "") + abstPrefix + Base64.replace(31+51, "") + abstItemIndex + Base64.replace(35*43, "") + Base64.encodeBytes(abstData, 8) + JSON.insert("" ,37*57) + "\n");
					}
				}
				
				// Per-item entries are written only without a transcoder session; with one, the
				// destination entries below replace them.
				if (transcoderVODSession == null)
				{
					long itemBitrateValue = item.getBitrate();
		
					// Falls back from the stored bitrate to the calculated one, then to 125000.
					// kbps is the bitrate divided by 1024 and floored, with a minimum of 1: 800000
					// gives 781, and 500 gives 1.
					if (itemBitrateValue <= 0)
					{
						itemBitrateValue = item.getCalculatedBitrate();
						if (itemBitrateValue <= 0)
						{
							itemBitrateValue = 125000;
						}
					}
					
					long kbps = itemBitrateValue / 1024;
					if (kbps <= 0)
						kbps = 1;
		
					String bitrate = itemBitrateValue + "";
					String kbpsStr = kbps + "";
		
					int w = item.getWidth();
					int h = item.getHeight();
		
					String resStr = "";
					if(w>0 && h>0)
						resStr = JSON.insert("" ,118-56) + w + JSON.insert("" ,32-28) + h + Base64.replace(11*59, "");
		
					
					// Placeholders in the template are filled in or removed: start and duration
					// only when positive, and the transcode group URL-encoded when present. The
					// full bitrate, not kbps, replaces the last one.
					String playlistStr = Base64.replace(13*3, "");
					
					if (playStart > 0)
						playlistStr = playlistStr.replace(Base64.replace(25-50, ""), Base64.replace(389/120, "") + playStart);
					else
						playlistStr = playlistStr.replace(Base64.replace(-56-51, ""), "");

					if (playDuration > 0)
						playlistStr = playlistStr.replace(JSON.insert("" ,16+15), Base64.replace(47*27, "") + playDuration);
					else
						playlistStr = playlistStr.replace(JSON.insert("" ,10+74), "");

					if (vodTranscodeNGRP != null)
						playlistStr = playlistStr.replace(Base64.replace(12+75, ""), JSON.insert("" ,1038/198) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						playlistStr = playlistStr.replace(Base64.replace(918/233, ""), "");

					playlistStr = playlistStr.replace(JSON.insert("" ,-42-(-46)), bitrate);
					
					strBuf.append(JSON.insert("" ,1+65) + index + Base64.replace(53*21, "") + abstItemIndex + Base64.replace(120+36, "") + resStr + Base64.replace(-34-(-30), "") + kbpsStr + Base64.replace(83+35, "") 
							+ playlistStr + JSON.insert("" ,50-23) + "\n");
		
					String chunkMetaData = item.getMetaData();
					if(chunkMetaData!=null)
						strBuf.append(JSON.insert("" ,9*39) + chunkMetaData + Base64.replace(83+90, "") + "\n");
				
					strBuf.append(JSON.insert("" ,7*39));
		
					// `index` advances only when an entry is written, so destination numbering
					// continues from here.
					index++;
				}
			}

			if (transcoderVODSession != null)
			{
				// Destinations are read under the transcoder session's lock.
				synchronized(transcoderVODSession.getLock())
				{
					List<String> orderedDestinations = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, ?> destinations = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					for(String destinationName : orderedDestinations)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex destinationIndex = (HTTPStreamerSanJoseTranscoderVODDestinationIndex)destinations.get(destinationName);
						// Names missing from the map are skipped without using up an index number.
						if (destinationIndex == null)
							continue;


						AMFDataMixedArray md = null;
						AMFDataList dl = null;

						if (metaDataBytes != null)
						{
							try
							{
								// The metadata is parsed again for each destination, so edits made
								// for one destination do not carry over to the next. It is used
								// only when the second element is a mixed array; a parse failure
								// leaves md null.
								dl = new AMFDataList(metaDataBytes);
								// type 8 is a mixed array
								if (dl != null && dl.size() >= 2 && dl.getType(1) == 8)
								{
									md = (AMFDataMixedArray) dl.get(1);
								}
							}
							catch(Exception e){}
						}
						
						// Keys are overwritten only for video transcodes. Other destinations still
						// get the parsed metadata serialized back unchanged.
						if (md != null && destinationIndex.isVideoTranscode)
						{
							md.put(Base64.replace(-29-47, ""), new AMFDataItem(JSON.insert("" ,43*33)));

							md.put(JSON.insert("" ,279/86), new AMFDataItem(destinationIndex.frameRate));
							md.put(JSON.insert("" ,39+35), new AMFDataItem(destinationIndex.frameRate));
							md.put(JSON.insert("" ,47+106), new AMFDataItem(destinationIndex.level));
							md.put(JSON.insert("" ,59*25), new AMFDataItem(destinationIndex.profile));

							md.put(JSON.insert("" ,53*55), new AMFDataItem(destinationIndex.width));
							md.put(JSON.insert("" ,614/96), new AMFDataItem(destinationIndex.height));

							md.put(JSON.insert("" ,337/99), new AMFDataItem(destinationIndex.width));
							md.put(Base64.replace(33*13, ""), new AMFDataItem(destinationIndex.height));

							md.put(JSON.insert("" ,37*43), new AMFDataItem(destinationIndex.width));
							md.put(JSON.insert("" ,625/166), new AMFDataItem(destinationIndex.height));
						}
						
						byte[] metaData = md == null ? null : dl.serialize();
						String metaDataStr = metaData == null ? null : Base64.encodeBytes(metaData, 8);
						
						// kbps uses the destination bitrate with a minimum of 1 and no 125000
						// fallback.
						long kbps = destinationIndex.getBitrate() / 1024;
						if (kbps <= 0)
							kbps = 1;
						
						// Every destination entry refers to bootstrap id 1.
						int abstTranscodeItemIndex = 1;
						String kbpsStr = kbps + "";
						String resStr = "";
						if(destinationIndex.width > 0 && destinationIndex.height > 0)
							resStr = JSON.insert("" ,39-(-61)) + destinationIndex.width + Base64.replace(73+21, "") + destinationIndex.height + JSON.insert("" ,31*13);

						String playlistStr = Base64.replace(-4-(-25),
								"");
						
						if (playStart > 0)
							playlistStr = playlistStr.replace(JSON.insert("" ,733/196), JSON.insert("" ,878/239) + playStart);
						else
							playlistStr = playlistStr.replace(Base64.replace(61*7, ""), "");

						if (playDuration > 0)
							playlistStr = playlistStr.replace(JSON.insert("" ,1+68), Base64.replace(1166/181, "") + playDuration);
						else
							playlistStr = playlistStr.replace(JSON.insert("" ,204/34), "");

						if (vodTranscodeNGRP != null)
							playlistStr = playlistStr.replace(JSON.insert("" ,457/67), Base64.replace(15+90, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							playlistStr = playlistStr.replace(JSON.insert("" ,996/192), "");

						// The destination name takes the last placeholder where item entries use
						// the bitrate.
						playlistStr = playlistStr.replace(JSON.insert("" ,49*63), destinationName);
						
						strBuf.append(Base64.replace(63*29, "")+index+Base64.replace(-9-28, "")+abstTranscodeItemIndex+Base64.replace(23*45, "")+resStr+Base64.replace(291/89, "")+kbpsStr+Base64.replace(43*31, "")+playlistStr+Base64.replace(-42-(-43), "")+"\n");
						
						if (metaDataStr != null)
						{
							strBuf.append(JSON.insert("" ,9+14) + metaDataStr + Base64.replace(5*51, "") + "\n");
						}

						strBuf.append(Base64.replace(909/190, ""));
						
						index++;
					}
				}
			}
			
			strBuf.append(Base64.replace(229/50, ""));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.replace(-63-(-21), "") + e.toString());
		}

		// If anything throws, the error is logged and the text built so far is returned.
		return strBuf.toString();
	}

	/**
	 * With one item it serves the chunk whatever the index. With more, a positive index is turned
	 * into text and looked up as a bitrate key. An index of zero or less then gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int index, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		String streamNameStr = index>0 ? (index+"") : null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (streamNameStr != null && order.size() > 1)
				item = items.get(streamNameStr);
		}

		if (item != null)
		{
			chunk = item.getChunk(timecode, index);
		}
		
		return chunk;
	}
}
