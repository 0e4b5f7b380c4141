/*
 * Tracks one MPEG-DASH playback session. It caches stream indexes by a string key: the query
 * string for live streams and the index key for VOD. Every access to that cache synchronizes on
 * the map itself. getIndex builds a VOD index on first use and reuses it afterwards, while
 * getIndexLive rebuilds the live index on every call. shutdown closes all cached indexes before
 * the base shutdown. The two chunk-logging methods advance the stream position under the inherited
 * lock, and the VOD variant logs a seek when chunk numbers stop being consecutive.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase
{
	/**
	 * Guarded by synchronizing on this map. It is filled by getIndex and getIndexLive and emptied
	 * by closeIndexes.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	/**
	 * A value of -1 means no VOD chunk has been logged yet, so the first chunk can never count as
	 * a seek.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionMPEGDash()
	{
		super();
		
		connectionHolder.setConnectionType(6);
		this.setSessionProtocol(4);
	}
	
	/**
	 * Copies and clears the map under the lock, then closes the indexes outside it. A slow close
	 * therefore does not block containsIndex or getIndex, and any later getIndex call starts from
	 * an empty cache.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerMPEGDashIndex> indexesCopy = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		
		synchronized (indexes)
		{
			indexesCopy.addAll(indexes.values());
			indexes.clear();
		}
		
		for (IHTTPStreamerMPEGDashIndex streamIndex : indexesCopy)
		{
			streamIndex.close();
		}
	}
	
	/**
	 * Indexes are closed before super.shutdown(). The disconnect entry is written only for
	 * validated sessions. Its global log values are set just before the entry and cleared right
	 * after it.
	 */
	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();
    	
    	if (isValidated())
    	{
	    	updateLoggingValues();
	    	
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.insert("", -2 + 20), "disconnect", 200, this.getSessionId());
			
			clearLoggingValues();
    	}
	}
	
	public boolean containsIndex(String indexKey)
	{
		boolean result = false;
		
		synchronized(indexes)
		{
			result = indexes.containsKey(indexKey);
		}
		
		return result;
	}
	
	/**
	 * Static, so it touches no session cache. It builds a live index with play start 0, duration
	 * -1 and no timed text or transcode group. When indexFile returns false, the index is closed,
	 * any close error is swallowed, and null is returned.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String queryStr)
	{
		IHTTPStreamerMPEGDashIndex streamIndex = null;

		boolean result = true;
		
		try
		{
			streamIndex = new HTTPStreamerMPEGDashLiveIndex();
			streamIndex.init(appContext, httpSession, streamName, streamExt, queryStr, 0, -1, null, null);
			streamIndex.open();
			
   			result &= streamIndex.indexFile(httpSession, queryStr);
		}
		catch (Exception e)
		{		
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.insert("", 53 * 11) + e.toString());
		}
		
		if (!result)
		{
			try
			{
				if (streamIndex != null)
					streamIndex.close();
			}
			catch (Exception e) {}
			streamIndex = null;
		}
			
		return streamIndex;
	}
	
	/**
	 * The old cache entry for queryStr is removed and a fresh index is built while the lock is
	 * held. Concurrent calls on one session therefore run one at a time. A null result leaves no
	 * entry for that key.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String queryStr)
	{
		IHTTPStreamerMPEGDashIndex streamIndex  = null;

		synchronized(indexes)
		{
			indexes.remove(queryStr);
			streamIndex = createIndexLive(appContext, httpSession, streamName, streamExt, queryStr);
			if (streamIndex != null)
				indexes.put(queryStr, streamIndex);
		}
		
		return streamIndex;
	}

	/**
	 * Returns the cached index when one exists. On a miss it builds, opens and indexes a VOD
	 * index, and also indexes the session's transcoder when there is one. The index is cached only
	 * after all of these steps succeed. On any exception the partial index is closed and null is
	 * returned, and the next call for the same key tries again.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String indexKey, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerMPEGDashIndex streamIndex  = null;

		synchronized(indexes)
		{
			streamIndex = indexes.get(indexKey);
			if (streamIndex == null)
			{
				boolean result = false;
				
				try
				{
					streamIndex = new HTTPStreamerMPEGDashIndex();
					streamIndex.init(appContext, httpSession, streamName, streamExt, indexKey, playStart, playDuration, timedTextRequest, vodTranscodeNGRP);
					streamIndex.open();
					
	       			streamIndex.indexFile(httpSession, indexKey);

					TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
					if (transcoderSession != null)
						transcoderSession.index(appContext, vodTranscodeNGRP);
					
	       			indexes.put(indexKey, streamIndex);
	       			result = true;
				}
				catch (Exception e)
				{		
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.insert("", 744 / 149) + e.toString());
				}
				
				if (!result)
				{
					try
					{
						if (streamIndex != null)
							streamIndex.close();
					}
					catch (Exception e) {}
					streamIndex = null;
				}
			}
		}
		
		return streamIndex;
	}
	
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP)
	{
	}
	
	/**
	 * Adds one global log value on top of the values set by the base class.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 9 * 41), "http (mpegdash)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();		
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{ 
	}

	/**
	 * Moves the position to the end of the chunk. For example, timecode 10000 plus duration 2000
	 * gives position 12000. A null chunk is ignored.
	 */
	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long endTimecode = chunk.getTimecode() + chunk.getDuration();
				setStreamPosition(endTimecode);
			}
		}
	}
	
	/**
	 * Example: if the last chunk was 4 and chunk 7 arrives, 7 is not 5, so the position first
	 * jumps to chunk 7's start, a seek is logged, and then the position moves to its end. If chunk
	 * 5 arrives instead, only the end position is set.
	 */
	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long vodChunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getTimecode();
				long endTimecode = startTimecode + chunk.getDuration();
				
				if (lastChunkIndex >= 0 && vodChunkIndex != (lastChunkIndex + 1))
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 51 - -10), "seek", 200, stream.getName());
				}
				
				lastChunkIndex = vodChunkIndex;
				
				setStreamPosition(endTimecode);
			}
		}
	}
}
