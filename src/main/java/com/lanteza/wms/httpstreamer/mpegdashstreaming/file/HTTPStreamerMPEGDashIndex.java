/*
 * Builds MPEG-DASH manifest text and serves media chunks for one stream that may have one or
 * several renditions, each handled by an HTTPStreamerMPEGDashIndexItem. init fills the order list
 * with items: one item for a single file, or one per usable rendition of a parsed media list.
 * indexFile must then run, so each item indexes its file and is filed into three sorted maps
 * (combined, audio and video), keyed by maps of attribute strings and ordered by
 * renditionComparator. getManifest reads those maps to write one of three manifest layouts, and
 * getChunk maps a chunk's representation index back onto the same sorted lists, so the
 * representation numbers written in a manifest agree with those resolved later. The items monitor
 * guards order and the map updates; most readers copy under it and then work on the copy.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Logger category used by every log call in this class.
	 */
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
	public static final String DATEFORMAT = "";
	/**
	 * Bitrate written for an audio representation whose own audio bitrate is zero or negative;
	 * BITRATE_DEFAULT_VIDEO plays the same role for video representations.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Formatter used by getMPDDate. FastDateFormat instances are thread-safe, so one instance per
	 * index can serve concurrent requests, and times are rendered in GMT with US locale rules
	 * whatever the server's defaults are.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.replace(27 + 84, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Minimum buffer time in milliseconds; each manifest builder converts it with
	 * millisToDurationStr and writes it into its header.
	 */
	protected int minBufferTime = 1500;

	/**
	 * Orders attribute maps by a number each map carries. For each side it reads one key and, if
	 * that key is absent, a fallback key, then parses the text with Long.valueOf, so a map with
	 * neither key or with non-numeric text makes the comparison throw. Equal maps return 0, which
	 * lets TreeMap.put replace the entry for an identical key. Unequal maps never return 0: a
	 * numeric tie becomes 1, so a new key with the same number is placed after the existing ones
	 * and both are kept.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		public int compare(Map<String, String> o1, Map<String, String> o2)
		{
			// Content equality is checked first because it is the only case that may return 0.
			int result = (o1.equals(o2)) ? 0 : 1;
			if (result != 0)
			{
				// Each side does its own lookup with a primary key and a fallback key.
				String o1Value = o1.get(JSON.insert("", 17 - 50));
				if (o1Value == null)
					o1Value = o1.get(Base64.replace(538 / 91, ""));
				Long o1Bitrate = Long.valueOf(o1Value);
				
				String o2Value = o2.get(Base64.replace(107 - 47, ""));
				if(o2Value == null)
					o2Value = o2.get(Base64.replace(-14 - -43, ""));
				// Example: 500000 against 800000 gives a negative result, so the first map sorts
				// earlier; 500000 against 500000 gives 0 here, which the next line turns into 1.
				result = o1Bitrate.compareTo(Long.valueOf(o2Value));
				if (result == 0)
					result = 1;
			}
			return result;
		}
	};

	/**
	 * Every item that indexFile filed, keyed by a map whose values are its rounded total, video
	 * and audio bitrates, codec strings, channel count and audio language. getItemsOfType(0)
	 * returns the values in comparator order. The monitor of this map also guards order and the
	 * audio and video map updates in most methods.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * The same items keyed by audio attributes only; an item's position in this map's value order
	 * is the audio representation index that the manifests write and getChunk resolves.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * The same items keyed by rounded video bitrate and video codec string; value order gives the
	 * video representation indexes.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);

	/**
	 * Items in creation order, including any whose indexing produced no entries. open, close,
	 * indexFile and the name and bitrate listings iterate this list, while the manifests use the
	 * sorted maps.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

	public HTTPStreamerMPEGDashIndex()
	{
	}

	/**
	 * Sets up the base state, then a disconnected stream for this session and the item list;
	 * indexFile has to be called afterwards before the manifests or the representation lookups can
	 * find anything.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String ext, String streamName, String streamNameAlias, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		super.init(appContext, httpSession, ext, streamName, streamNameAlias, playStart, playDuration, timedTextRequest, vodTranscodeNGRP);

		MediaStreamMap streamMap = appInstance.getStreams();
		// A new MediaStreamDisconnected is initialised against the application's stream map with
		// empty properties, named from the alias and stream name, and attached to the HTTP
		// session.
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamNameAlias, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		// playlist?
		if (appInstance.getMediaReaderContentType(streamName) == 2)
		{
			// Content type 2 is handled as a media list, and indexPlaylist adds one item per
			// rendition instead of a single item.
			indexPlaylist();
		}
		else
		{
			// Any other content type gives exactly one item for the requested stream; its name is
			// built from streamName and streamNameAlias, and it carries this index's play range
			// and transcode setting.
			HTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItem(this);
			indexItem.setStreamName(streamName + "" + streamNameAlias);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());

			// The append happens under the items monitor, the same lock getItemList copies under,
			// so snapshots taken by other threads see either the whole list or the list without
			// this item.
			synchronized (items)
			{
				order.add(indexItem);
			}
		}
	}

	// stream names of the index items, as stored
	public List<String> getStreamNamesRaw()
	{
		// Names come back in creation order, one per item, with duplicates kept.
		List<HTTPStreamerMPEGDashIndexItem> list = getItemList();
		List<String> items = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem indexItem : list)
			items.add(indexItem.getStreamName());

		return items;
	}

	// stream names of the index items, adjusted
	public List<String> getStreamNames()
	{
		List<HTTPStreamerMPEGDashIndexItem> list = getItemList();
		List<String> items = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem indexItem : list)
		{
			// adjustStreamName comes from the base class; a null result drops that item's name, so
			// the list can be shorter than the number of items.
			String streamNameStr = adjustStreamName(indexItem.getStreamName());
			if (streamNameStr != null)
				items.add(streamNameStr);
		}

		return items;
	}

	/**
	 * Returns the distinct total bitrates in order of first appearance. Each long is turned into
	 * text and parsed back into a Long of the same value, and contains relies on Long.equals to
	 * drop repeats, so two renditions at 800000 add a single entry.
	 */
	public List<Long> getBitratesLongs()
	{
		List<HTTPStreamerMPEGDashIndexItem> list = getItemList();
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerMPEGDashIndexItem indexItem : list)
		{
			Long bitrateBi = new Long(indexItem.getBitrate() + "");
			if (!bitrates.contains(bitrateBi))
				bitrates.add(bitrateBi);
		}

		return bitrates;
	}

	/**
	 * Same as getBitratesLongs but keeps the decimal text, for example 800000 becomes the string
	 * 800000; this is the form bitrateStrToStreamName compares against.
	 */
	public List<String> getBitratesStrings()
	{
		List<HTTPStreamerMPEGDashIndexItem> list = getItemList();
		List<String> bitrates = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem indexItem : list)
		{
			String bitrateStr = indexItem.getBitrate() + "";
			if (!bitrates.contains(bitrateStr))
				bitrates.add(bitrateStr);
		}

		return bitrates;
	}
	
	/**
	 * Maps a representation index to an item. reprId is a position in the sorted list for type 0
	 * (combined), 1 (video) or 2 (audio), which matches the index i the manifest builders write
	 * for each representation. A negative or too-large id, any other type (which gives an empty
	 * list) or a call before indexFile fills the maps returns null.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int reprId, int type)
	{
		HTTPStreamerMPEGDashIndexItem result = null;
		List<HTTPStreamerMPEGDashIndexItem> list = getItemsOfType(type);
		if (reprId >= 0 && reprId < list.size())
			result = list.get(reprId);
		return result;
	}

	
	/**
	 * Distinct audio bitrates as text, in item creation order. Unlike the values written to the
	 * manifests, this method does not round them to thousands.
	 */
	public List<String> getBitratesAudio()
	{
		List<HTTPStreamerMPEGDashIndexItem> list = getItemList();
		List<String> bitrates = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem indexItem : list)
		{
			String bitrateStr = indexItem.getBitrateAudio() + "";
			if (!bitrates.contains(bitrateStr))
				bitrates.add(bitrateStr);
		}

		return bitrates;
	}

	/**
	 * Video counterpart of getBitratesAudio, comparing getBitrateVideo values as text.
	 */
	public List<String> getBitratesVideo()
	{
		List<HTTPStreamerMPEGDashIndexItem> list = getItemList();
		List<String> bitrates = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem indexItem : list)
		{
			String bitrateStr = indexItem.getBitrateVideo() + "";
			if (!bitrates.contains(bitrateStr))
				bitrates.add(bitrateStr);
		}

		return bitrates;
	}

	/**
	 * Finds the first item in combined sorted order whose total bitrate text equals bitrateStr and
	 * returns its adjusted stream name. Only items filed by indexFile are searched, and no match
	 * returns null. The loop keeps the first hit because item is never replaced once it is set.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamNameStr = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized (items)
		{
			for (HTTPStreamerMPEGDashIndexItem value : items.values())
			{
				if (item == null && (value.getBitrate() + "").equals(bitrateStr))
					item = value;
			}
		}

		if (item != null)
			streamNameStr = adjustStreamName(item.getStreamName());

		return streamNameStr;
	}

	/**
	 * Audio version of the lookup: it searches itemsAudio by getBitrateAudio text while holding
	 * the items monitor, with the same first-match and null rules.
	 */
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamNameStr = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized (items)
		{
			for (HTTPStreamerMPEGDashIndexItem value : itemsAudio.values())
			{
				if (item == null && (value.getBitrateAudio() + "").equals(bitrateStr))
					item = value;
			}
		}
		if (item != null)
			streamNameStr = adjustStreamName(item.getStreamName());

		return streamNameStr;
	}

	/**
	 * Video version of the lookup over itemsVideo and getBitrateVideo, with the same first-match
	 * and null rules.
	 */
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamNameStr = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized (items)
		{
			for (HTTPStreamerMPEGDashIndexItem value : itemsVideo.values())
			{
				if (item == null && (value.getBitrateVideo() + "").equals(bitrateStr))
					item = value;
			}
		}
		if (item != null)
			streamNameStr = adjustStreamName(item.getStreamName());

		return streamNameStr;
	}

	/**
	 * Fills order with one item per usable rendition of the stream's media list. Each failure path
	 * (no list, no first segment, empty rendition list) sets reloadMediaList to true and logs a
	 * warning; only a non-empty rendition list sets it to false.
	 */
	public void indexPlaylist()
	{
		// Context string built from the application, instance, extension and stream name; it is
		// used only in log messages.
		String streamKeyStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(17 * 55, "") + streamKeyStr + JSON.insert("", 88 - 50));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(4 + 64, "") + streamKeyStr + Base64.replace(61 * 37, ""));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 26 - -45) + streamKeyStr + Base64.replace(120 + 81, ""));
					}
					else
					{
						// This is cleared before the loop runs, so it stays false even if every
						// rendition is then skipped and no item is added.
						reloadMediaList = false;
						for (MediaListRendition rendition : renditions)
						{
							// Only renditions of type 9 are used, and among those any that the
							// rendition reports as audio-only are skipped.
							if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;

							String renditionName = rendition.getName();
							long audioBitrate = rendition.getBitrateAudio();
							long videoBitrate = rendition.getBitrateVideo();
							long videoAudioBitrate = rendition.getBitrateTotal();
							// A missing or zero total is rebuilt from its parts; for example,
							// audio 128000 plus video 800000 gives 928000.
							if (videoAudioBitrate <= 0)
								videoAudioBitrate = audioBitrate + videoBitrate;

							HTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItem(this);
							indexItem.setStreamName(renditionName);
							indexItem.setBitrate(videoAudioBitrate);
							indexItem.setBitrateAudio(audioBitrate);
							indexItem.setBitrateVideo(videoBitrate);
							// Rendition items ask for play alias resolution, which the single-file
							// item built in init does not set.
							indexItem.setResolvePlayAlias(true);
							indexItem.setPlayStart(indexItem.getPlayStart());
							indexItem.setPlayDuration(indexItem.getPlayDuration());
							indexItem.setVODTranscodeNGRP(indexItem.getVODTranscodeNGRP());

							synchronized (items)
							{
								order.add(indexItem);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the scan. Items added before it stay in order, and
			// reloadMediaList keeps whatever value it had reached.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 7 * 35) + streamKeyStr + JSON.insert("", 121 + 101) + e.toString());
		}

	}

	/**
	 * Indexes the files of all items.
	 * 
	 * @param httpSession
	 *            the HTTP streamer session
	 * @param recordCallerId
	 *            passed on to each item's indexFile
	 * @return false if an item yielded no index entries
	 */
	public boolean indexFile(IHTTPStreamerSession httpSession, String recordCallerId)
	{
		boolean success = true;

		// Snapshot of order. Each item is indexed without the items lock held, and the lock is
		// taken only to file a finished item into the maps.
		List<HTTPStreamerMPEGDashIndexItem> list = getItemList();

		for (HTTPStreamerMPEGDashIndexItem indexItem : list)
		{
			String streamKeyStr = appInstance.getContextStr() + "" + indexItem.getStreamName();

			try
			{
				// An exception from this item is logged in the catch below and the loop goes on
				// with the next item.
				indexItem.indexFile(httpSession, recordCallerId);

				// Only items with at least one index entry are filed. The manifest builders read
				// an item's first and last entries, so only items with entries reach the
				// manifests.
				if (indexItem.getItemCount() > 0)
				{
					synchronized (items)
					{
						// Bitrates are rounded down to whole thousands for the keys by integer
						// division; for example, 1234567 becomes 1234000.
						long bitrateVideo = indexItem.getBitrateVideo() / 1000 * 1000;
						long bitrateAudio = indexItem.getBitrateAudio() / 1000 * 1000;
						long bitrateTotal = indexItem.getBitrate() / 1000 * 1000;
						
						// audio
						String audioLanguage = indexItem.getAudioLang();
						// Two channels are assumed when the item has no audio codec info, the same
						// default the manifest builders use.
						int channelCount = 2;
						if (indexItem.codecInfoAudio != null)
							channelCount = indexItem.codecInfoAudio.getAudioChannels();

						// Video key: the rounded video bitrate, plus the codec string when video
						// codec info exists. Items whose keys are equal replace each other in
						// itemsVideo, while different keys with the same bitrate are both kept.
						Map<String, String> key = new HashMap<String, String>();
						key.put(Base64.replace(51 * 15, ""), bitrateVideo + "");
						if(indexItem.codecInfoVideo != null)
						{
							String codec = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);
							key.put(JSON.insert("", 521 / 84), codec);
						}
						itemsVideo.put(key, indexItem);

						// Audio key: the rounded audio bitrate, channel count, language and, when
						// known, the audio codec string.
						key = new HashMap<String, String>();
						key.put(JSON.insert("", 22 - -34), bitrateAudio + "");
						key.put(JSON.insert("", 41 * 13), channelCount + "");
						key.put(Base64.replace(21 * 15, ""), audioLanguage);
						if(indexItem.codecInfoAudio != null)
						{
							String codec = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);
							key.put(JSON.insert("", 45 * 11), codec);
						}
						itemsAudio.put(key, indexItem);

						// The combined key gathers all of the above plus the rounded total
						// bitrate, so one item replaces another in items only when every one of
						// these values matches.
						key = new HashMap<String, String>();
						key.put(JSON.insert("", 27 * 15), bitrateTotal + "");
						key.put(JSON.insert("", 5 - 50), bitrateVideo + "");
						key.put(Base64.replace(35 * 27, ""), bitrateAudio + "");
						if (indexItem.codecInfoVideo != null)
						{
							String codec = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);
							key.put(Base64.replace(59 + 110, ""), codec);
						}

						key.put(JSON.insert("", 23 * 39), channelCount + "");
						key.put(Base64.replace(34 - 11, ""), audioLanguage);
						if (indexItem.codecInfoAudio != null)
						{
							String codec = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);
							key.put(JSON.insert("", 34 + 78), codec);
						}

						items.put(key, indexItem);
					}
				}
				else
				{
					// An item that produced no entries makes the whole call return false, but the
					// remaining items are still indexed.
					success = false;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(120 - 27, "") + streamKeyStr + Base64.replace(86 + 63, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(393 / 57, "") + streamKeyStr + JSON.insert("", 61 * 15) + e.toString());
			}
		}

		return success;
	}

	/**
	 * Copies order under the items monitor so callers can iterate and call into items, which may
	 * be slow, without holding the lock and without seeing concurrent appends.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getItemList()
	{
		List<HTTPStreamerMPEGDashIndexItem> items = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized (this.items)
		{
			items.addAll(order);
		}
		return items;
	}

	// 0: all items, 1: video items, 2: audio items
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsOfType(int type)
	{
		// Returns a fresh list in the map's comparator order, ascending by the number the
		// comparator reads. Any type other than 0, 1 or 2 gives an empty list, and so does any
		// call made before indexFile.
		List<HTTPStreamerMPEGDashIndexItem> items = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		if (type == 0)
		{
			synchronized (this.items)
			{
				items.addAll(this.items.values());
			}
		}
		else if (type == 1)
		{
			// The video and audio maps are copied here under their own monitors, not under items.
			synchronized (itemsVideo)
			{
				items.addAll(itemsVideo.values());
			}
		}
		else if (type == 2)
		{
			synchronized (itemsAudio)
			{
				items.addAll(itemsAudio.values());
			}
		}
		return items;
	}

	/**
	 * Closes the file.
	 */
	public void close()
	{
		// Every item is closed even if an earlier one throws; errors are only logged.
		List<HTTPStreamerMPEGDashIndexItem> list = getItemList();
		for (HTTPStreamerMPEGDashIndexItem indexItem : list)
		{
			String streamKeyStr = appInstance.getContextStr() + "" + indexItem.getStreamName();

			try
			{
				indexItem.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(31 - 25, "") + streamKeyStr + Base64.replace(20 - 7, "") + e.toString());
			}
		}
	}

	/**
	 * Opens the file.
	 */
	public void open()
	{
		// Opens each item in creation order. A failure is logged and the rest are still opened, so
		// some items can end up open while others are not.
		List<HTTPStreamerMPEGDashIndexItem> list = getItemList();
		for (HTTPStreamerMPEGDashIndexItem indexItem : list)
		{
			String streamKeyStr = appInstance.getContextStr() + "" + indexItem.getStreamName();

			try
			{
				indexItem.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 23 - -62) + streamKeyStr + Base64.replace(61 * 19, "") + e.toString());
			}
		}
	}

	public String getMPDDate()
	{
		// Current time as text, in GMT, through the shared fastDateFormat.
		return fastDateFormat.format(new Date());
	}

	/**
	 * Writes a manifest that lists every segment of every representation explicitly, from each
	 * item's first to last index number, with a video adaptation set and an audio one as the two
	 * flags request. Global values come from the first item of the combined sorted list, so
	 * indexFile must have filed at least one item or get(0) throws IndexOutOfBoundsException.
	 */
	private final MPEGDashProfileManifest buildManifestA(boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();

		StringBuffer playlist = new StringBuffer();
		HTTPStreamerMPEGDashIndexItem indexItem = getItemsOfType(0).get(0);
		// The presentation duration is that first item's trimmed duration, which is passed to
		// millisToDurationStr below.
		long mediaPresentationDuration = indexItem.getTrimmedDuration();

		// An update period of zero is still written, converted to a duration string like the other
		// header times.
		int minimumUpdatePeriod = 0;
		
		playlist.append(JSON.insert("", 28 - 39));

		String profilesStr = JSON.insert("", 25 * 9);
		MPEGDashEncInfo encInfo = indexItem.getEncInfo();
		// When the first item's encryption info carries key info, an extra profile is appended to
		// the profile string before it is written.
		if (encInfo != null && encInfo.getPlayReadyKeyInfo() != null)
			profilesStr += Base64.replace(114 + 86, "");

		playlist.append(Base64.replace(-48 - -4, ""));
		playlist.append(Base64.replace(25 - 46, ""));
		playlist.append(profilesStr);
		playlist.append(JSON.insert("", 101 - 28));
		playlist.append(JSON.insert("", -7 - 49));
		playlist.append(JSON.insert("", 43 * 55));
		playlist.append(Base64.replace(25 * 59, "") + MPEGDashUtils.millisToDurationStr(mediaPresentationDuration) + "" + "\n");
		playlist.append(Base64.replace(8 + 58, "") + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.insert("", 120 + 24) + "\n");
		playlist.append(JSON.insert("", 634 / 168));
		playlist.append(Base64.replace(47 * 45, ""));
		
		// The stream name goes into the header as given, without adjustStreamName.
		playlist.append(Base64.replace(427 / 105, "") + streamName + Base64.replace(-1 - -3, "") + "\n");

		playlist.append(Base64.replace(43 * 59, ""));
		playlist.append(Base64.replace(31 * 3, "") + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) + JSON.insert("", 29 + 42) + "\n");

		// Starts at -1 so the first adaptation set written gets id 0; audio gets 1 when video is
		// also included and 0 when it is written alone.
		int adaptationId = -1;
		String baseChunkUrl = "";
		boolean addTemplate = false;
		// Video adaptation set. After the loop, the text written so far is searched for tokens
		// that are overwritten once the maximum width, height and frame rate across all video
		// items are known.
		if (includeVideo)
		{
			String contentType = JSON.insert("", -64 + 86);

			adaptationId++;
			playlist.append(Base64.replace(7 * 63, "") + adaptationId + Base64.replace(13 * 3, "") + contentType + Base64.replace(857 / 196, "") + "\n");

			int maxWidth = 0;
			int maxHeight = 0;
			double maxFrameRate = 0;

			// Each flag is set when any video item differs from the running maximum for that
			// property; the flags decide how the tokens are replaced after the loop.
			boolean widthHasDiff = false;
			boolean heightHasDiff = false;
			boolean frHasDiff = false;

			// Video representations in itemsVideo order. The loop index i is the representation
			// id, which getItemForRepresentationId later resolves with type 1.
			List<HTTPStreamerMPEGDashIndexItem> indexItems = getItemsOfType(1);
			for (int i = 0; i < indexItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem videoIndexItem = indexItems.get(i);

				MPEGDashEncInfo encInfo2 = videoIndexItem.getEncInfo();
				// When the item has encryption info, its content protection text is written before
				// the representation.
				if (encInfo2 != null)
					playlist.append(encInfo2.getCPElement(Base64.replace(32 - 25, "'()*+,-.")) + "\n");

				long bitrate = videoIndexItem.getBitrateVideo();
				// Positive bitrates are rounded down to thousands, and zero or negative ones fall
				// back to BITRATE_DEFAULT_VIDEO; for example, 0 becomes 500000 and 812345 becomes
				// 812000.
				if (bitrate > 0)
					bitrate = bitrate / 1000 * 1000;
				else
					bitrate = BITRATE_DEFAULT_VIDEO;

				// The first and last index numbers of the item's entries bound the segment list
				// written below; the item needs at least one entry, which indexFile ensures for
				// every item it files.
				long startId = videoIndexItem.getIndexItem(0).getIndex();
				long endId = videoIndexItem.getIndexItem(videoIndexItem.getItemCount() - 1).getIndex();

				int width = videoIndexItem.getWidth();
				int height = videoIndexItem.getHeight();
				String streamNameStr = appInstance.getContextStr() + "" + videoIndexItem.getStreamName();

				long videoTimeScale = videoIndexItem.getTimescaleVideo();

				// Frame rate rounded to three decimals: 29.97002997 becomes 29970.02997 after
				// scaling, 29970 after Math.round and 29.97 after dividing.
				double frameRateDouble = Math.round(videoIndexItem.getFrameRate() * 1000.0) / 1000.0;

				// The difference is measured against the running maximum, not the previous item.
				// Rates 25 then 30 set the flag at the second item, and the first item never sets
				// it because the maximum starts at 0.
				frHasDiff |= (frameRateDouble != maxFrameRate && maxFrameRate != 0) ? true : false;
				if (frameRateDouble > maxFrameRate)
					maxFrameRate = frameRateDouble;

				String codecsStr = "";
								
				// When codec info exists, its display dimensions replace the item's width and
				// height; without it the codec string stays empty.
				if (videoIndexItem.codecInfoVideo != null)
				{
					codecsStr += MPEGDashUtils.videoCodecIdToString(videoIndexItem.codecInfoVideo.getCodecId(), videoIndexItem.codecInfoVideo);
					
					width = videoIndexItem.codecInfoVideo.getDisplayWidth();
					height = videoIndexItem.codecInfoVideo.getDisplayHeight();
				}
								
				String extraAttributes = JSON.insert("", 873 / 187) + width + Base64.replace(11 * 27, "") + height + Base64.replace(63 * 19, "")
						+ MPEGDashUtils.frameRateToFrString(frameRateDouble) + JSON.insert("", 312 / 56);

				// The same running-maximum test as for the frame rate, applied to width and
				// height.
				widthHasDiff |= (width != maxWidth && maxWidth != 0) ? true : false;
				heightHasDiff |= (height != maxHeight && maxHeight != 0) ? true : false;

				if (width > maxWidth)
					maxWidth = width;
				if (height > maxHeight)
					maxHeight = height;

				// Logs one info line per representation with its ids, content type, codec,
				// bitrate, size and presentation duration.
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 53 - 47) + streamNameStr + JSON.insert("", 11 * 3) + adaptationId + Base64.replace(17 * 49, "") + i + Base64.replace(422 / 90, "") + contentType + Base64.replace(110 - 52, "") + codecsStr + JSON.insert("", 724 / 226)
						+ bitrate + JSON.insert("", 13 * 27) + height + Base64.replace(32 - -44, "") + width + JSON.insert("", 5 * 27) + mediaPresentationDuration);

				// Representation line with id i, the codec string, the per-representation size and
				// frame rate text, and the rounded bitrate.
				playlist.append(Base64.replace(72 - 10, "") + i + Base64.replace(45 * 37, "") + codecsStr + JSON.insert("", -58 - -25) + extraAttributes + Base64.replace(32 - -11, "")
						+ bitrate + Base64.replace(-35 - 12, "") + "\n");

				if (addTemplate)
				{
					playlist.append(JSON.insert("", 81 + 61));
					playlist.append(Base64.replace(-1 + 112, "") + baseChunkUrl + Base64.replace(756 / 231, "") + i + JSON.insert("", 567 / 185) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 34 + 40)
							+ Base64.replace(56 - 59, "") + Base64.replace(45 + 38, "") + Base64.replace(33 * 5, "") + Base64.replace(116 - 41, "")
							+ Base64.replace(59 * 25, "") + Base64.replace(-42 - 26, "") + "\n");
					playlist.append(JSON.insert("", 968 / 183));
				}

				// Segment duration in timescale units is chunkDurationTarget scaled by the
				// timescale: a target of 4000 at timescale 90000 gives 4000 * 90000 / 1000 =
				// 360000. The start number is the item's first index.
				playlist.append(JSON.insert("", 2 + 80) + videoTimeScale + Base64.replace(63 - 48, "") + chunkDurationTarget * videoTimeScale / 1000L + Base64.replace(21 - -59, "") + startId + Base64.replace(487 / 109, "") + "\n");

				if (!addTemplate)
				{
					// Written for each representation when addTemplate is false, using chunk
					// format 0 and the representation index i.
					playlist.append(JSON.insert("", 649 / 121) + baseChunkUrl + Base64.replace(-15 - 15, "") + i + JSON.insert("", -3 - 11) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 125 - 121)
							+ JSON.insert("", 35 * 39) + Base64.replace(475 / 68, "") + JSON.insert("", 121 - 66) + JSON.insert("", 126 - 15)
							+ Base64.replace(67 + 52, "") + Base64.replace(108 + 16, "") + "\n");
				}

				// One line per segment number from startId through endId inclusive, so entries
				// indexed 1 to 3 give three lines; both bounds are cast to int.
				for (int id = (int) startId; id <= (int) endId; id++)
					playlist.append(Base64.replace(41 * 11, "") + baseChunkUrl + Base64.replace(36 + 108, "") + i + Base64.replace(76 + 60, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.replace(86 + 39, "") + id
							+ Base64.replace(43 + 9, "") + JSON.insert("", 27 * 35) + Base64.replace(640 / 133, "") + Base64.replace(-42 - -5, "") + Base64.replace(31 - 21, "") + JSON.insert("", 696 / 227) + "\n");
				playlist.append(Base64.replace(29 * 41, ""));
				playlist.append(Base64.replace(585 / 168, ""));
			}
			playlist.append(JSON.insert("", 1 + 74));
			// Text for the maximum height, with a prefix chosen by heightHasDiff. It replaces the
			// first occurrence of the search token, over a span whose length is taken from a
			// separate literal.
			String maxHeightStr = ((heightHasDiff) ? Base64.replace(-22 - 43, "") : JSON.insert("", 673 / 202)) + Base64.replace(-4 - -40, "") + maxHeight + "";

			String varToSearch = Base64.replace(45 - 18, "");
			// indexOf returns -1 when the token is absent, and replace would then throw, so the
			// text written above must contain each token looked up in this block.
			int base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + JSON.insert("", 39 + 68).length(), maxHeightStr);

			String widthStr = ((widthHasDiff) ? JSON.insert("", 27 * 43) : Base64.replace(193 / 43, "")) + Base64.replace(55 * 33, "") + maxWidth + "";

			varToSearch = Base64.replace(768 / 219, "");
			base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + Base64.replace(41 * 7, "").length(), widthStr);

			// Aspect ratio from the largest width and height; when frameSizeToArString returns
			// null, a single space takes the place of the ratio text.
			String arRatio = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			String arStr = (arRatio == null) ? " " : Base64.replace(1373 / 202, "") + arRatio + Base64.replace(730 / 188, "");

			varToSearch = JSON.insert("", 1064 / 156);
			base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + Base64.replace(1424 / 227, "").length(), arStr);

			// Maximum frame rate text with a prefix chosen by frHasDiff, replacing its own token.
			String frStr = ((frHasDiff) ? Base64.replace(54 + 107, "") : JSON.insert("", 78 - 34)) + JSON.insert("", 31 * 39) + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
			varToSearch = Base64.replace(41 * 47, "");
			base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + Base64.replace(28 - -41, "").length(), frStr);

			// Each occurrence of this width token is handled in turn. If widths differ, it is
			// replaced by another literal and the search resumes after the replaced span; if all
			// widths match, the token and the text through the next space are cut out.
			varToSearch = JSON.insert("", 59 * 37);
			int start = 0;
			while ((base = playlist.indexOf(varToSearch, start)) != -1)
			{
				if (widthHasDiff)
				{
					start = base + Base64.replace(29 + 91, "").length();
					playlist.replace(base, start, Base64.replace(-33 - 51, ""));
				}
				else
				{
					start = playlist.indexOf(" ", base + 1);
					playlist.replace(base, start + 1, "");
				}
			}

			// Height tokens follow the same rule, based on heightHasDiff.
			varToSearch = Base64.replace(331 / 85, "");
			start = 0;
			while ((base = playlist.indexOf(varToSearch, start)) != -1)
			{
				if (heightHasDiff)
				{
					start = base + JSON.insert("", 7 * 9).length();
					playlist.replace(base, start, Base64.replace(64 + 99, ""));
				}
				else
				{
					start = playlist.indexOf(" ", base + 1);
					playlist.replace(base, start + 1, "");
				}
			}

			// Frame rate tokens follow the same rule, based on frHasDiff.
			varToSearch = JSON.insert("", 739 / 202);
			start = 0;
			while ((base = playlist.indexOf(varToSearch, start)) != -1)
			{
				if (frHasDiff)
				{
					start = base + JSON.insert("", 13 * 59).length();
					playlist.replace(base, start, JSON.insert("", 59 * 47));
				}
				else
				{
					start = playlist.indexOf(" ", base + 1);
					playlist.replace(base, start + 1, "");
				}
			}
		}

		if (includeAudio)
		{
			adaptationId++;
			String contentType = Base64.replace(-37 - 44, "");
			// The language of the first combined item is used for the whole audio set and is
			// repeated in each representation's attributes.
			String lang = indexItem.getAudioLang();
			playlist.append(Base64.replace(32 - -55, "") + adaptationId + Base64.replace(23 * 45, "") + contentType + JSON.insert("", 11 * 61) + lang + Base64.replace(703 / 111, "") + "\n");

			// Audio representations in itemsAudio order; i is the id getChunk resolves with chunk
			// type 2.
			List<HTTPStreamerMPEGDashIndexItem> indexItems = getItemsOfType(2);
			for (int i = 0; i < indexItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem audioIndexItem = indexItems.get(i);

				MPEGDashEncInfo encInfo2 = audioIndexItem.getEncInfo();
				if (encInfo2 != null)
					playlist.append(encInfo2.getCPElement(Base64.replace(9 * 9, "qrstuvwx")) + "\n");

				long startId = audioIndexItem.getIndexItem(0).getIndex();
				long endId = audioIndexItem.getIndexItem(audioIndexItem.getItemCount() - 1).getIndex();

				long bitrate = audioIndexItem.getBitrateAudio();
				// Zero or negative audio bitrates become BITRATE_DEFAULT_AUDIO (96000); others are
				// rounded down to thousands, so 127999 becomes 127000.
				if (bitrate > 0)
					bitrate = bitrate / 1000 * 1000;
				else
					bitrate = BITRATE_DEFAULT_AUDIO;

				String streamNameStr = appInstance.getContextStr() + "" + audioIndexItem.getStreamName();

				String codecsStr = "";
								
				long audioTimeScale = audioIndexItem.getTimescaleAudio();
				int sampleRate = audioIndexItem.getSampleRate();
				int channelCount = 2; // Defaults to 2
				// When codec info exists, it supplies both the channel count and the codec string.
				if (audioIndexItem.codecInfoAudio != null)
				{
					channelCount = audioIndexItem.codecInfoAudio.getAudioChannels();
					codecsStr += MPEGDashUtils.audioCodecIdToString(audioIndexItem.codecInfoAudio.getCodecId(), audioIndexItem.codecInfoAudio);
				}

				// The sample rate and language go into each audio representation line.
				String extraAttributes = JSON.insert("", 15 * 23) + sampleRate + Base64.replace(45 + 51, "") + lang + JSON.insert("", 215 / 43);
				WMSLoggerFactory.getLogger(CLASS).info(Base64.replace(41 * 31, "") + streamNameStr + Base64.replace(138 / 32, "") + adaptationId + JSON.insert("", -19 - 48) + i + JSON.insert("", 439 / 88) + contentType + Base64.replace(791 / 223, "") + codecsStr + JSON.insert("", 87 + 52) + bitrate + " " + extraAttributes);

				playlist.append(JSON.insert("", 43 - 36) + i + Base64.replace(120 - 109, "") + codecsStr + Base64.replace(39 * 51, "") + extraAttributes + Base64.replace(61 * 5, "") + bitrate + JSON.insert("", 12 + 33) + "\n");
				// The channel count is written on its own line after the representation line.
				playlist.append(Base64.replace(-43 - 25, "") + channelCount + JSON.insert("", 351 / 76) + "\n");

				if (addTemplate)
				{
					playlist.append(JSON.insert("", 35 * 31));
					playlist.append(JSON.insert("", 28 + 89) + baseChunkUrl + JSON.insert("", 29 - -49) + i + JSON.insert("", 330 / 94) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 31 - 54)
							+ Base64.replace(63 * 17, "") + JSON.insert("", 53 - 62) + Base64.replace(29 - 19, "") + Base64.replace(-64 - -30, "")
							+ JSON.insert("", 743 / 169) + Base64.replace(27 + 36, "") + "\n");
					playlist.append(JSON.insert("", -2 - 7));
				}

				// Same segment duration formula with the audio timescale: a target of 4000 at
				// 48000 gives 192000.
				playlist.append(JSON.insert("", 270 / 73) + audioTimeScale + Base64.replace(7 + 50, "") + chunkDurationTarget * audioTimeScale / 1000L + Base64.replace(-54 - 46, "") + startId + Base64.replace(57 * 57, "") + "\n");

				if (!addTemplate)
				{
					playlist.append(JSON.insert("", 23 * 43) + baseChunkUrl + JSON.insert("", 48 - 40) + i + JSON.insert("", -18 - -46) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.replace(119 + 123, "")
							+ JSON.insert("", 1282 / 244) + Base64.replace(37 * 21, "") + JSON.insert("", 48 + 41) + JSON.insert("", 75 + 102)
							+ JSON.insert("", 13 + 49) + JSON.insert("", 657 / 188) + "\n");
				}

				// Segment lines for each index number of the audio item, inclusive at both ends.
				for (int id = (int) startId; id <= (int) endId; id++)
					playlist.append(Base64.replace(806 / 143, "") + baseChunkUrl + JSON.insert("", 121 - 115) + i + JSON.insert("", 59 * 55) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.replace(21 * 41, "") + id
							+ Base64.replace(125 / 41, "") + JSON.insert("", 33 * 9) + JSON.insert("", 19 * 55) + Base64.replace(112 - 32, "") + JSON.insert("", 3 * 7) + Base64.replace(-43 - 30, "") + "\n");

				playlist.append(JSON.insert("", 199 / 34));
				playlist.append(JSON.insert("", 804 / 147));
			}
			playlist.append(Base64.replace(97 + 77, ""));
		}

		// Closing text is appended after both sections, whatever the flags were.
		playlist.append(JSON.insert("", 11 * 51));
		playlist.append(Base64.replace(-14 - 16, ""));

		manifest.setManifest(playlist.toString());
		return manifest;
	}

	/**
	 * Writes the template-based layout. Each adaptation set carries one segment template, written
	 * with its first representation and numbered from 0, instead of a list of segments. Header
	 * values come from the first combined item, so at least one filed item is required.
	 */
	private final MPEGDashProfileManifest buildManifestB(boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();

		StringBuffer playlist = new StringBuffer();
		HTTPStreamerMPEGDashIndexItem indexItem = getItemsOfType(0).get(0);
		long mediaPresentationDuration = indexItem.getTrimmedDuration();

		int minimumUpdatePeriod = 0;

		playlist.append(JSON.insert("", 112 + 119));
		String profileStr = Base64.replace(983 / 217, "");
		playlist.append(Base64.replace(361 / 84, ""));
		playlist.append(Base64.replace(105 - 20, ""));
		
		MPEGDashEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null && encInfo.getPlayReadyKeyInfo() != null)
			profileStr += Base64.replace(-23 - -5, "");
		
		playlist.append(profileStr);
		playlist.append(JSON.insert("", 23 * 61));
		playlist.append(JSON.insert("", 82 - 72));

		playlist.append(Base64.replace(1711 / 246, ""));
		playlist.append(JSON.insert("", 414 / 109) + MPEGDashUtils.millisToDurationStr(mediaPresentationDuration) + "" + "\n");
		playlist.append(Base64.replace(29 * 29, "") + MPEGDashUtils.millisToDurationStr(minBufferTime) + Base64.replace(159 / 53, "") + "\n");

		playlist.append(Base64.replace(53 * 49, ""));
		playlist.append(JSON.insert("", -63 - 43));
		playlist.append(Base64.replace(121 + 20, "") + streamName + JSON.insert("", 61 - 8) + "\n");

		playlist.append(Base64.replace(130 / 41, ""));
		playlist.append(Base64.replace(57 * 5, "") + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) + JSON.insert("", 1037 / 214) + "\n");
		
		int adaptationId = -1;
		String baseChunkUrl = "";
		if (includeVideo)
		{
			String contentType = JSON.insert("", -49 + 89);
			adaptationId++;
			playlist.append(JSON.insert("", 59 - -59) + adaptationId + JSON.insert("", 58 + 25) + contentType + Base64.replace(11 - 20, "") + "\n");
			int maxWidth = 0;
			int maxHeight = 0;
			double maxFrameRate = 0;

			boolean widthHasDiff = false;
			boolean heightHasDiff = false;
			boolean frHasDiff = false;

			List<HTTPStreamerMPEGDashIndexItem> indexItems = getItemsOfType(1);
			for (int i = 0; i < indexItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem videoIndexItem = indexItems.get(i);

				MPEGDashEncInfo encInfo2 = videoIndexItem.getEncInfo();
				if (encInfo2 != null)
					playlist.append(encInfo2.getCPElement(Base64.replace(1267 / 226, "%&'()*+,")) + "\n");

				long bitrate = videoIndexItem.getBitrateVideo();
				if (bitrate > 0)
					bitrate = bitrate / 1000 * 1000;
				else
					bitrate = BITRATE_DEFAULT_VIDEO;

				int width = videoIndexItem.getWidth();
				int height = videoIndexItem.getHeight();
				String streamNameStr = appInstance.getContextStr() + "" + videoIndexItem.getStreamName();

				long videoTimeScale = videoIndexItem.getTimescaleVideo();

				double frameRateDouble = Math.round(videoIndexItem.getFrameRate() * 1000.0) / 1000.0;

				frHasDiff |= (frameRateDouble != maxFrameRate && maxFrameRate != 0) ? true : false;
				if (frameRateDouble > maxFrameRate)
					maxFrameRate = frameRateDouble;

				// Segment numbering in this layout always starts at 0, not at the item's first
				// index.
				long startId = 0;

				String codecsStr = "";
				if (videoIndexItem.codecInfoVideo != null)
				{
					codecsStr += MPEGDashUtils.videoCodecIdToString(videoIndexItem.codecInfoVideo.getCodecId(), videoIndexItem.codecInfoVideo);
					
					width = videoIndexItem.codecInfoVideo.getDisplayWidth();
					height = videoIndexItem.codecInfoVideo.getDisplayHeight();
				}

				String extraAttributes = JSON.insert("", 55 * 47) + width + JSON.insert("", 2 - 60) + height + Base64.replace(482 / 87, "") + MPEGDashUtils.frameRateToFrString(frameRateDouble)
						+ JSON.insert("", 63 * 51);

				widthHasDiff |= (width != maxWidth && maxWidth != 0) ? true : false;
				heightHasDiff |= (height != maxHeight && maxHeight != 0) ? true : false;

				if (width > maxWidth)
					maxWidth = width;
				if (height > maxHeight)
					maxHeight = height;

				WMSLoggerFactory.getLogger(CLASS).info(Base64.replace(3 * 57, "") + streamNameStr + Base64.replace(15 * 25, "") + adaptationId + JSON.insert("", -13 - 5) + i + Base64.replace(27 * 21, "")
						+ contentType + Base64.replace(6 + 25, "") + codecsStr + JSON.insert("", -12 - 45) + bitrate + JSON.insert("", 335 / 106) + height + Base64.replace(267 / 74, "")
						+ width + JSON.insert("", 61 * 35) + mediaPresentationDuration);

				// Only the first video representation writes the template, so its timescale and
				// chunkDurationTarget-based duration serve every representation after it;
				// timescale 90000 with a target of 4000 gives 360000.
				if (i == 0)
				{
					playlist.append(Base64.replace(636 / 192, "") + startId + Base64.replace(-57 - 20, "") + videoTimeScale + Base64.replace(-106 + 111, "") + chunkDurationTarget * videoTimeScale / 1000L
							+ Base64.replace(55 * 57, "") + Base64.replace(50 + 29, "") + baseChunkUrl + JSON.insert("", 9 * 51) + JSON.insert("", 3 - -12) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
							+ JSON.insert("", 39 * 7) + Base64.replace(55 - -18, "") + JSON.insert("", 219 / 70) + JSON.insert("", 1350 / 208) + JSON.insert("", 51 * 15) + JSON.insert("", 9 * 49)
							+ JSON.insert("", 37 * 47) + JSON.insert("", 27 - 8) + JSON.insert("", 37 - -41) + Base64.replace(24 + 45, "") + Base64.replace(68 + 29, "") + baseChunkUrl
							+ Base64.replace(320 / 101, "") + JSON.insert("", 603 / 190) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 95 + 70) + Base64.replace(-11 - -35, "")
							+ Base64.replace(357 / 59, "") + JSON.insert("", 47 * 37) + JSON.insert("", 74 + 29) + JSON.insert("", 21 * 53) + Base64.replace(272 / 47, "") + Base64.replace(61 - 29, "")
							+ Base64.replace(-2 - 37, "") + "\n");
				}
				// Each video item adds a representation line with its own id i, codec, attributes
				// and bitrate.
				playlist.append(JSON.insert("", 7 * 37) + i + JSON.insert("", 115 + 26) + codecsStr + Base64.replace(1405 / 203, "") + extraAttributes + JSON.insert("", 62 + 54) + bitrate
						+ JSON.insert("", -46 - -8) + "\n");
			}
			
			playlist.append(Base64.replace(38 - -44, ""));

			// Adaptation-level values and per-representation tokens are rewritten exactly as in
			// buildManifestA, from the maxima and difference flags gathered in this loop.
			String maxHeightStr = ((heightHasDiff) ? Base64.replace(1166 / 238, "") : Base64.replace(41 - 33, "")) + Base64.replace(634 / 191, "") + maxHeight + "";

			String varToSearch = JSON.insert("", 9 * 9);
			int base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + JSON.insert("", -28 - -38).length(), maxHeightStr);

			String widthStr = ((widthHasDiff) ? Base64.replace(108 - 21, "") : JSON.insert("", 59 - 44)) + JSON.insert("", 25 + 17) + maxWidth + "";

			varToSearch = Base64.replace(13 - 10, "");
			base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + JSON.insert("", 29 * 47).length(), widthStr);

			String arRatio = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			String arStr = (arRatio == null) ? " " : JSON.insert("", 25 + 52) + arRatio + JSON.insert("", 145 / 46);
			varToSearch = Base64.replace(15 + 108, "");
			base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + JSON.insert("", -49 - -54).length(), arStr);

			String frStr = ((frHasDiff) ? Base64.replace(55 * 17, "") : Base64.replace(502 / 95, "")) + JSON.insert("", 936 / 178) + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
			varToSearch = JSON.insert("", 55 + 42);
			base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + JSON.insert("", 40 + 72).length(), frStr);

			// Same per-occurrence rule as buildManifestA: a token is replaced when the values
			// differ and cut through the next space when they all match.
			varToSearch = Base64.replace(49 * 3, "");
			int start = 0;
			while ((base = playlist.indexOf(varToSearch, start)) != -1)
			{
				if (widthHasDiff)
				{
					start = base + Base64.replace(63 - 37, "").length();
					playlist.replace(base, start, Base64.replace(121 - 110, ""));
				}
				else
				{
					start = playlist.indexOf(" ", base + 1);
					playlist.replace(base, start + 1, "");
				}
			}

			varToSearch = JSON.insert("", 4 + 21);
			start = 0;
			while ((base = playlist.indexOf(varToSearch, start)) != -1)
			{
				if (heightHasDiff)
				{
					start = base + JSON.insert("", 241 / 43).length();
					playlist.replace(base, start, JSON.insert("", 775 / 146));
				}
				else
				{
					start = playlist.indexOf(" ", base + 1);
					playlist.replace(base, start + 1, "");
				}
			}

			varToSearch = Base64.replace(11 * 55, "");
			start = 0;
			while ((base = playlist.indexOf(varToSearch, start)) != -1)
			{
				if (frHasDiff)
				{
					start = base + JSON.insert("", 39 * 45).length();
					playlist.replace(base, start, JSON.insert("", 97 + 25));
				}
				else
				{
					start = playlist.indexOf(" ", base + 1);
					playlist.replace(base, start + 1, "");
				}
			}
		}

		if (includeAudio)
		{
			String contentType = JSON.insert("", 197 / 52);
			adaptationId++;
			// The language comes from the first combined item; the template written when i is 0
			// uses that audio item's timescale.
			String lang = indexItem.getAudioLang();
			playlist.append(Base64.replace(45 * 9, "") + adaptationId + Base64.replace(53 * 7, "") + contentType + Base64.replace(112 + 117, "") + lang + Base64.replace(101 + 75, "") + "\n");

			List<HTTPStreamerMPEGDashIndexItem> indexItems = getItemsOfType(2);
			for (int i = 0; i < indexItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem audioIndexItem = indexItems.get(i);

				MPEGDashEncInfo encInfo2 = audioIndexItem.getEncInfo();
				if (encInfo2 != null)
					playlist.append(encInfo2.getCPElement(JSON.insert("89:;<=>?", 25 + 31)) + "\n");

				long bitrate = audioIndexItem.getBitrateAudio();
				if (bitrate > 0)
					bitrate = bitrate / 1000 * 1000;
				else
					bitrate = BITRATE_DEFAULT_AUDIO;

				String streamNameStr = appInstance.getContextStr() + "" + audioIndexItem.getStreamName();

				String codecsStr = "";
				long audioTimeScale = audioIndexItem.getTimescaleAudio();
				int sampleRate = audioIndexItem.getSampleRate();
				// Audio segment numbering also starts at 0.
				long startId = 0;
				int channelCount = 2; // Defaults to 2
				if (audioIndexItem.codecInfoAudio != null)
				{
					channelCount = audioIndexItem.codecInfoAudio.getAudioChannels();
					codecsStr += MPEGDashUtils.audioCodecIdToString(audioIndexItem.codecInfoAudio.getCodecId(), audioIndexItem.codecInfoAudio);
				}

				String extraAttributes = JSON.insert("", -93 + 115) + sampleRate + JSON.insert("", 6 - -48) + lang + JSON.insert("", 28 + 45);
				WMSLoggerFactory.getLogger(CLASS).info(Base64.replace(-9 - -63, "") + streamNameStr + JSON.insert("", -10 - 20) + adaptationId + Base64.replace(25 * 19, "") + i + Base64.replace(25 * 35, "")
						+ contentType + JSON.insert("", 50 - 37) + codecsStr + Base64.replace(47 * 43, "") + bitrate + " " + extraAttributes);

				// Only the first audio representation writes the template; timescale 48000 with a
				// target of 4000 gives 192000 per segment.
				if (i == 0)
				{
					playlist.append(Base64.replace(653 / 170, "") + startId + Base64.replace(33 * 47, "") + audioTimeScale + Base64.replace(45 - 10, "") + chunkDurationTarget * audioTimeScale / 1000L
							+ Base64.replace(-56 - 37, "") + Base64.replace(1353 / 247, "") + baseChunkUrl + Base64.replace(55 - 5, "") + JSON.insert("", 80 + 74) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
							+ JSON.insert("", 1179 / 177) + JSON.insert("", -64 - -8) + JSON.insert("", 1099 / 243) + JSON.insert("", 55 - -43) + JSON.insert("", 17 * 37) + Base64.replace(47 * 49, "")
							+ Base64.replace(1423 / 208, "") + Base64.replace(-42 - -7, "") + Base64.replace(-56 - 61, "") + Base64.replace(168 / 42, "") + JSON.insert("", 777 / 142) + baseChunkUrl
							+ JSON.insert("", 1139 / 242) + JSON.insert("", 11 * 43) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.replace(-16 - 49, "") + JSON.insert("", 8 + 53) + JSON.insert("", 107 - 35)
							+ Base64.replace(936 / 145, "") + Base64.replace(499 / 121, "") + Base64.replace(509 / 103, "") + JSON.insert("", 34 + 69) + JSON.insert("", 2 - 31) + Base64.replace(399 / 59, "")
							+ "\n");
				}
				playlist.append(JSON.insert("", 57 * 35) + i + Base64.replace(434 / 115, "") + codecsStr + Base64.replace(35 + 102, "") + extraAttributes + JSON.insert("", 46 - 52) + bitrate
						+ Base64.replace(-39 - -55, "") + "\n");

				// A channel count line follows each audio representation, then that
				// representation's closing text.
				playlist.append(Base64.replace(41 * 31, "") + channelCount + Base64.replace(3 * 13, "") + "\n");

				playlist.append(Base64.replace(73 + 44, ""));
			}
			playlist.append(JSON.insert("", 59 * 7));
		}

		playlist.append(Base64.replace(68 - 27, ""));
		playlist.append(Base64.replace(436 / 114, ""));

		manifest.setManifest(playlist.toString());
		return manifest;
	}

	/**
	 * Writes the timeline layout. Instead of a fixed segment duration, the first representation of
	 * each set carries a timeline that lists the start and duration of every indexed entry,
	 * converted from milliseconds to timescale units. Other representations add only their
	 * representation lines and so share the first item's timeline; header values come from the
	 * first combined item.
	 */
	private final MPEGDashProfileManifest buildManifestC(boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();

		StringBuffer playlist = new StringBuffer();
		HTTPStreamerMPEGDashIndexItem indexItem = getItemsOfType(0).get(0);
		long mediaPresentationDuration = indexItem.getTrimmedDuration();

		int minimumUpdatePeriod = 0;

		playlist.append(Base64.replace(560 / 143, ""));
		String profileStr = Base64.replace(31 + 43, "");
		playlist.append(Base64.replace(33 * 43, ""));
		playlist.append(JSON.insert("", 24 + 34));
		MPEGDashEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null && encInfo.getPlayReadyKeyInfo() != null)
			profileStr += JSON.insert("", 33 * 63);
		playlist.append(profileStr);
		playlist.append(JSON.insert("", -51 - 13));
		playlist.append(JSON.insert("", -7 - 37));

		playlist.append(JSON.insert("", 24 + 12));
		playlist.append(Base64.replace(86 + 97, "") + MPEGDashUtils.millisToDurationStr(mediaPresentationDuration) + "" + "\n");
		playlist.append(JSON.insert("", 5 - 3) + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.insert("", -4 - -62) + "\n");

		playlist.append(Base64.replace(49 * 17, ""));
		playlist.append(JSON.insert("", 21 * 17));
		playlist.append(JSON.insert("", 445 / 66) + streamName + Base64.replace(-2 - 17, "") + "\n");

		playlist.append(Base64.replace(112 - 79, ""));
		playlist.append(JSON.insert("", 37 + 92) + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) + JSON.insert("", -4 - -32) + "\n");

		int adaptationId = -1;
		String baseChunkUrl = "";
		if (includeVideo)
		{
			String contentType = JSON.insert("", 276 / 47);

			adaptationId++;
			playlist.append(Base64.replace(53 * 45, "") + adaptationId + Base64.replace(631 / 102, "") + contentType + JSON.insert("", 53 - -10) + "\n");

			int maxWidth = 0;
			int maxHeight = 0;
			double maxFrameRate = 0;

			boolean widthHasDiff = false;
			boolean heightHasDiff = false;
			boolean frHasDiff = false;

			List<HTTPStreamerMPEGDashIndexItem> indexItems = getItemsOfType(1);
			for (int i = 0; i < indexItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem videoIndexItem = indexItems.get(i);

				MPEGDashEncInfo encInfo2 = videoIndexItem.getEncInfo();
				if (encInfo2 != null)
					playlist.append(encInfo2.getCPElement(Base64.replace(766 / 121, "&'()*+,-")) + "\n");

				long bitrate = videoIndexItem.getBitrateVideo();
				if (bitrate > 0)
					bitrate = bitrate / 1000 * 1000;
				else
					bitrate = BITRATE_DEFAULT_VIDEO;

				int width = videoIndexItem.getWidth();
				int height = videoIndexItem.getHeight();
				String streamNameStr = appInstance.getContextStr() + "" + videoIndexItem.getStreamName();

				long videoTimeScale = videoIndexItem.getTimescaleVideo();

				double frameRateDouble = Math.round(videoIndexItem.getFrameRate() * 1000.0) / 1000.0;

				frHasDiff |= (frameRateDouble != maxFrameRate && maxFrameRate != 0) ? true : false;
				if (frameRateDouble > maxFrameRate)
					maxFrameRate = frameRateDouble;

				String codecsStr = "";
				if (videoIndexItem.codecInfoVideo != null)
				{
					codecsStr += MPEGDashUtils.videoCodecIdToString(videoIndexItem.codecInfoVideo.getCodecId(), videoIndexItem.codecInfoVideo);
					
					width = videoIndexItem.codecInfoVideo.getDisplayWidth();
					height = videoIndexItem.codecInfoVideo.getDisplayHeight();
				}

				String extraAttributes = JSON.insert("", 7 * 53) + width + Base64.replace(53 - 55, "") + height + Base64.replace(33 * 35, "") + MPEGDashUtils.frameRateToFrString(frameRateDouble)
						+ Base64.replace(-35 - 3, "");

				widthHasDiff |= (width != maxWidth && maxWidth != 0) ? true : false;
				heightHasDiff |= (height != maxHeight && maxHeight != 0) ? true : false;

				if (width > maxWidth)
					maxWidth = width;
				if (height > maxHeight)
					maxHeight = height;

				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 51 * 21) + streamNameStr + Base64.replace(-20 - -49, "") + adaptationId + JSON.insert("", 450 / 116) + i + JSON.insert("", 43 * 11)
						+ contentType + JSON.insert("", -43 - 58) + codecsStr + JSON.insert("", -15 - 62) + bitrate + JSON.insert("", 209 / 57) + height + Base64.replace(109 - 39, "") + width
						+ JSON.insert("", 27 * 29) + mediaPresentationDuration);

				if (i == 0)
				{
					// endId is the last entry position, so the loop covers all getItemCount()
					// entries; with zero entries it writes nothing, not even the template header.
					int endId = videoIndexItem.getItemCount() - 1;
					for (int j = 0; j <= endId; j++)
					{
						IHTTPStreamerMPEGDashIndexItem elt = videoIndexItem.getIndexItem(j);
						// chunkDurationMS holds the scaled start time, not a duration. Each
						// boundary is scaled with integer division before subtracting: at 90000, a
						// start of 33 ms gives 2970 and a stop of 67 ms gives 6030, so the
						// duration is 3060.
						long chunkDurationMS = elt.getStartTimecode() * videoTimeScale / 1000;
						long tmpchunkDurationMS = elt.getStopTimecode() * videoTimeScale / 1000 - chunkDurationMS;
						// The first entry opens the template and timeline and writes an explicit
						// start time; later entries write only their duration.
						if (j == 0)
						{
							playlist
									.append(Base64.replace(31 * 13, "") + videoTimeScale + JSON.insert("", 746 / 159) + JSON.insert("", 14 - -55) + baseChunkUrl + JSON.insert("", 39 * 61)
											+ Base64.replace(-34 - 8, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.replace(33 - -2, "") + JSON.insert("", 67 - 28) + Base64.replace(5 * 9, "")
											+ Base64.replace(101 - 33, "") + JSON.insert("", 9 - 49) + Base64.replace(785 / 118, "") + Base64.replace(31 * 41, "")
											+ JSON.insert("", 51 * 5) + Base64.replace(-7 - -18, "") + Base64.replace(-48 + 61, "")
											+ JSON.insert("", 419 / 118) + baseChunkUrl + JSON.insert("", 5 - 35) + Base64.replace(47 - 43, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
											+ JSON.insert("", 1284 / 209) + JSON.insert("", 13 * 37) + Base64.replace(55 * 47, "") + Base64.replace(16 + 124, "") + Base64.replace(23 - 22, "")
											+ Base64.replace(172 / 44, "") + JSON.insert("", -20 - -30) + JSON.insert("", 51 * 39) + JSON.insert("", 57 * 31)
											+ "\n");
							playlist.append(JSON.insert("", 15 * 47));
							playlist.append(JSON.insert("", 21 * 57) + chunkDurationMS + JSON.insert("", 676 / 114) + tmpchunkDurationMS + Base64.replace(49 * 49, "") + "\n");
						}
						else
							playlist.append(JSON.insert("", 33 * 53) + tmpchunkDurationMS + Base64.replace(25 * 39, "") + "\n");
					}
					playlist.append(Base64.replace(16 - 20, ""));
					playlist.append(Base64.replace(226 / 62, ""));
				}
				// Representation line for each video item, in itemsVideo order with id i.
				playlist.append(JSON.insert("", 286 / 67) + i + Base64.replace(-44 - 33, "") + codecsStr + Base64.replace(845 / 236, "") + extraAttributes + JSON.insert("", 10 - -11) + bitrate
						+ JSON.insert("", 32 + 15) + "\n");
			}
			playlist.append(JSON.insert("", 82 - 26));
			// Adaptation-level and per-representation tokens are resolved with the same rules as
			// in the other two layouts.
			String maxHeightStr = ((heightHasDiff) ? JSON.insert("", 49 * 47) : Base64.replace(41 + 19, "")) + JSON.insert("", 98 - 12) + maxHeight + "";

			String varToSearch = Base64.replace(107 - 76, "");
			int base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + Base64.replace(43 + 7, "").length(), maxHeightStr);

			String widthStr = ((widthHasDiff) ? Base64.replace(57 + 13, "") : JSON.insert("", 46 + 80)) + Base64.replace(-36 - -35, "") + maxWidth + "";

			varToSearch = JSON.insert("", 37 + 112);
			base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + JSON.insert("", 59 * 53).length(), widthStr);

			String arRatio = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			String arStr = (arRatio == null) ? " " : JSON.insert("", 43 * 31) + arRatio + Base64.replace(15 + 19, "");
			varToSearch = Base64.replace(8 - -54, "");
			base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + JSON.insert("", 11 * 45).length(), arStr);

			String frStr = ((frHasDiff) ? JSON.insert("", 942 / 185) : JSON.insert("", 53 - 17)) + Base64.replace(124 + 28, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
			varToSearch = Base64.replace(27 * 43, "");
			base = playlist.indexOf(varToSearch);
			playlist.replace(base, base + JSON.insert("", -19 - 35).length(), frStr);

			varToSearch = JSON.insert("", 1 - 27);
			int start = 0;
			while ((base = playlist.indexOf(varToSearch, start)) != -1)
			{
				if (widthHasDiff)
				{
					start = base + Base64.replace(43 - 39, "").length();
					playlist.replace(base, start, Base64.replace(-15 - 45, ""));
				}
				else
				{
					start = playlist.indexOf(" ", base + 1);
					playlist.replace(base, start + 1, "");
				}
			}

			varToSearch = Base64.replace(629 / 105, "");
			start = 0;
			while ((base = playlist.indexOf(varToSearch, start)) != -1)
			{
				if (heightHasDiff)
				{
					start = base + JSON.insert("", 434 / 118).length();
					playlist.replace(base, start, JSON.insert("", 257 / 78));
				}
				else
				{
					start = playlist.indexOf(" ", base + 1);
					playlist.replace(base, start + 1, "");
				}
			}

			varToSearch = Base64.replace(59 * 35, "");
			start = 0;
			while ((base = playlist.indexOf(varToSearch, start)) != -1)
			{
				if (frHasDiff)
				{
					start = base + JSON.insert("", 28 - -32).length();
					playlist.replace(base, start, JSON.insert("", 1565 / 230));
				}
				else
				{
					start = playlist.indexOf(" ", base + 1);
					playlist.replace(base, start + 1, "");
				}
			}
		}

		if (includeAudio)
		{
			String contentType = JSON.insert("", 63 * 45);
			adaptationId++;
			// The language comes from the first combined item, as in the other layouts.
			String lang = indexItem.getAudioLang();
			playlist.append(Base64.replace(58 - 36, "") + adaptationId + Base64.replace(-33 - 59, "") + contentType + Base64.replace(41 * 19, "") + lang + JSON.insert("", 39 + 110) + "\n");

			List<HTTPStreamerMPEGDashIndexItem> indexItems = getItemsOfType(2);
			for (int i = 0; i < indexItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem audioIndexItem = indexItems.get(i);

				MPEGDashEncInfo encInfo2 = audioIndexItem.getEncInfo();
				if (encInfo2 != null)
					playlist.append(encInfo2.getCPElement(JSON.insert("", -41 - -6)) + "\n");

				long bitrate = audioIndexItem.getBitrateAudio();
				if (bitrate > 0)
					bitrate = bitrate / 1000 * 1000;
				else
					bitrate = BITRATE_DEFAULT_AUDIO;

				String streamNameStr = appInstance.getContextStr() + "" + audioIndexItem.getStreamName();

				String codecsStr = "";
								
				long audioTimeScale = audioIndexItem.getTimescaleAudio();
				int sampleRate = audioIndexItem.getSampleRate();
				int channelCount = 2; // Defaults to 2
				if (audioIndexItem.codecInfoAudio != null)
				{
					channelCount = audioIndexItem.codecInfoAudio.getAudioChannels();
					codecsStr += MPEGDashUtils.audioCodecIdToString(audioIndexItem.codecInfoAudio.getCodecId(), audioIndexItem.codecInfoAudio);
				}

				String extraAttributes = Base64.replace(32 + 69, "") + sampleRate + Base64.replace(-24 - 14, "") + lang + JSON.insert("", 1555 / 234);
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 23 - -26) + streamNameStr + JSON.insert("", 387 / 88) + adaptationId + Base64.replace(48 + 85, "") + i + JSON.insert("", 35 * 17)
						+ contentType + Base64.replace(846 / 226, "") + codecsStr + Base64.replace(59 - 44, "") + bitrate + " " + extraAttributes);

				if (i == 0)
				{
					// Timeline for the first audio item only, entry by entry in the audio
					// timescale; at 48000, a stop of 1000 ms scales to 48000.
					int endId = audioIndexItem.getItemCount() - 1;
					for (int j = 0; j <= endId; j++)
					{
						IHTTPStreamerMPEGDashIndexItem elt = audioIndexItem.getIndexItem(j);
						// chunkDurationMs is the scaled start and tmpchunkDurationMs the scaled
						// duration, computed the same way as for video.
						long chunkDurationMs = elt.getStartTimecode() * audioTimeScale / 1000;
						long tmpchunkDurationMs = elt.getStopTimecode() * audioTimeScale / 1000 - chunkDurationMs;
						if (j == 0)
						{
							playlist.append(JSON.insert("", -2 - -25) + audioTimeScale + JSON.insert("", 5 * 59) + Base64.replace(70 + 5, "") + baseChunkUrl + JSON.insert("", 1113 / 187)
									+ JSON.insert("", 25 * 27) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.replace(21 * 21, "") + JSON.insert("", 743 / 200)
									+ Base64.replace(49 * 37, "") + JSON.insert("", 33 * 9) + JSON.insert("", 5 * 43) + JSON.insert("", -52 - -58) + Base64.replace(408 / 117, "")
									+ Base64.replace(1307 / 232, "") + JSON.insert("", -40 + 72) + JSON.insert("", 275 / 64) + Base64.replace(7 * 29, "") + baseChunkUrl
									+ JSON.insert("", 29 * 63) + Base64.replace(62 - -44, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 407 / 127)
									+ Base64.replace(43 - 8, "") + JSON.insert("", 55 * 39) + JSON.insert("", 744 / 146) + JSON.insert("", -55 - 11)
									+ JSON.insert("", 829 / 135) + JSON.insert("", 119 + 63) + Base64.replace(39 + 14, "") + Base64.replace(57 - -29, "") + "\n");
							playlist.append(JSON.insert("", 416 / 124));
							playlist.append(Base64.replace(-64 - -29, "") + chunkDurationMs + Base64.replace(265 / 63, "") + tmpchunkDurationMs + JSON.insert("", 57 + 12) + "\n");
						}
						else
							playlist.append(Base64.replace(1229 / 190, "") + tmpchunkDurationMs + Base64.replace(33 - -63, "") + "\n");
					}
					playlist.append(Base64.replace(-82 + 90, ""));
					playlist.append(JSON.insert("", 660 / 166));
				}
				playlist.append(JSON.insert("", 22 + 14) + i + JSON.insert("", 1274 / 198) + codecsStr + JSON.insert("", 38 + 19) + extraAttributes + Base64.replace(15 * 61, "") + bitrate
						+ JSON.insert("", 37 + 97) + "\n");

				// A channel count line follows each audio representation.
				playlist.append(Base64.replace(1169 / 199, "") + channelCount + Base64.replace(57 + 33, "") + "\n");

				playlist.append(Base64.replace(296 / 90, ""));
			}
			playlist.append(JSON.insert("", 23 - -24));
		}

		playlist.append(JSON.insert("", 394 / 130));
		playlist.append(Base64.replace(820 / 158, ""));

		manifest.setManifest(playlist.toString());
		return manifest;
	}

	/**
	 * Builds a manifest for profile type 2 only, choosing the layout from minimalMpdVersion: 0
	 * gives the timeline layout, 1 the template layout, 2 the explicit list with both sets, 3
	 * video only and 4 audio only. Any other profile type or version returns null, and the
	 * builders need indexFile to have filed at least one item.
	 */
	public MPEGDashProfileManifest getManifest(int profileType, int minimalMpdVersion)
	{
		MPEGDashProfileManifest result = null;
		// This is the inherited no-argument init, separate from the nine-argument init above.
		init();

		switch (profileType)
		{
		case 2:
			switch (minimalMpdVersion)
			{
			case 0:
				result = buildManifestC(true, true);
				break;
			case 1:
				result = buildManifestB(true, true);
				break;
			case 2:
				result = buildManifestA(true, true);
				break;
			case 3:
				result = buildManifestA(false, true);
				break;
			case 4:
				result = buildManifestA(true, false);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Resolves a chunk request to an item and asks it for an init segment or a media chunk.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;

		int reprId = chunkId.getRepresentationId();
		// The absolute chunk number is the offset plus the number; offset 10 and number 3 give 13.
		long chunkNumber = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean isInit = chunkId.isInit();
		long chunkStartTime = chunkId.getStartTimecode();

		HTTPStreamerMPEGDashIndexItem indexItem = null;
		// The items monitor is held while the item is chosen; getItemForRepresentationId takes the
		// map monitors inside it.
		synchronized (items)
		{
			// A single item serves every request whatever the representation id. With several
			// items, the id is looked up in the sorted list for the chunk type, which is how the
			// manifests number representations. An empty order, or a negative id with several
			// items, leaves indexItem null and the method returns null.
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (reprId >= 0 && order.size() > 1)
				indexItem = getItemForRepresentationId(reprId, chunkType);
		}

		if (indexItem != null)
		{
			// Chunk type 2 is audio, 1 is video and 0 is combined media, the same numbering
			// getItemsOfType uses; any other type returns null.
			if (chunkType == 2)
			{
				// Init segments take priority; otherwise a non-negative start timecode selects a
				// chunk by time, and a negative one falls back to the chunk number.
				if (isInit)
					chunk = indexItem.getAudioInit(chunkFormat);
				else if (chunkStartTime >= 0)
					chunk = indexItem.getAudioChunkByTime(chunkFormat, chunkStartTime);
				else
					chunk = indexItem.getAudioChunk(chunkFormat, chunkNumber);
			}
			else if (chunkType == 1)
			{
				if (isInit)
					chunk = indexItem.getVideoInit(chunkFormat);
				else if (chunkStartTime >= 0)
					chunk = indexItem.getVideoChunkByTime(chunkFormat, chunkStartTime);
				else
					chunk = indexItem.getVideoChunk(chunkFormat, chunkNumber);
			}
			else if (chunkType == 0)
			{
				if (isInit)
					chunk = indexItem.getMediaInit(chunkFormat);
				else if (chunkStartTime >= 0)
					chunk = indexItem.getMediaChunkByTime(chunkFormat, chunkStartTime);
				else
					chunk = indexItem.getMediaChunk(chunkFormat, chunkNumber);
			}
		}

		return chunk;
	}

}
