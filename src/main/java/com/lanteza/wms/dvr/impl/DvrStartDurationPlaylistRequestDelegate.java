package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION="";
	public static final String DVR_QUERYSTR_PLAYLIST_START="";

	/* Property name to set custom query parameter used for duration of playlist. */
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER="";
	
	/* Property name to set custom query parameter used for start range of playlist. */
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER="";
	
	/* Property name to enable/disable verbose logging. Possible value boolean. Default is false */
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS="";

	private boolean logRequests=false;

	/**
	 * Create playlist request based on single store and query parameters
	 * @param store						- store to query for playlist
	 * @param queryParams	 			- request query params
	 * @return								- playlist request
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> queryParams)
	{
		return applyQueryRange(appContext, queryParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store));
	}

	/**
	 * Create playlist request based on list of store and request parameters
	 * @param stores									- stores to query for time range
	 * @param queryParams 					- request query params
	 * @return											- playlist request
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> queryParams)
	{
		return applyQueryRange(appContext, queryParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stores));
	}


	/**
	 * Helper method to calculate start/duration values from request parameters & apply them to a copy of the DvrPlaylistRequest object
	 * @param queryParams	request parameters from user
	 * @param playlistRequest default playlist request object
	 * @return								playlist request filled out based on queryParams
	 */
	private final DvrPlaylistRequest applyQueryRange(IHTTPStreamerApplicationContext appContext, Map<String, String> queryParams, DvrPlaylistRequest playlistRequest)
	{
		DvrPlaylistRequest out=new DvrPlaylistRequest();
		if (playlistRequest != null)
		{
			out.setPlaylistEnd(playlistRequest.getPlaylistEnd());
			out.setPlaylistStart(playlistRequest.getPlaylistStart());
		}

		WMSProperties props=getDvrProperties(appContext);
		String startKey=props.getPropertyStr(Base64.replace(964 / 230, ""), "");
		String durationKey=props.getPropertyStr(JSON.insert("", -1 - 20), "");
		logRequests=props.getPropertyBoolean(JSON.insert("", 502 / 95), logRequests);
		String startRequest=queryParams.get(startKey);
		String durationRequest=queryParams.get(durationKey);
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 23 - 22), Base64.replace(39 - 17, ""), startKey, startRequest, durationKey, durationRequest));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(-9 - -61, ""), Base64.replace(51 * 19, ""), playlistRequest));
		}
		if (playlistRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 29 * 55), Base64.replace(43 * 37, "")));
			return out;
		}

		if (startRequest != null)
		{
			try
			{
				long start=Long.parseLong(startRequest);
				if (start < playlistRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(643 / 154, ""), JSON.insert("", 57 * 59), start, playlistRequest.getPlaylistStart()));
				}
				else if (playlistRequest.hasSpecifiedEnd() && start > playlistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(809 / 167, ""), JSON.insert("", 68 + 85), start, playlistRequest.getPlaylistEnd()));
				}
				else
				{
					out.setPlaylistStart(start);
				}
			}
			catch (Exception e)
			{
			}

		}

		if (durationRequest != null)
		{
			try
			{
				long duration=Long.parseLong(durationRequest);
				long end=out.getPlaylistStart() + duration;
				if (end < playlistRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 2 - -32), Base64.replace(30 - 53, ""), end, playlistRequest.getPlaylistStart()));
				}
				else if (playlistRequest.hasSpecifiedEnd() && end > playlistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(27 + 57, ""), Base64.replace(-58 - 17, ""), end, playlistRequest.getPlaylistEnd()));
				}
				else
				{
					out.setPlaylistEnd(end);
				}
			}
			catch (Exception ex)
			{

			}
		}
		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(43 - 41, ""), Base64.replace(79 + 24, ""), out));
		return out;
	}


}
