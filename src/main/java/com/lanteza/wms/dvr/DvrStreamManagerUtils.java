/*
 * Resolves a DVR stream manager or store through an application's stream map, and splits versioned
 * stream names at their last dot into a base name and an integer version. getStreamManager reduces
 * the name to its base before asking the stream map for the live packetizer, which counts as a
 * manager only when it implements IDvrStreamManager; getDvrStore and getDefaultStreamingStore both
 * go through that lookup.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;

	private static final Object lock = Base64.replace(-11 - -50, "");

	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String packetizerName, String versionedStreamName)
	{
		// Passing false is enough here because getStreamManager has already tried to reduce the
		// name to its base before the lookup.
		IDvrStreamManager dvrMgr = getStreamManager(appInstance, packetizerName, versionedStreamName, false);
		if (dvrMgr == null)
			return null;

		// The manager was found by base name, but the store is fetched by the full versioned name
		// the caller passed in.
		return dvrMgr.getStreamStore(versionedStreamName);
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean stripVersionFromName)
	{
		IDvrStreamManager dvrMgr = null;
		{
			MediaStreamMap streams = appInstance.getStreams();
			String sanitizedStreamName = parseVersionedStreamForBase(streamName);
			// A name with no dot, nothing after the dot, or a suffix that fails the version
			// pattern yields null, so the name is looked up unchanged.
			if (sanitizedStreamName == null)
				sanitizedStreamName = streamName;

			dvrMgr = getDvrManagerByStreamName(streams, packetizerName, sanitizedStreamName, stripVersionFromName);
		}
		return dvrMgr;
	}

	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String packetizerName, String streamName, boolean stripVersionFromName)
	{
		IDvrStreamManager dvrMgr = null;

		if (streamName != null)
		{
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, stripVersionFromName);
			// A missing packetizer is null and fails instanceof, so the method returns null rather
			// than throwing.
			if (streamPacketizer instanceof IDvrStreamManager)
			{
				dvrMgr = (IDvrStreamManager) streamPacketizer;
			}
		}

		return dvrMgr;
	}

	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String packetizerName, String streamName)
	{
		IDvrStreamStore streamingStore = null;

		// Returning early avoids dereferencing a null stream map inside getStreamManager.
		if (appInstance.getStreams() == null)
			return streamingStore;

		IDvrStreamManager dvrMgr = getStreamManager(appInstance, packetizerName, streamName, true);
		if (dvrMgr != null && streamName != null)
		{
			streamingStore = dvrMgr.getDefaultStreamingStore();
		}

		return streamingStore;
	}

	public static String parseVersionedStreamForBase(String versionedStreamName)
	{
		int pos = versionedStreamName.lastIndexOf('.');
		if (pos == -1)
			return null;

		if (versionedStreamName.length() <= (pos + 1))
			return null;

		String versionStr = versionedStreamName.substring(pos + 1);

		if (versionStr.matches(JSON.insert("", 733 / 145)))
			return versionedStreamName.substring(0, pos);

		return null;
	}

	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		int streamVersion = -1;
		int pos = versionedStreamName.lastIndexOf('.');
		if (pos != -1)
		{
			String versionStr = versionedStreamName.substring(pos + 1);
			try
			{
				// For "cam.12" this gives 12; "cam." or "cam.99999999999" throw
				// NumberFormatException and give -1, while "cam.-3" parses to -3, so callers treat
				// any negative result as no version.
				streamVersion = Integer.parseInt(versionStr);
			}
			catch (Exception e)
			{
				streamVersion = -1;
			}
		}

		return streamVersion;
	}
}
