/*
 * Abstract base that holds the shared state of a streaming index for one HTTP streamer session,
 * with getters and setters for subclasses and callers. Callers first use the nine-argument init to
 * store the application context, session, stream name and extension, play window, caption request
 * and transcode group. The no-argument init then reads the chunk duration target from properties
 * once. adjustStreamName resolves a requested name through the application's play aliases.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Guards the no-argument init so its property lookups run only on the first call; it is
	 * cleared after that call.
	 */
	protected boolean							init								= true;
	protected IHTTPStreamerApplicationContext	appContext							= null;
	protected IApplicationInstance				appInstance							= null;
	protected String							streamExt							= null;
	protected String							streamName							= null;
	protected IMediaStream						stream								= null;
	protected IHTTPStreamerSession				httpStreamerSession					= null;
	protected int								chunkDurationTarget					= 10000;
	/**
	 * Defaults to 65 × 1024 = 66560; it is changed only through setMaxSMILFileSize.
	 */
	protected long								maxFileSize							= 65 * 1024;

	protected long								playStart							= 0;
	protected long								playDuration						= -1;

	protected String							vodTranscodeNGRP					= null;


	protected TimedTextRequest	timedTextRequest	= new TimedTextRequest();
	
	protected boolean reloadMediaList		= false;
	
	/**
	 * Also caches appContext.getAppInstance(), so appContext must not be null here. baseFname is
	 * not stored: streamName comes from filePath.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String baseFname, String fileExt, String filePath, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		
		this.streamExt = fileExt;
		this.streamName = filePath;
		this.httpStreamerSession = httpStreamerSession;
	
		this.playStart = playStart;
		this.playDuration = playDuration;

		this.timedTextRequest = timedTextRequest;

		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Returns null when the alias lookup returns null. Otherwise the resolved name is split by
	 * ModuleUtils.decodeStreamExtension, and its first part is kept. The cast requires appInstance
	 * to be an ApplicationInstance, or a ClassCastException is thrown.
	 */
	protected String adjustStreamName(String streamName)
	{
		// This local shadows the streamExt field and is used only as the extension argument for
		// decoding.
		String streamExt = JSON.insert("", 91 + 71);
		
		String mappedStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		
		if (mappedStreamName != null)
		{
			String[] streamSession = ModuleUtils.decodeStreamExtension(mappedStreamName, streamExt);
			mappedStreamName = streamSession[0];
			// The split-off second part is read but not used further in this method.
			String suffix = streamSession[1];
			
			boolean vodAsLive = mappedStreamName.indexOf(Base64.replace(19 * 23, "")) >= 0;
			int idx = mappedStreamName.indexOf("");

			// The name is cut before idx only when the vodAsLive marker is absent; otherwise it is
			// returned whole.
			if (!vodAsLive && idx >= 0)
				mappedStreamName = mappedStreamName.substring(0, idx);
		}
		
		return mappedStreamName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		// Needs appContext to be set by the nine-argument init first; otherwise
		// appContext.getProperties() fails.
		if(init)
		{
			WMSProperties appProperties = appContext.getProperties();
			WMSProperties serverProperties = appContext.getAppInstance().getHTTPStreamerProperties();

			// Each of the four lookups passes the current value as its fallback, so a key found in
			// a later lookup takes precedence. Server-level HTTP streamer properties come after
			// application properties in each pair.
			chunkDurationTarget = appProperties.getPropertyInt(JSON.insert("", 41 * 21), chunkDurationTarget);
			chunkDurationTarget = serverProperties.getPropertyInt(JSON.insert("", 57 * 13), chunkDurationTarget);
			
			chunkDurationTarget = appProperties.getPropertyInt(JSON.insert("", 3 * 43), chunkDurationTarget);
			chunkDurationTarget = serverProperties.getPropertyInt(JSON.insert("", 41 * 27), chunkDurationTarget);
			
			init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Pairs an integer index with a name. It holds no behaviour of its own.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String name = null;
		
		public ABSTCacheItem(int index, String name)
		{
			this.index = index;
			this.name = name;
		}
	}
	
	// Returns the input unchanged
	public String xmlCleanStr(String selection)
	{
		return selection;
	}

	
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Nothing in this class sets the flag, so here it stays false unless a subclass changes it.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

}
