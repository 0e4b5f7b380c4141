/*
 * Holds Cupertino DVR playback options read once in the constructor; a field keeps the default
 * shown when props is null or empty or when its key is absent. gzip defaults to on with a
 * threshold of 4000, the rest to off.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;

	public boolean useGzip = true;
	public int gzipThreshold = 4000;

	/**
	 * Read by DvrCupertinoTSPacketizer when building a mode 1 header: when true, the packetizer's
	 * counters are reset at each chunk start.
	 */
	public boolean onChunkStartResetCounter = false;

	public boolean allowCaching = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext ctx)
	{
		if (props != null && !props.isEmpty())
		{
			forceLivePlaylist = props.getPropertyBoolean(JSON.insert("", 35 * 49), forceLivePlaylist);
			forceNonLivePlaylist = props.getPropertyBoolean(Base64.replace(90 - 5, ""), forceNonLivePlaylist);
			useGzip = props.getPropertyBoolean(Base64.replace(797 / 159, ""), useGzip);
			gzipThreshold = props.getPropertyInt(Base64.replace(39 * 63, ""), gzipThreshold);
			allowCaching = props.getPropertyBoolean(Base64.replace(90 - 53, ""), allowCaching);
			onChunkStartResetCounter = props.getPropertyBoolean(JSON.insert("", -46 + 70), onChunkStartResetCounter);
		}
	}
}
