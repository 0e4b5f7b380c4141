/*
 * Builds an index of a live stream's renditions from a media list parsed for the stream. init
 * gives the index its own disconnected stream, named for the request and tied to the session, and
 * runs indexPlaylist when the instance's media reader content type is 2. indexPlaylist fills a map
 * keyed by bitrate text and a list kept in parse order, both guarded by the items map's lock. The
 * getters copy that list under the lock and then work on the copy without holding it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase {

	/**
	 * Keyed by the decimal string of the rendition's total bitrate. Two renditions with the same
	 * bitrate leave only the later one here, while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Holds the same items in the order they were added. It has no lock of its own and is guarded
	 * by the items monitor.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String streamName, long playStart, long playDuration,
			TimedTextRequest captionRequest, String streamExt) {

		super.init(appContext, httpSession, appName, appInstanceName, streamName, playStart, playDuration, captionRequest, streamExt);

		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, appInstanceName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		int readerContentType = appInstance.getMediaReaderContentType(appInstanceName);
		// Indexing runs only for content type 2. Any other type leaves items empty, and this
		// method does not touch reloadMediaList.
		if (readerContentType == 2) {
			indexPlaylist();
		}
	}

	
	public void indexPlaylist() {
		
		// The app, instance, extension and stream names joined together; it is used only in log
		// text.
		String playlistNameConfident = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		try
		{
			MediaList medialist = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (medialist == null)
			{
				// Each early return sets reloadMediaList and adds nothing, so isReloadMediaList
				// reports that the list was not usable.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.replace(57 * 49, "")+playlistNameConfident+Base64.replace(-49 - 19, ""));
				return;
			}
			
			MediaListSegment firstSegment = medialist.getFirstSegment();
			if (firstSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.replace(74 + 22, "")+playlistNameConfident+Base64.replace(841 / 195, ""));
				return;
			}
			
			// Only the first segment's renditions are indexed.
			List<MediaListRendition> mediaListRenditions = firstSegment.getRenditions();
			int renditionCount = mediaListRenditions.size();
			if (renditionCount <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.replace(296 / 52, "")+playlistNameConfident+JSON.insert("", 342 / 54));
				return;
			}
			
			// This is cleared before filtering. A list whose renditions all fail the filter still
			// reports no reload and leaves items empty.
			reloadMediaList = false;
			for (MediaListRendition mlrendition : mediaListRenditions) {
				// A rendition is kept only when its type is 9 and its audio-only flag is false.
				if(mlrendition.getType() == 9 && !mlrendition.isWowzaAudioOnly()){
					// This local hides the streamName field; each item takes the rendition's own
					// name.
					String streamName = mlrendition.getName();
					long bitrate = mlrendition.getBitrateTotal();
					
					HTTPStreamerSanJoseLiveIndexItem srvItem = new HTTPStreamerSanJoseLiveIndexItem(this);
					srvItem.setStreamName(streamName);
					srvItem.setBitrate(bitrate);
					
					// The map put and the list add share one lock, so a snapshot never sees an
					// item in one and not the other.
					synchronized(items)
					{
						items.put(bitrate+"",srvItem);
						order.add(srvItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.insert("", 20 + 73)+playlistNameConfident+Base64.replace(229 / 46, "") + e.toString());
		}
	}

	public void indexFile(IHTTPStreamerSession httpSession) {
		
	}
	
	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();

		List<HTTPStreamerSanJoseLiveIndexItem> litems = getOrderedItemsCopy();
		for(HTTPStreamerSanJoseLiveIndexItem item : litems)
		{
			ret.add(item.getStreamName());
		}
		
		return ret;
	}
	
	public List<String> getStreamNames() {
		List<String> ret = new ArrayList<String>();
		
		List<HTTPStreamerSanJoseLiveIndexItem> lItems = getOrderedItemsCopy();
		for(HTTPStreamerSanJoseLiveIndexItem item : lItems)
		{
			// Names that adjustStreamName maps to null are dropped, so this list can be shorter
			// than getBitrates and the indexes may no longer line up.
			String adjustedStreamName = adjustStreamName(item.getStreamName());
			if(adjustedStreamName != null)
				ret.add(adjustedStreamName);
		}
		return ret;
	}
	
	// Snapshot of the ordered items, taken under the items lock
	private final List<HTTPStreamerSanJoseLiveIndexItem> getOrderedItemsCopy()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> ret = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			ret.addAll(order);
		}
		return ret;
	}

	/**
	 * Uses the same snapshot order as getStreamNamesRaw, so position i in both lists refers to the
	 * same rendition.
	 */
	public List<Long> getBitrates() {
		List<Long> ret = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> lItems = getOrderedItemsCopy();
		for(HTTPStreamerSanJoseLiveIndexItem item : lItems)
		{
			ret.add(new Long(item.getBitrate()));
		}
		return ret;
	}

	@SuppressWarnings("unused")
	public String bitrateStrToStreamName(String bitrateStr) {
		String streamName = null;
		
		HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if(item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}

	@SuppressWarnings("unused")
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkIndex, long bitrate) {
		return null;
	}

	public void close() {

	}

	public void open() {

	}

	public String getPlaylistStr() {
		return null;
	}

	public byte[] getABSTData(String streamName) {
		return null;
	}
}
