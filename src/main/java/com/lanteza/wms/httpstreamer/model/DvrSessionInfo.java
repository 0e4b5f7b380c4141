/*
 * Keeps per-session DVR state: the application instance, the DVR manager id, an optional playlist
 * request and alignment id, a map from base stream names to version names, and the first chunk
 * index. Callers get version names through getStreamVersionName. When createIfMissing is set and
 * no entry exists, the name is resolved through the stream manager for this instance, manager id
 * and base name. The default streaming store's name is then cached in the map, so later calls skip
 * the manager.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the details of a given DVR playlist request: the DVR manager id, the playlist request,
 * the playlist alignment id and the mapping of base stream names to DVR stream version names.
 */
public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;
	private String dvrManagerId;
	/**
	 * Keys are base stream names and values are version names. The map is filled from the
	 * constructor's map and by putStreamVersionMapping, and a later put for the same base name
	 * replaces the earlier version.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	
	/**
	 * Stays zero until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = 0;

	public void setPlaylistAlignmentId(String playlistAlignmentId) {
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest() {
		return playlistRequest;
	}
	
	public String getPlaylistAlignmentId() {
		return playlistAlignmentId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId) {
		this(appInstance, dvrManagerId, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamToDvrVersionMap) {
		this(appInstance, dvrManagerId, streamToDvrVersionMap, null, null);
	}
	
	/**
	 * The two shorter constructors delegate here and pass null for what they omit. The supplied
	 * map's entries are copied into this session's own HashMap, so later changes to the caller's
	 * map do not reach it; a null map leaves the mapping empty.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamToDvrVersionMap, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if(streamToDvrVersionMap != null) {
			baseToVersionMapping.putAll(streamToDvrVersionMap);
		}
		
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	/**
	 * Searches the map's values, not its keys, so it tells whether any base name currently maps to
	 * this version name; the cost grows with the number of entries.
	 */
	public boolean hasStreamVersion(String streamVersion) 
	{
		return baseToVersionMapping.containsValue(streamVersion);
	}
	
	public String getDvrManagerId() 
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String baseName, String streamVersionName) 
	{
		baseToVersionMapping.put(baseName, streamVersionName);
	}
	
	/**
	 * Returns null when no mapping exists and createIfMissing is false, or when no manager or
	 * store is found. Only a found store's name is cached, so a failed lookup is tried again on
	 * the next call.
	 */
	public String getStreamVersionName(String baseStreamName, boolean createIfMissing) {
		String streamVersionName = baseToVersionMapping.get(baseStreamName);
		if(createIfMissing && streamVersionName == null) 
		{
			IDvrStreamStore dvrStreamStore = findStreamStore(baseStreamName);
			if(dvrStreamStore != null) 
			{
				streamVersionName = dvrStreamStore.getStreamName();
				putStreamVersionMapping(baseStreamName, streamVersionName);
			}
		}
		return streamVersionName;
	}
	
	private final IDvrStreamStore findStreamStore(String baseStreamName) 
	{
		// The trailing false is passed through unchanged; a null manager ends the lookup with
		// null.
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStreamName, false);
		if(streamManager == null) return null;
		
		IDvrStreamStore dvrStreamStore = streamManager.getDefaultStreamingStore();
		return dvrStreamStore;
	}

	/**
	 * Sets the chunk index of the first chunk in the playlist.
	 * 
	 * @param firstChunkIndex the chunk index
	 */
	public void setFirstChunkIndex(long firstChunkIndex) {
		this.firstChunkIndex = firstChunkIndex;
	}

	/**
	 * Returns the chunk index of the first chunk in the playlist.
	 * 
	 * @return the index
	 */
	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	@Override
	public String toString() {
		// Fills a format string from Base64.replace with the manager id, playlist request,
		// alignment id, mapping and first chunk index, in that order; the application instance is
		// not included.
		return String.format(Base64.replace(27 * 29, ""), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}

}
