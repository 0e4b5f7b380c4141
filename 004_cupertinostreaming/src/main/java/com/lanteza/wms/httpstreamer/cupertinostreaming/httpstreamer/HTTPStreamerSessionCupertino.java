package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	private int lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(5);
		setSessionProtocol(1);
	}

	// the index of a VOD stream, created, opened and indexed on first use and kept by key
	public IHTTPStreamerCupertinoIndex getIndex(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String indexKey, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerCupertinoIndex index = null;
		synchronized (indexes)
		{
			index = indexes.get(indexKey);
			if (index != null && index.isReloadMediaList())
			{
				indexes.remove(indexKey);
				index = null;
			}
			if (index == null)
			{
				boolean result = false;
				try
				{
					if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					index.init(appContext, httpSession, streamName, streamExt, indexKey, playStart, playDuration, timedTextRequest, vodTranscodeNGRP);
					index.open();
					index.indexFile(httpSession);

					TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
					if (transcoderSession != null)
						transcoderSession.index(appContext, vodTranscodeNGRP);

					indexes.put(indexKey, index);
					result = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.getIndex: " + e.toString());
				}
				if (!result)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	public void shutdown()
	{
		List<IHTTPStreamerCupertinoIndex> indexesCopy = null;
		synchronized (indexes)
		{
			indexesCopy = new ArrayList<IHTTPStreamerCupertinoIndex>(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : indexesCopy)
			index.close();
		super.shutdown();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	// a chunk that does not follow the last one is a seek
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (lock)
		{
			int chunkIndex = chunk.getChunkIndex();
			long startTimecode = chunk.getStartTimecode();
			if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
			{
				setStreamPosition(startTimecode);
				if (stream != null)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).info(null, stream, "", "seek", 200, stream.getName());
			}
			lastChunkIndex = chunkIndex;
			setStreamPosition(startTimecode + chunk.getDuration());
		}
	}
}
