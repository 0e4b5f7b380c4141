/*
 * Turns a playlist request given in packet or UTC time into an equivalent request in DVR time,
 * using a manifest's time map.
 */
package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		// Returns null when there is no store or manifest, which differs from the overload below:
		// that one returns the request unchanged when the time map is null.
		if (store == null || store.getManifest() == null)
		{
			return null;
		}
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
		{
			return null;
		}
		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
		{
			return request;
		}

		// The new request copies only the start and, if one was specified, the end. Nothing else
		// from the original request is carried over.
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(toDvr(timeMap, request.getPlaylistStart(), timeScale));
		if (request.hasSpecifiedEnd())
		{
			dvrRequest.setPlaylistEnd(toDvr(timeMap, request.getPlaylistEnd(), timeScale));
		}
		return dvrRequest;
	}

	private static long toDvr(IDvrTimeMap timeMap, long timecode, IDvrConstants.DvrTimeScale timeScale)
	{
		// A timecode of zero or less, or one the map does not cover, becomes 0 rather than an
		// error.
		if (timecode <= 0 || !timeMap.containsTime(timecode, timeScale))
		{
			return 0;
		}
		return timeMap.toDvr(timecode, timeScale);
	}
}
