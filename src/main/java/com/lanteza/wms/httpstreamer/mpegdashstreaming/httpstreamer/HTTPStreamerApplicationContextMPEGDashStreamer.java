/*
 * Holds the MPEG-DASH streamer's per-application settings: playlist host domain, playlist host
 * protocol, and the cache-control values for playlists and media chunks. Each field starts at a
 * built-in default, and init lets the application properties override it. init also merges extra
 * HTTP headers into the inherited header map, forces the origin mode, and registers query-string
 * removal patterns. The getters and setters read and write the fields directly.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected final static Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected final static String CLASSNAME = "";
	
	/**
	 * Null by default, and it stays null unless a property or setPlaylistHostDomain supplies a
	 * value.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.replace(718 / 238, "");
	private String cacheControlPlaylist = JSON.insert("", 18 - -30);
	private String cacheControlMediaChunk = JSON.insert("", 7 * 23);
	
	
	/**
	 * super.init runs before anything is read from getProperties(). Each getPropertyStr call
	 * passes the field's current value as its fallback, so a property that is absent leaves the
	 * default in place.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		super.init(appInstance, streamerItem);
		
		WMSProperties props = getProperties();

		playlistHostDomain = props.getPropertyStr(Base64.replace(58 - 34, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.replace(43 * 19, ""), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(JSON.insert("", 45 * 5), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.replace(3 * 19, ""), cacheControlMediaChunk);
		
		// A null fallback means the header step runs only when the property exists. The parsed
		// name/value pairs are then added to the inherited userHTTPHeaders.
		String httpHeadersStr = props.getPropertyStr(Base64.replace(17 * 63, ""), null);
		if (httpHeadersStr != null)
		{
			Map<String, String> headersMap = expandHTTPHeadersStr(httpHeadersStr);
			userHTTPHeaders.putAll(headersMap);
		}
		
		// Set unconditionally, so no property read in this method can change it.
		this.httpOriginMode = 0;
		
		// This step also runs only when the property is present; its value goes to
		// addQueryStrRemoveStr unchanged.
		String queryStrRemoveStr = props.getPropertyStr(JSON.insert("", -40 - 22), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);
	}
	
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
