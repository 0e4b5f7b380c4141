/*
 * Indexes one or more live packetized renditions and turns them into a text manifest and into
 * chunk lookups. init finds each rendition's live packetizer and records an item for it in the
 * order list, either for a single stream or for every file-stream rendition of a parsed media
 * list. indexFile then indexes each recorded item and files it into three bitrate-sorted maps:
 * combined media, video and audio. buildLiveManifest walks those maps to write adaptation sets of
 * representations, and each item's position in a map is its representation id. getChunk uses the
 * same positions to route chunk requests back to an item. The order list and the maps are mostly
 * guarded by the monitor of the combined-media map, and indexFile must have run before the
 * manifest or multi-item chunk lookups can see an item.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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

/**
 * Holds the per-rendition items plus the manifest timing settings; set up through init and filled
 * through indexFile before getManifest or getChunk are called.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";

	public static final String		DATEFORMAT = "";

	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;


	/**
	 * Formats the manifest's availability start time in the GMT zone with the US locale, so the
	 * text does not depend on server defaults; a FastDateFormat instance can be shared across
	 * threads.
	 */
	protected  FastDateFormat				fastDateFormat = FastDateFormat.getInstance(JSON.insert("", 450 / 118), SystemUtils.gmtTimeZone,Locale.US);
	/**
	 * Minimum buffer time in milliseconds, written into the manifest header as a duration string.
	 */
	private int minBufferTime = 6000;
	/**
	 * Derived from the inherited chunkDurationTarget when this object is constructed, so later
	 * changes to the target do not move it; a 6000 ms target gives 5400, and integer division
	 * truncates, so 6001 gives 54009 / 10 = 5400 as well.
	 */
	private int chunkDurationMinimum = (chunkDurationTarget * 9) / 10;
	/**
	 * Upper bound of 150% of the target, with truncation and also fixed at construction: 6000 ms
	 * gives 9000, and 2001 gives 6003 / 2 = 3001.
	 */
	private int chunkDurationMaximum = (chunkDurationTarget * 3) / 2;

	/**
	 * Orders rendition keys in the three maps by numeric bitrate, ascending, so an item's position
	 * in a map follows its bitrate and becomes the representation id used by the manifest and by
	 * getChunk.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>() {

		public int compare(Map<String, String> mIn1, Map<String, String> mIn2)
		{
			// Equal maps compare as 0, and only then can a TreeMap put replace an existing entry
			// instead of adding a new one.
			int result = mIn1.equals(mIn2) ? 0 : 1;

			if (result != 0)
			{
				// Each side's bitrate is read as a string from one entry, falling back to a second
				// entry when the first is missing, then parsed with Long.valueOf; if both are
				// missing or not numeric, NumberFormatException is thrown out of the put that
				// triggered the comparison.
				String bitrate1 = mIn1.get(JSON.insert("", 33 * 37));
				Long b1 = bitrate1 == null ? Long.valueOf(mIn1.get(Base64.replace(17 - -55, ""))) : Long.valueOf(bitrate1);
				String bitrate2 = mIn2.get(Base64.replace(20 - 26, ""));
				Long b2 = bitrate2 == null ? Long.valueOf(mIn2.get(JSON.insert("", 105 - 11))) : Long.valueOf(bitrate2);
				// Example: keys with bitrates 500000 and 1500000 give a negative result, so the
				// 500000 key sorts first and gets representation id 0.
				result = b1.compareTo(b2);
				// A bitrate tie between maps that are not equal is reported as greater rather than
				// equal, so two renditions with the same rounded bitrate but other differing
				// attributes both stay in the map.
				if (result == 0)
					result = 1;
			}

			return result;
		}	
	};
	
	/**
	 * Maps combined keys (total, video and audio bitrates, codecs, channels, language) to items
	 * and serves chunk type 0; its monitor is also the lock for order and for indexFile's writes
	 * to all three maps.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Maps audio keys (bitrate, channels, language, codec) to items and serves chunk type 2; one
	 * item can appear in all three maps.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Maps video keys (bitrate and codec) to items and serves chunk type 1.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Holds items in the order init registered them, before any indexing; getChunk uses its size
	 * to decide whether representation ids matter, and readers take copies through
	 * getOrderSnapshot.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	
	/**
	 * Sets up the base index and a disconnected media stream that carries the requested name,
	 * extension and session, then registers either a single live packetizer or every one named by
	 * a media list; nothing is indexed until indexFile runs.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpStreamerSession, String streamNameAlt,String streamExtension, String streamName,
			long startTime, long endTime, TimedTextRequest timedTextRequest, String chunkURIPart)
	{
		super.init(applicationContext, httpStreamerSession,streamNameAlt, streamExtension, streamName, startTime, endTime,timedTextRequest, chunkURIPart);

		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExtension, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// content type 2 is a media list (playlist)
		if (appInstance.getMediaReaderContentType(streamExtension) == 2)
		{
			// On this path a playlist that cannot be read leaves order empty and reloadMediaList
			// set.
			indexPlaylist();	
		}
		else
		{
			String fullStreamName = streamExtension+""+streamName;
			String streamPrefix = Base64.replace(126 + 106, "");
			// Strips a fixed prefix from the combined extension and name when present, so the
			// packetizer lookup and the stored item both use the bare stream name.
			String streamNameTemp = fullStreamName.startsWith(streamPrefix) ? fullStreamName.substring(streamPrefix.length()) : fullStreamName;

			LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(streamNameTemp, httpStreamerSession.getLiveStreamingPacketizer(), false);			
			// A null result leaves order empty, so indexFile has nothing to index and getChunk
			// finds no item for this session.
			if (liveStreamPacketizer == null)
			{
				String fullyQualifiedStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExtension+""+streamName;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 9 * 19)+fullyQualifiedStreamName+JSON.insert("", -44 - 35) + streamNameTemp + Base64.replace(-35 - -52, ""));			
			}
			else
			{
				// Unlike playlist items, no bitrates or language are set here, so the item's own
				// values decide its map keys; in the manifest a bitrate of 0 or less falls back to
				// the class defaults.
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(streamNameTemp);
				item.setLivePacketizer(liveStreamPacketizer);
	
				// Appended under the items monitor, the same lock getOrderSnapshot and getChunk
				// take before reading order.
				synchronized(items)
				{
					order.add(item);
				}	
			}
		}
	}

	/**
	 * Parses the media list for this stream and registers one item per file-stream rendition that
	 * has a running packetizer; renditions without one are logged and skipped, so order can end up
	 * shorter than the rendition list.
	 */
	public void indexPlaylist()
	{
		String fullyQualifiedStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		String packetizerName = httpStreamerSession.getLiveStreamingPacketizer();
		MediaStreamMap streams = appInstance.getStreams();

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// reloadMediaList is set on each of the three early returns and cleared below only
				// once a first segment with at least one rendition is found.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 433 / 88)+fullyQualifiedStreamName+Base64.replace(126 - 1, ""));			
				return;
			}			
			
			// Only the first segment's renditions are indexed; later segments of the list are not
			// read here.
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(5 * 29, "")+fullyQualifiedStreamName+Base64.replace(667 / 121, ""));			
				return;
			}		

			List<MediaListRendition> renditionList = firstSegment.getRenditions();
			if (renditionList.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(35 * 5, "")+fullyQualifiedStreamName+Base64.replace(35 + 122, ""));			
				return;
			}
			
			reloadMediaList = false;

			// Renditions that flag themselves audio-only are skipped even when they are file
			// streams.
			for(MediaListRendition r : renditionList)
			{
				// rendition type 9 is a file stream
				if (r.getType() == 9 && !r.isWowzaAudioOnly())
				{
					String fullRenditionStreamName = r.getName();
					String streamPrefix = JSON.insert("", 337 / 81);
					String streamNameTemp = fullRenditionStreamName.startsWith(streamPrefix) ? fullRenditionStreamName.substring(streamPrefix.length()) : fullRenditionStreamName;
					long audioBitrate = r.getBitrateAudio();
					long videoBitrate = r.getBitrateVideo();
					long totalBitrate = r.getBitrateTotal();
					// A positive total bitrate wins; otherwise audio and video are summed, e.g.
					// total 0, audio 128000 and video 2000000 give 2128000.
					long bitrate = totalBitrate > 0 ? totalBitrate : audioBitrate + videoBitrate;
					String audioLang = r.getLanguage();
	
					// Every rendition is looked up with the one packetizer name read from the
					// session at the top of the method.
					LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(streamNameTemp, packetizerName, false);			
					if (liveStreamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", -54 - 4)+fullyQualifiedStreamName+Base64.replace(2 - 37, "")+streamNameTemp+Base64.replace(89 - 37, ""));			
						continue;
					}
					
					HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
					item.setStreamName(streamNameTemp);
					item.setBitrate(bitrate);
					item.setBitrateAudio(audioBitrate);
					item.setBitrateVideo(videoBitrate);
					item.setAudioLang(audioLang);
					item.setLivePacketizer(liveStreamPacketizer);
	
					synchronized(items)
					{
						order.add(item);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including a parse error, is logged with the exception text only; items
			// registered before the failure stay in order, and reloadMediaList keeps whatever
			// value it had when the exception was thrown.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 561 / 115)+fullyQualifiedStreamName+JSON.insert("", 47 * 59)+e.toString());						
		}
	}

	/**
	 * Indexes every item registered by init and files each one with at least one indexed chunk
	 * into the three maps. Returns false if any item indexed nothing; an item whose indexing
	 * throws is only logged and does not change the result. withExtension is used only in log
	 * text.
	 */
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String withExtension)
	{
		String packetizerName = httpStreamerSession.getLiveStreamingPacketizer();
		MediaStreamMap streams = appInstance.getStreams();
		String fullyQualifiedStreamName = appInstance.getContextStr()+""+withExtension;
		boolean isSuccessful = true;
		// Iterates a copy, so indexStream runs without holding the items monitor and init can keep
		// appending.
		List<HTTPStreamerMPEGDashLiveIndexItem> currentOrder = getOrderSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : currentOrder)
		{
			try
			{
				item.indexStream(httpStreamerSession, item.getStreamName());
	
				// Items with no index entries are left out of every map, so they get no
				// representation id, though they still count in getNumStreams and the bitrate
				// lists.
				if (item.getItemCount() > 0)
				{
					synchronized(items)
					{
						// Bitrates are rounded down to whole thousands for the keys only, e.g.
						// 2128456 becomes 2128000; the item keeps its exact value, which is what
						// the bitrate-to-name lookups compare against.
						long videoBitrate = (item.getBitrateVideo() / 1000) * 1000;
						long audioBitrate = (item.getBitrateAudio() / 1000) * 1000;
						long totalBitrate = (item.getBitrate() / 1000) * 1000;
						String audioLang = item.getAudioLang();
						MediaCodecInfoVideo codecInfoVideo = item.getCodecInfoVideo();
						MediaCodecInfoAudio codecInfoAudio = item.getCodecInfoAudio();						
						// Two channels are assumed when the item has no audio codec info.
						int audioChannels = 2;
						if (codecInfoAudio != null)
							audioChannels = codecInfoAudio.getAudioChannels();
	
						// New key maps are built on every call, so indexing again with unchanged
						// attributes produces keys equal to the earlier ones.
						Map<String, String> videoKey = new HashMap<String, String>();
						videoKey.put(JSON.insert("", 78 + 96),videoBitrate+"");
						if (codecInfoVideo != null)
						{
							String codec = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
							videoKey.put(JSON.insert("", 22 - 31),codec);
						}
						itemsVideo.put(videoKey, item);
	
						Map<String, String> audioKey = new HashMap<String, String>();
						audioKey.put(JSON.insert("", 5 + 105),audioBitrate+"");
						audioKey.put(JSON.insert("", 13 + 89),audioChannels+"");
						audioKey.put(Base64.replace(40 + 121, ""),audioLang);
						if (codecInfoAudio != null)
						{
							String codec = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
							audioKey.put(Base64.replace(25 * 37, ""),codec);
						}
						itemsAudio.put(audioKey, item);
	
						// The combined key repeats the video and audio attributes plus the total
						// bitrate, so two items are equal here only when every one of those values
						// matches.
						Map<String, String> totalKey = new HashMap<String, String>();
						totalKey.put(Base64.replace(11 * 25, ""),totalBitrate+"");
						totalKey.put(JSON.insert("", 197 / 52),videoBitrate+"");
						totalKey.put(Base64.replace(48 - 51, ""),audioBitrate+"");
						if (codecInfoVideo != null)
						{
							String codec = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
							totalKey.put(Base64.replace(113 + 29, ""),codec);
						}
						totalKey.put(JSON.insert("", 28 - -56),audioChannels+"");
						totalKey.put(JSON.insert("", 59 * 29),audioLang);
						if (codecInfoAudio != null)
						{
							String codec = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
							totalKey.put(JSON.insert("", 17 * 31),codec);
						}
						items.put(totalKey, item);
					}
				}
				else
				{
					// One item with nothing indexed makes the whole call report failure, but the
					// remaining items are still processed and filed.
					isSuccessful = false;
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 51 * 7) + fullyQualifiedStreamName + Base64.replace(27 * 61, ""));			
				}
			}
			catch(Exception e)
			{
				// The failing item is not filed and the loop moves on to the next one.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 7 * 5)+fullyQualifiedStreamName+JSON.insert("", 60 - -58)+e.toString());			
			}		
		}
		
		return isSuccessful;
	}

	/**
	 * Counts registered items, including ones indexFile has not filed or that indexed nothing.
	 */
	public int getNumStreams()
	{
		int currentSize = 0;
		List<HTTPStreamerMPEGDashLiveIndexItem> currentOrder = getOrderSnapshot();
		return currentOrder.size();
	}	

	/**
	 * Returns names as stored on the items, before adjustStreamName, in registration order;
	 * duplicates are kept.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> currentOrder = getOrderSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : currentOrder)
			names.add(item.getStreamName());
		
		return names;
	}	
	
	/**
	 * Copies order under the items monitor so callers can iterate without holding the lock while
	 * init or indexFile run on other threads.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getOrderSnapshot() 
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> orderCopy = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized(items)
		{
			orderCopy.addAll(order);			
		}
		return orderCopy;
	}		
	
	/**
	 * Same walk as getStreamNamesRaw, but each name is passed through adjustStreamName and those
	 * it maps to null are dropped.
	 */
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> currentOrder = getOrderSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : currentOrder)
		{
			String adjustedStreamName = adjustStreamName(item.getStreamName());
			if (adjustedStreamName != null)
				names.add(adjustedStreamName);
		}
		
		return names;
	}

	/**
	 * Collects distinct exact item bitrates in registration order, parsed back from their decimal
	 * text; items at 800000, 800000 and 1200000 give [800000, 1200000].
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrateList = new ArrayList<Long>();

		List<HTTPStreamerMPEGDashLiveIndexItem> currentOrder = getOrderSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : currentOrder)
		{
			Long b = new Long(item.getBitrate()+"");
			if (!bitrateList.contains(b))
				bitrateList.add(b);
		}

		return bitrateList;
	}

	/**
	 * Same distinct, order-preserving walk as getBitratesLongs but keeps the decimal strings;
	 * unlike the map keys, the values are not rounded to thousands.
	 */
	public List<String> getBitratesStrings()
	{
		List<String> bitrateList = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> currentOrder = getOrderSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : currentOrder)
		{
			String b = item.getBitrate() + "";
			if (!bitrateList.contains(b))
				bitrateList.add(b);
		}

		return bitrateList;
	}

	/**
	 * Distinct exact audio bitrates in registration order, as strings.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> bitrateList = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> currentOrder = getOrderSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : currentOrder)
		{
			String b = item.getBitrateAudio() + "";
			if (!bitrateList.contains(b))
				bitrateList.add(b);
		}

		return bitrateList;
	}

	/**
	 * Distinct exact video bitrates in registration order, as strings.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> bitrateList = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> currentOrder = getOrderSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : currentOrder)
		{
			String b = item.getBitrateVideo() + "";
			if (!bitrateList.contains(b))
				bitrateList.add(b);
		}

		return bitrateList;
	}

	/**
	 * Representation ids are positions in the bitrate-sorted map for the chunk type, so id 0 is
	 * the lowest-bitrate filed item; a negative or too-large id, or an unknown chunk type, yields
	 * null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		
		List<HTTPStreamerMPEGDashLiveIndexItem> values = getItemsByType(chunkType);
		if (representationId >= 0 && representationId < values.size())
			item = values.get(representationId);
		
		return item;
	}

	/**
	 * Scans the combined map in ascending bitrate order and keeps the first item whose exact
	 * bitrate text equals the argument, so "2128456" matches an item at 2128456 but the rounded
	 * key value "2128000" does not. Returns the adjusted name, or null when nothing matches or
	 * adjustStreamName gives null.
	 */
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem value : items.values())
			{
				if (item == null && (value.getBitrate() + "").equals(bitrate))
					item = value;
			}
		}					
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}

	/**
	 * Same first-match search over the audio map, using each item's exact audio bitrate.
	 */
	public String bitrateAudioStrToStreamName(String bitrate)
	{
		String streamName = null;

		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem value : itemsAudio.values())
			{
				if (item == null && (value.getBitrateAudio() + "").equals(bitrate))
					item = value;
			}
		}					

		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	/**
	 * Same first-match search over the video map, using each item's exact video bitrate.
	 */
	public String bitrateVideoStrToStreamName(String bitrate)
	{
		String streamName = null;

		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem value : itemsVideo.values())
			{
				if (item == null && (value.getBitrateVideo() + "").equals(bitrate))
					item = value;
			}
		}					

		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	// chunk type 0: media, 1: video, 2: audio
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int chunkType)
	{
		// Returns a copy taken under the monitor of the chosen map, so positions stay stable for
		// the caller even if indexFile adds entries later; any other chunk type gives an empty
		// list.
		List<HTTPStreamerMPEGDashLiveIndexItem> values = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		if (chunkType == 0)
		{
			synchronized(items)
			{
				values.addAll(items.values());					
			}					
		}
		else if (chunkType == 1)
		{
			synchronized(itemsVideo)
			{
				values.addAll(itemsVideo.values());					
			}					
		}
		else if (chunkType == 2)
		{
			synchronized(itemsAudio)
			{
				values.addAll(itemsAudio.values());					
			}						
		}
		
		return values;
	}
	
	/**
	 * Both the close and open hooks do nothing for this index.
	 */
	public void close()
	{
		
	}

	public void open()
	{
		
	}

	/**
	 * This numeric overload always returns null; chunk requests are answered by the
	 * MPEGDashChunkId overload below.
	 */
	public MPEGDashDashChunk getChunk(int chunkType,long chunkId)
	{
		return null;
	}
	
	/**
	 * Uses fastDateFormat's pattern with the GMT zone and US locale.
	 */
	public String getDateString(Date d)
	{
		return fastDateFormat.format(d);
	}
	
	/**
	 * Logs a warning with the application context and returns null, so getManifest yields no
	 * manifest for format 3; the profile and include flags are ignored.
	 */
	private final MPEGDashProfileManifest buildUnsupportedManifest(int profileId, boolean includeAudio, boolean includeVideo)
	{
		WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 29 + 109) + appInstance.getContextStr() + JSON.insert("", 117 - 14));
		return null;
	}
	
	/**
	 * Writes the whole manifest into one StringBuffer: header timing values, a section naming the
	 * stream, then a video and an audio adaptation set, each with one representation per filed
	 * item in bitrate order. Video size and frame-rate attributes are first written as markers and
	 * patched once every video item has been seen.
	 */
	private final MPEGDashProfileManifest buildLiveManifest(int profileId, boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest profileManifest = new MPEGDashProfileManifest();
		StringBuffer manifest = new StringBuffer();

		// Requires at least one filed item, since get(0) on an empty combined map throws
		// IndexOutOfBoundsException; this lowest-bitrate item supplies the duration, start time,
		// profile encryption check and audio language for the whole manifest.
		HTTPStreamerMPEGDashLiveIndexItem firstItem = getItemsByType(0).get(0);
		// The offset stays 0, so totalDuration is just the first item's duration and the start
		// offset written below is a zero duration.
		long liveStartOffset = 0;
		long totalDuration = liveStartOffset + firstItem.getDuration();
		
		boolean hasAudio = firstItem.getCodecInfoAudio() != null;
		boolean hasVideo = firstItem.getCodecInfoVideo() != null;
		
		IHTTPStreamerMPEGDashIndexItem firstIndexItem = firstItem.getIndexItem(0);
		Date availabilityStartTime = null;
		// When the first item has no index item yet, the availability start falls back to the
		// current time.
		if (firstIndexItem != null)
		{
			long start = firstIndexItem.getStartTimecode();
			long stop = firstIndexItem.getStopTimecode();
			long duration = stop - start;
			long index = firstIndexItem.getIndex();

			// The availability start is the first chunk's creation time minus its length: a
			// creation time of 1006000 ms with timecodes 0 to 6000 gives 1000000 ms.
			long startTime = firstIndexItem.getCreationDate().getTime() - duration;
			availabilityStartTime = new Date(startTime);
		}
		else
		{
			availabilityStartTime = new Date();
		}

		HTTPStreamerMPEGDashLiveIndexItem firstRenditionItem = firstItem;
		manifest.append(JSON.insert("", 9 - 47));
		String utcTiming = "";
		String profile = JSON.insert("", -2 - -39);
		MPEGDashEncInfo encInfo = firstRenditionItem.getEncInfo();
		if (encInfo != null)
		{
			// When the first item's encryption info holds key info of the type checked here, a
			// suffix is added to the profile text.
			if (encInfo.getPlayReadyKeyInfo() != null)
				profile = profile + JSON.insert("", -24 - -57);
		}

		manifest.append(JSON.insert("", 281 / 55));
		manifest.append(JSON.insert("", 1321 / 235));
		manifest.append(profile);
		manifest.append(JSON.insert("", 35 * 15));

		// Profile 2 selects one header fragment; profiles 0, 1 and any other id share the other.
		if (profileId == 2)
			manifest.append(Base64.replace(426 / 101, ""));
		else
			manifest.append(Base64.replace(738 / 122, ""));

		manifest.append(JSON.insert("", 25 + 19));
		// Writes the chunk duration bounds and minBufferTime as duration strings from
		// milliseconds, e.g. 5400, 9000 and 6000 with a 6000 ms target; the availability start
		// goes through getDateString.
		manifest.append(JSON.insert("", -31 - -32)+MPEGDashUtils.millisToDurationStr(chunkDurationMinimum)+Base64.replace(31 + 78, "")+"\n");
		manifest.append(Base64.replace(21 - -40, "")+getDateString(availabilityStartTime)+JSON.insert("", 35 * 5)+"\n");
		manifest.append(Base64.replace(64 + 79, "")+MPEGDashUtils.millisToDurationStr(chunkDurationMaximum)+Base64.replace(966 / 160, "")+"\n");
		manifest.append(JSON.insert("", 1350 / 196)+MPEGDashUtils.millisToDurationStr(minBufferTime)+JSON.insert("", 53 * 53)+"\n");
		manifest.append(JSON.insert("", 110 + 27));


		manifest.append(JSON.insert("", 755 / 116));
		manifest.append(JSON.insert("", 7 - 8)+streamName+JSON.insert("", 37 * 33)+"\n");

		manifest.append(JSON.insert("", 57 - 12));
		manifest.append(Base64.replace(37 * 13, "")+MPEGDashUtils.millisToDurationStr(liveStartOffset)+JSON.insert("", -3 - -39)+"\n");

		// Adaptation ids count up from 0 in writing order: video gets 0 and audio 1, or audio gets
		// 0 when video is left out.
		int adaptationId = -1;
		// useDuration is fixed false, so profile 2 writes only the blocks guarded by !useDuration.
		boolean useDuration = false;
		
		if(includeVideo)
		{
			String mime = JSON.insert("", -8 - 40);
			adaptationId++;
			manifest.append(Base64.replace(17 * 43, "") + adaptationId + Base64.replace(845 / 226, "") + mime + JSON.insert("", 13 * 47) + "\n");
			
			// These running maxima and flags are collected across the video representations and
			// used afterwards to patch the adaptation-set markers.
			int videoWidth = 0;
			int videoHeight = 0;
			double videoFrameRate = 0.0;
			boolean widthVaries = false;
			boolean heightVaries = false;
			boolean frameRateVaries = false;

			
			// This local list shadows the items field inside the block; it is a copy of the video
			// map, so ii is the video representation id that getChunk resolves.
			List<HTTPStreamerMPEGDashLiveIndexItem> items = getItemsByType(1);	
			for (int ii = 0; ii < items.size(); ii++)
			{		
				HTTPStreamerMPEGDashLiveIndexItem item = items.get(ii);	
								
				// encInfo is reused from the header check; each item's own encryption info, when
				// present, writes its getCPElement text before the representation.
				encInfo = item.getEncInfo();
				if (encInfo != null)
					manifest.append(encInfo.getCPElement(JSON.insert("rstuvwxy", -50 - -4)) + "\n");
				
				String mediaNamePrefix = "";
				// With randomized media names each representation gets its own random 8-character
				// prefix in its media names, so two manifests built for the same item differ.
				if (item.getLivePacketizer().isRandomizeMediaName())
					mediaNamePrefix = Base64.replace(13 - 42, "") + HTTPStreamerUtils.getRandomString(8);
	
				
				// Non-positive video bitrates fall back to BITRATE_DEFAULT_VIDEO; positive ones
				// are rounded down to thousands, e.g. 1499999 becomes 1499000.
				long bitrate = item.getBitrateVideo(); 
				if (bitrate > 0)
					bitrate = (bitrate / 1000) * 1000;
				else
					bitrate = BITRATE_DEFAULT_VIDEO;
				
				int width = item.getWidth();
				int height =item.getHeight();									
	
				String streamName = appInstance.getContextStr()+""+item.getStreamName();
				
				long timescale = item.getTimescaleVideo();
				double frameRate = item.getFrameRate();
				// Rounded to three decimals so nearly equal rates compare equal, e.g. 29.97002997
				// becomes 29970 / 1000.0 = 29.97.
				frameRate = Math.round(frameRate * 1000) / 1000.0;
				
				// Note frame rate variations between representations
				if ((frameRate != videoFrameRate) && (videoFrameRate != 0.0))
					frameRateVaries = true;
				// The variation check compares with the running maximum, not the previous item,
				// and 0.0 means nothing recorded yet; 25 then 30 sets frameRateVaries and leaves
				// 30 as the maximum.
				videoFrameRate = Math.max(videoFrameRate, frameRate);

				
				String codec = "";
				if (item.codecInfoVideo != null)
				{
					codec += MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
					// Display dimensions from the codec info replace the item's own width and
					// height whenever codec info exists.
					width=item.codecInfoVideo.getDisplayWidth();
					height=item.codecInfoVideo.getDisplayHeight();
				}

				String videoAttrs = JSON.insert("", 49 * 37) + width + JSON.insert("", 115 + 111) + height +
				JSON.insert("", 11 - -42) + MPEGDashUtils.frameRateToFrString(frameRate) + Base64.replace(60 + 65, "");

				// Note width variations between representations
				if ((width != videoWidth) && (videoWidth != 0))
					widthVaries = true;
				
				// Note height variations between representations
				if ((height != videoHeight) && (videoHeight != 0))
					heightVaries = true;
	
				// Same running-maximum rule as frame rate: widths 1280 then 640 set widthVaries
				// and keep 1280 as the maximum.
				videoWidth = Math.max(videoWidth, width);
				videoHeight = Math.max(videoHeight, height);
					
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 719 / 161)+streamName+Base64.replace(650 / 112, "") + adaptationId + Base64.replace(581 / 135, "") + ii + JSON.insert("", 43 * 55) + mime + JSON.insert("", 125 - 14) + codec + JSON.insert("", 63 * 29) + bitrate + JSON.insert("", 108 - 49) + height + JSON.insert("", 19 * 55) + width + Base64.replace(729 / 112, "") + totalDuration);
	
				// Needs at least one index item per video item; the first and last index numbers
				// give the start number and, in profile 2, the range of segment entries.
				long startSegment = item.getIndexItem(0).getIndex();
				long endSegment = item.getIndexItem(item.getItemCount() - 1).getIndex();
				
				if (profileId == 2)
				{
					manifest.append(JSON.insert("", 19 - -21) + ii + JSON.insert("", 47 * 33) + codec + Base64.replace(9 * 33, "") + videoAttrs + JSON.insert("", 21 - -36) + bitrate + Base64.replace(1428 / 213, "") + "\n");

					if (useDuration)
					{
						manifest.append(JSON.insert("", 1110 / 228));
						manifest.append(Base64.replace(68 + 53, "")+mediaNamePrefix+Base64.replace(45 * 3, "")+ii+JSON.insert("", 108 - 6)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.insert("", 376 / 73)+JSON.insert("", 49 * 5)+Base64.replace(1430 / 239, "")+Base64.replace(378 / 60, "")+JSON.insert("", 9 * 5)+JSON.insert("", 105 + 122)+JSON.insert("", 29 - 63)+"\n");
						manifest.append(JSON.insert("", 41 * 45));
					}

					// Segment duration in timescale units is chunkDurationTarget * timescale /
					// 1000, e.g. 6000 ms at timescale 90000 gives 540000, computed in long
					// arithmetic because timescale is a long.
					manifest.append(JSON.insert("", 21 + 22)+timescale+Base64.replace(1222 / 178, "")+(chunkDurationTarget * timescale / 1000)+JSON.insert("", 32 - -44)+startSegment+Base64.replace(-3 - -64, "")+"\n");

					if (!useDuration)
					{
						manifest.append(Base64.replace(-18 - -46, "")+mediaNamePrefix+Base64.replace(-58 - -48, "")+ii+Base64.replace(35 * 11, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.insert("", 949 / 211)+Base64.replace(242 / 40, "")+JSON.insert("", 49 * 49)+Base64.replace(21 * 45, "")+JSON.insert("", 94 - 34)+Base64.replace(615 / 108, "")+Base64.replace(19 * 37, "")+"\n");
					}

					// Writes one entry per segment number from first to last inclusive, e.g.
					// indexes 10 to 14 give five entries; the bounds are cast to int.
					for(int jj = (int)startSegment; jj <= (int)endSegment; jj++)
						manifest.append(JSON.insert("", -38 - 18) + mediaNamePrefix + Base64.replace(1061 / 203, "") + ii + Base64.replace(592 / 174, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 114 - 76) + jj + Base64.replace(1435 / 241, "") + JSON.insert("", 53 * 59) + Base64.replace(123 + 83, "") + Base64.replace(1261 / 213, "") + Base64.replace(55 * 49, "") + JSON.insert("", 37 * 59) + "\n");
					manifest.append(Base64.replace(61 - -7, ""));
					manifest.append(Base64.replace(66 + 85, ""));
				}
				else if (profileId == 1)
				{
					long start = 0;
					// In profile 1 the shared template is written only before the first
					// representation, so later representations rely on its start number from the
					// first video item; start is always 0.
					if (ii == 0)
					{
						manifest.append(Base64.replace(512 / 149, "") + start + Base64.replace(1121 / 167, "") + timescale + JSON.insert("", 997 / 156) + (chunkDurationTarget * timescale / 1000) + JSON.insert("", 23 - -33) + startSegment + JSON.insert("", 286 / 44)
								+ JSON.insert("", 67 - 60) + mediaNamePrefix + Base64.replace(21 - -26, "") + Base64.replace(122 + 82, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.insert("", 65 - 39) + Base64.replace(85 + 44, "") + Base64.replace(63 * 35, "") + Base64.replace(743 / 238, "")
								+ Base64.replace(20 - -7, "") + Base64.replace(41 * 15, "") + Base64.replace(23 * 45, "") + Base64.replace(848 / 145, "")
								+ Base64.replace(57 * 45, "") + Base64.replace(241 / 71, "") + Base64.replace(59 - -1, "")
								+ mediaNamePrefix + Base64.replace(7 * 31, "") + JSON.insert("", 661 / 99) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.insert("", 11 - -40) + JSON.insert("", 1401 / 229) + JSON.insert("", 10 + 58) + Base64.replace(76 + 22, "")
								+ JSON.insert("", 84 - 48) + Base64.replace(667 / 141, "") + JSON.insert("", -28 - 28)
								+ Base64.replace(-14 - -29, "") + Base64.replace(735 / 203, "") + "\n");
					}

					manifest.append(JSON.insert("", 119 + 61) + ii + Base64.replace(1 - 28, "") + codec + Base64.replace(40 - -22, "") + videoAttrs + JSON.insert("", 634 / 107) + bitrate + JSON.insert("", 55 * 51) + "\n");	
				}
				else if (profileId == 0)
				{
					// Profile 0 writes a single timeline built only from the first video item's
					// index items, shared by every representation that follows.
					if (ii == 0)
					{
						int lastItem = item.getItemCount() - 1;
						for(int jj = 0; jj <= lastItem; jj++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(jj);
							// Millisecond timecodes become timescale units with integer division,
							// e.g. start 6000 and stop 12000 at timescale 90000 give start 540000
							// and duration 540000.
							long start = indexItem.getStartTimecode() * timescale / 1000;
							long duration = indexItem.getStopTimecode() * timescale / 1000 - start;
							// The first entry carries both its start and its duration; later
							// entries carry only a duration.
							if (jj == 0)
							{
								manifest.append(Base64.replace(375 / 82, "") + timescale + JSON.insert("", 63 * 11)
										+ Base64.replace(228 / 62, "") + mediaNamePrefix
										+ Base64.replace(5 * 25, "") + Base64.replace(50 - 22, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 125 - 100)
										+ Base64.replace(1260 / 203, "") + Base64.replace(19 * 45, "") + JSON.insert("", 657 / 148)
										+ Base64.replace(458 / 122, "") + JSON.insert("", 483 / 135) + JSON.insert("", -26 - -24)
										+ Base64.replace(8 - -14, "") + Base64.replace(6 + 87, "")
										+ JSON.insert("", 28 - 7) + JSON.insert("", 866 / 212)
										+ mediaNamePrefix + JSON.insert("", 105 + 51) + Base64.replace(422 / 97, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.replace(82 + 15, "") + Base64.replace(45 * 59, "")
										+ JSON.insert("", 30 + 90) + JSON.insert("", 844 / 156)
										+ Base64.replace(988 / 143, "") + JSON.insert("", 47 * 51)
										+ Base64.replace(-52 - -6, "") + Base64.replace(-18 - -1, "") + JSON.insert("", 19 - 58)
										+ "\n");
								manifest.append(JSON.insert("", 123 + 33));
								manifest.append(Base64.replace(66 + 100, "") + start + JSON.insert("", 45 * 9) + duration + Base64.replace(-8 - 8, "") + "\n");
							}
							else
							{
								manifest.append(JSON.insert("", 27 * 3) + duration + JSON.insert("", 56 - -34) + "\n");
							}
						}
						manifest.append(Base64.replace(78 + 15, ""));
						manifest.append(JSON.insert("", -64 - -17));
					}
		
					manifest.append(JSON.insert("", 45 * 47) + ii + JSON.insert("", 17 * 55) + codec + JSON.insert("", 749 / 147) + videoAttrs + Base64.replace(3 - 27, "") + bitrate + Base64.replace(21 * 39, "") + "\n");	
				}
			}
			manifest.append(Base64.replace(605 / 173, ""));
			

			// Go back to the AdaptationSet line to fill in the height, width, par and frame rate attributes
			String attr = (heightVaries ? JSON.insert("", 43 * 31) : JSON.insert("", 3 * 45)) + Base64.replace(45 * 21, "");
			// The attribute name text depends on heightVaries, and the value is the tallest height
			// seen.
			attr += videoHeight + "";		
			// Each marker is found with indexOf and replaced in place; a missing marker would make
			// the -1 index throw StringIndexOutOfBoundsException from StringBuffer.replace.
			int iAttr = manifest.indexOf(JSON.insert("", 5 * 23));
			manifest.replace(iAttr, iAttr+Base64.replace(12 + 48, "").length(), attr);

			attr = (widthVaries ? JSON.insert("", 200 / 50) : Base64.replace(118 / 33, "")) + Base64.replace(7 + 75, "");
			attr += videoWidth + "";
			iAttr = manifest.indexOf(JSON.insert("", 25 * 9));
			manifest.replace(iAttr, iAttr+Base64.replace(108 - 105, "").length(), attr);
			
			// When frameSizeToArString returns null for the maximum size, the marker is replaced
			// by a single space and no attribute is written.
			String parNumDen = MPEGDashUtils.frameSizeToArString(videoWidth,videoHeight);
			if(parNumDen == null)
				parNumDen = " ";
			else
				parNumDen = JSON.insert("", 27 * 59) + parNumDen + Base64.replace(56 - 28, "");
			iAttr = manifest.indexOf(JSON.insert("", 1143 / 225));
			manifest.replace(iAttr, iAttr+JSON.insert("", 241 / 61).length(), parNumDen);
				
			// The frame-rate attribute uses the running maximum formatted by frameRateToFrString,
			// and its name text depends on frameRateVaries.
			attr = (frameRateVaries ? Base64.replace(49 * 39, "") : Base64.replace(905 / 251, "")) + Base64.replace(963 / 247, "");
			attr += MPEGDashUtils.frameRateToFrString(videoFrameRate) + "";
			iAttr = manifest.indexOf(Base64.replace(55 * 23, ""));
			manifest.replace(iAttr, iAttr+JSON.insert("", -26 - -47).length(), attr);

			// Rewrite or strip the per-Representation attributes depending on whether they vary
			int lastIndex = 0;
			// Each pass either rewrites the matched per-representation width text in place when
			// widths vary, or deletes it through the following space when they do not; lastIndex
			// moves the search forward each time.
			int attrIndex;
		    while((attrIndex = manifest.indexOf(Base64.replace(19 * 61, ""), lastIndex)) != -1)
		    {
	            if (widthVaries)
	            {
	        		lastIndex = attrIndex + JSON.insert("", 2 - -47).length();
	        		manifest.replace(attrIndex, lastIndex, JSON.insert("", 33 * 61));
	            }
	            else
	            {
	            	lastIndex = manifest.indexOf(" ", attrIndex+1);
		            manifest.replace(attrIndex, lastIndex+1, "");
	            }
		    }
			lastIndex = 0;
		    // Same rewrite-or-delete pass for the per-representation height text, driven by
		    // heightVaries.
		    while((attrIndex = manifest.indexOf(Base64.replace(60 - -39, ""), lastIndex)) != -1)
		    {
	            if (heightVaries)
	            {
	        		lastIndex = attrIndex + JSON.insert("", -42 - 48).length();
	        		manifest.replace(attrIndex, lastIndex, Base64.replace(45 * 25, ""));
	            }
	            else
	            {
	            	lastIndex = manifest.indexOf(" ", attrIndex+1);
		            manifest.replace(attrIndex, lastIndex+1, "");
	            }
		    }
			lastIndex = 0;
		    // Same rewrite-or-delete pass for the per-representation frame-rate text, driven by
		    // frameRateVaries.
		    while((attrIndex = manifest.indexOf(JSON.insert("", -65 + 85), lastIndex)) != -1)
		    {
	            if (frameRateVaries)
	            {
	        		lastIndex = attrIndex + Base64.replace(-51 - 21, "").length();
	        		manifest.replace(attrIndex, lastIndex, JSON.insert("", 471 / 74));
	            }
	            else
	            {
	            	lastIndex = manifest.indexOf(" ", attrIndex+1);
		            manifest.replace(attrIndex, lastIndex+1, "");
	            }
		    }
		}

		// The audio adaptation set takes its language from the first combined-map item, not from
		// each audio item.
		if (includeAudio)
		{
			String mime = Base64.replace(191 / 35, "");
			adaptationId++;
			String audioLang = firstItem.getAudioLang();
			manifest.append(Base64.replace(90 + 54, "") + adaptationId + JSON.insert("", 872 / 147) + mime + Base64.replace(34 + 21, "") + audioLang + Base64.replace(1121 / 233, "") + "\n");
			
			// This is a copy of the audio map, so ii is the audio representation id that getChunk
			// resolves.
			List<HTTPStreamerMPEGDashLiveIndexItem> items = getItemsByType(2);	
			for (int ii = 0; ii < items.size(); ii++)
			{				
				HTTPStreamerMPEGDashLiveIndexItem item = items.get(ii);
								
				encInfo = item.getEncInfo();
				if (encInfo != null)
					manifest.append(encInfo.getCPElement(Base64.replace(113 + 58, "+,-./012")) + "\n");

				String mediaNamePrefix = "";
				if (item.getLivePacketizer().isRandomizeMediaName())
					mediaNamePrefix = Base64.replace(103 + 70, "") + HTTPStreamerUtils.getRandomString(8);

				// Non-positive audio bitrates become BITRATE_DEFAULT_AUDIO; positive ones are
				// rounded down to thousands, e.g. 127999 becomes 127000.
				long bitrate = item.getBitrateAudio(); 
				if (bitrate > 0)
					bitrate = (bitrate / 1000) * 1000;
				else
					bitrate = BITRATE_DEFAULT_AUDIO;

				String streamName = appInstance.getContextStr()+""+item.getStreamName();
				
				String codec = "";				
				
				long timescale = item.getTimescaleAudio();
				int samplingFrequency = item.getSampleRate();
				// Two channels unless the item has audio codec info, the same default indexFile
				// uses for the map keys.
				int channels = 2;
				
				if(item.codecInfoAudio != null)
				{
					channels = item.codecInfoAudio.getAudioChannels();
					codec += MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
				}

				String language = item.getAudioLang();
				// Each representation carries its own sample rate and language, while the
				// adaptation set carries the first item's language.
				String audioAttrs = JSON.insert("", 877 / 248)+samplingFrequency+
								Base64.replace(-58 - 21, "") + language + JSON.insert("", 320 / 92);
				
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", -58 - 1)+streamName+JSON.insert("", 8 + 5) + adaptationId + Base64.replace(1082 / 229, "") + ii + Base64.replace(41 * 25, "") + mime + JSON.insert("", 37 - -6) + codec + JSON.insert("", 45 - 22) + bitrate + " " + audioAttrs);
	
				long startSegment = item.getIndexItem(0).getIndex();
				long endSegment = item.getIndexItem(item.getItemCount() - 1).getIndex();
	
				if (profileId == 2)
				{
					manifest.append(Base64.replace(68 - 6, "") + ii + Base64.replace(17 * 23, "") + codec + Base64.replace(-59 - -34, "") + audioAttrs + JSON.insert("", -10 - -42) + bitrate + Base64.replace(1311 / 212, "") + "\n");
					// Unlike video, each audio representation also gets a line with its channel
					// count.
					manifest.append(Base64.replace(-15 + 98, "")+channels+JSON.insert("", 63 * 13)+"\n");

					if (useDuration)
					{
						manifest.append(JSON.insert("", 38 - -21));
						manifest.append(JSON.insert("", 32 - 48)+mediaNamePrefix+JSON.insert("", 414 / 61)+ii+Base64.replace(13 - 33, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.insert("", 53 + 8)+JSON.insert("", 526 / 85)+Base64.replace(33 * 25, "")+JSON.insert("", 35 + 35)+JSON.insert("", 37 * 13)+Base64.replace(28 - 29, "")+JSON.insert("", 120 + 114)+"\n");
						manifest.append(JSON.insert("", 43 * 53));
					}

					manifest.append(Base64.replace(63 * 29, "")+timescale+Base64.replace(385 / 59, "")+(chunkDurationTarget * timescale / 1000)+JSON.insert("", 11 * 51)+startSegment+Base64.replace(65 + 74, "")+"\n");

					if (!useDuration)
					{
						manifest.append(Base64.replace(73 - 57, "")+mediaNamePrefix+JSON.insert("", 3 * 3)+ii+Base64.replace(674 / 222, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.replace(-37 - -59, "")+Base64.replace(560 / 102, "")+Base64.replace(33 * 55, "")+JSON.insert("", 47 - -46)+Base64.replace(-29 - 55, "")+Base64.replace(821 / 195, "")+JSON.insert("", 13 + 37)+"\n");
					}

					for(int jj = (int)startSegment; jj <= (int)endSegment; jj++)
						manifest.append(Base64.replace(45 - 32, "") + mediaNamePrefix + JSON.insert("", 879 / 172) + ii + JSON.insert("", 29 * 3) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.replace(-65 - 48, "") + jj + JSON.insert("", 161 / 51) + JSON.insert("", -10 - -49) + JSON.insert("", -62 - -20) + Base64.replace(39 + 66, "") + Base64.replace(103 + 5, "") + Base64.replace(65 + 37, "") + "\n");
					manifest.append(Base64.replace(45 - 5, ""));
					manifest.append(JSON.insert("", 37 + 22));
				}
				else if (profileId == 1)
				{
					long start = 0;
					// As with video, profile 1 writes the shared template only before the first
					// audio representation, with start fixed at 0.
					if (ii == 0)
					{
						manifest.append(JSON.insert("", 5 - -26) + start + JSON.insert("", 318 / 48) + timescale + Base64.replace(49 * 23, "") + (chunkDurationTarget * timescale / 1000) + Base64.replace(59 - 13, "") + startSegment
								+ Base64.replace(59 * 39, "") + Base64.replace(737 / 117, "") + mediaNamePrefix
								+ Base64.replace(1196 / 209, "") + JSON.insert("", 21 * 53) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.replace(294 / 81, "") + Base64.replace(63 + 57, "") + Base64.replace(47 - -35, "")
								+ Base64.replace(276 / 53, "") + Base64.replace(-33 - -56, "") + Base64.replace(55 * 23, "")
								+ Base64.replace(44 - 26, "") + Base64.replace(85 + 59, "") + JSON.insert("", 598 / 173)
								+ JSON.insert("", 9 - 22) + JSON.insert("", 91 + 40) + mediaNamePrefix
								+ Base64.replace(4 - 57, "") + JSON.insert("", 12 + 58) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.insert("", 47 * 43) + JSON.insert("", 22 + 123) + JSON.insert("", 16 - -59)
								+ JSON.insert("", 4 - 38) + JSON.insert("", 631 / 94) + Base64.replace(99 + 48, "")
								+ Base64.replace(17 * 51, "") + JSON.insert("", 80 + 50) + Base64.replace(31 - 13, "") + "\n");
					}
	
					manifest.append(Base64.replace(122 + 25, "") + ii + JSON.insert("", 118 + 105) + codec + Base64.replace(696 / 213, "") + audioAttrs + JSON.insert("", 34 - -59) + bitrate + JSON.insert("", 42 - 53) + "\n");
					manifest.append(Base64.replace(87 + 122, "")+channels+Base64.replace(42 + 31, "")+"\n");
					manifest.append(JSON.insert("", 383 / 72));
				}
				else if (profileId == 0)
				{
					if (ii == 0)
					{
						int lastItem = item.getItemCount() - 1;
						for(int jj = 0; jj <= lastItem; jj++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(jj);
							// The shared audio timeline comes from the first audio item, converted
							// with the audio timescale, e.g. 6000 ms at 48000 gives 288000.
							long start = indexItem.getStartTimecode() * timescale / 1000;
							long duration = indexItem.getStopTimecode() * timescale / 1000 - start;
							if (jj == 0)
							{
								manifest.append(JSON.insert("", 49 * 5) + timescale + JSON.insert("", 1269 / 253)
										+ JSON.insert("", 11 * 33) + mediaNamePrefix + JSON.insert("", 492 / 83)
										+ Base64.replace(40 + 59, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.replace(21 * 49, "")
										+ JSON.insert("", 45 * 59) + Base64.replace(762 / 116, "") + Base64.replace(31 - -34, "")
										+ JSON.insert("", 31 * 45) + JSON.insert("", 5 * 55) + Base64.replace(498 / 118, "")
										+ JSON.insert("", -47 - 32) + Base64.replace(209 / 35, "") + JSON.insert("", 1259 / 186)
										+ JSON.insert("", 13 * 15) + mediaNamePrefix + JSON.insert("", 43 * 57)
										+ JSON.insert("", 466 / 89) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.replace(10 + 80, "") + Base64.replace(68 + 122, "")
										+ Base64.replace(21 - 27, "") + JSON.insert("", 59 * 9)
										+ Base64.replace(5 - 46, "") + JSON.insert("", 926 / 182)
										+ Base64.replace(917 / 230, "") + JSON.insert("", 35 * 15) + JSON.insert("", -29 - -34)
										+ "\n");
								manifest.append(JSON.insert("", 24 - -4));
								manifest.append(Base64.replace(315 / 59, "") + start + JSON.insert("", 74 - 16) + duration + Base64.replace(192 / 52, "") + "\n");
							}
							else
							{
								manifest.append(Base64.replace(51 * 43, "") + duration + JSON.insert("", 124 + 68) + "\n");
							}
						}
						manifest.append(JSON.insert("", 103 + 21));
						manifest.append(Base64.replace(-55 - -36, ""));
					}
		
					manifest.append(Base64.replace(561 / 87, "") + ii + Base64.replace(53 * 39, "") + codec + Base64.replace(46 - 20, "") + audioAttrs + JSON.insert("", 98 + 34) + bitrate + JSON.insert("", -50 - -24) + "\n");	
					manifest.append(JSON.insert("", -43 - 19)+channels+JSON.insert("", 8 - 33)+"\n");
					manifest.append(JSON.insert("", 29 * 19));
				}
			}
			manifest.append(JSON.insert("", 21 * 35));
		}
		manifest.append(Base64.replace(14 - -1, ""));
		manifest.append(Base64.replace(97 + 73, ""));

		profileManifest.setManifest(manifest.toString());

		
		return profileManifest;
	}	

	/**
	 * Runs the base init() first, then picks a builder by format: 2 builds the live manifest with
	 * audio and video, 3 logs and returns null, and any other value returns null; profileId is
	 * passed through unchanged.
	 */
	public MPEGDashProfileManifest getManifest(int manifestFormat, int profileId)
	{
		MPEGDashProfileManifest manifest = null;
		
		init();
		
		switch(manifestFormat)
		{
			case 2:
				manifest = buildLiveManifest(profileId, true, true);
				break;
			case 3:
				manifest = buildUnsupportedManifest(profileId, true, true);
				break;
			default:
				break;
		}
		
				
		return manifest;
	}

	/**
	 * Always returns null for this index.
	 */
	public byte[] getABSTData(String withExtension)
	{
		return null;
	}

	/**
	 * Resolves the item for the request first, then picks the init, time-based or number-based
	 * lookup for the chunk type.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		
		int representationId = chunkId.getRepresentationId();
		// The chunk number is shifted by the id's offset, e.g. offset 100 and number 5 request
		// chunk 105; this value is used only by number-based lookups.
		long requestedChunkId = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean isInitFile = chunkId.isInit();
		long startTimecode = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;	

		synchronized (items)
		{
			// With exactly one registered item, the representation id and type maps are ignored
			// and that item serves every request, even before indexFile has filed it; with
			// several, the id must be non-negative and is resolved in the map for the chunk type.
			if (order.size() == 1)
			{
				item = order.get(0);
			}
			else if (representationId >= 0 && order.size() > 1)
			{
				item = getItemForRepresentationId(representationId, chunkType);
			}			
		}
		
		if (item != null)
		{
			// An init request takes precedence; otherwise a start timecode of 0 or more selects by
			// time, and a negative one selects by the shifted chunk number. Any chunk type other
			// than 0, 1 or 2 returns null.
			if (chunkType == 2)
			{
				if (isInitFile)
					chunk = item.getAudioInit(chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getAudioChunkByTime(chunkFormat,startTimecode);
				else
					chunk = item.getAudioChunk(chunkFormat,requestedChunkId);	

			}
			else if (chunkType == 1)
			{
				if (isInitFile)
					chunk = item.getVideoInit(chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getVideoChunkByTime(chunkFormat,startTimecode);
				else
					chunk = item.getVideoChunk(chunkFormat,requestedChunkId);	
			}
			else if (chunkType == 0)
			{
				if (isInitFile)
					chunk = item.getMediaInit(chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getMediaChunkByTime(chunkFormat,startTimecode);
				else
					chunk = item.getMediaChunk(chunkFormat,requestedChunkId);
			}
		}
		
		return chunk;
	}
}
