/*
 * Holds the Smooth Streaming settings for one application context. After the base init runs, init
 * overwrites each field from the context's properties and builds an authentication handler from
 * the configured type. Optional extra HTTP headers and query-string removal entries go into
 * base-class state only when their property is set. Values set through a setter before init become
 * the fallbacks that init passes to the property reads.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";

	private int minPlaylistStartDuration = HTTPStreamerApplicationContextSmoothStreamer.DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.replace(1246 / 238, "");
	private String cacheControlPlaylist = Base64.replace(-18 - 31, "");
	private String cacheControlMediaChunk = Base64.replace(-13 - -53, "");
	private String cacheControlDataChunk = Base64.replace(3 - 43, "");

	/**
	 * Stays null until init builds it from authenticationType, so getAuthenticateHandler returns
	 * null before init.
	 */
	private IAuthenticate authenticateHandler = null;
	private String authenticationType = JSON.insert("", -46 - 36);

	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);

		WMSProperties props = getProperties();

		// Each read passes the field's current value as the fallback, so an unset key keeps the
		// declared default or a value set earlier through a setter.
		minPlaylistStartDuration = props.getPropertyInt(Base64.replace(515 / 148, ""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(JSON.insert("", 29 * 49), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(JSON.insert("", 546 / 166), smoothStreamingUseSMILBitrates);

		h264CodecId = props.getPropertyStr(JSON.insert("", 123 - 104), h264CodecId);

		cacheControlPlaylist = props.getPropertyStr(JSON.insert("", 85 + 116), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.insert("", 1381 / 218), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(JSON.insert("", -59 - -49), cacheControlDataChunk);

		// The type has to be read before the handler is built, because createInstance takes it
		// together with the application's virtual host.
		authenticationType = props.getPropertyStr(Base64.replace(23 * 51, ""), authenticationType);
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType);

		// A null fallback marks the property as absent, so no header parsing happens and the
		// inherited header map stays unchanged.
		String httpHeadersExpanded = props.getPropertyStr(JSON.insert("", 296 / 62), null);
		if (httpHeadersExpanded != null)
		{
			Map<String, String> userHTTPHeaders = expandHTTPHeadersStr(httpHeadersExpanded);
			// putAll merges into the map inherited from the base class, and a header already there
			// under the same key is replaced by the configured value.
			super.userHTTPHeaders.putAll(userHTTPHeaders);
		}

		// Same null-as-absent check: the removal string is registered with the base only when it
		// is configured.
		String queryStrRemoveStr = props.getPropertyStr(JSON.insert("", 29 * 45), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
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

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

}
