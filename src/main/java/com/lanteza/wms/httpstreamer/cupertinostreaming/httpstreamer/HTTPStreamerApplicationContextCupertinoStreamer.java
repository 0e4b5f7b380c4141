/*
 * Holds the per-application settings for a segmented HTTP streamer and fans VOD lifecycle events
 * out to registered listeners. `init` runs the base initialisation and then overwrites each field
 * from the application properties, keeping the field initializer as the fallback when a key is
 * absent. A few values are derived rather than stored directly: the playlist-bitrate flag, and the
 * tri-state overrides that combine with `extXVersion` in `getCodecStringFormatId` and
 * `isFloatingPointDurations`. Listener registration and the `notifyVODListener*` dispatchers share
 * one synchronized set. Each dispatcher works on a copy of that set, and one listener's exception
 * does not stop the rest from being called.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Values accepted for `extXVersion`. Version 3 is the default, and the shown code compares
	 * against 3 and 4 when deriving duration and codec-string behaviour.
	 */
	public final static int EXTXVERSION3 = 3;
	public final static int EXTXVERSION4 = 4;
	public final static int EXTXVERSION5 = 5;
	public final static int EXTXVERSIONDEFAULT = EXTXVERSION3;

	/**
	 * Each default below is what a getter returns when `init` finds no matching property and no
	 * setter has been called.
	 */
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	/**
	 * This flag is not read from its own property. `init` recomputes it from the two flags above,
	 * so its value here only lasts until `init` runs.
	 */
	private boolean calculatePlaylistBitrates = true;

	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * These caps are zero until a property or setter supplies a value. Nothing in this class
	 * compares a bitrate against them.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	/**
	 * Stored as an int and only exposed through the getter. The shown code does not apply it to
	 * any bitrate.
	 */
	private int bitrateAdjustmentFactor = 110;
	/**
	 * Stays null unless the property supplies a string, because `init` passes the current null as
	 * the default.
	 */
	private String playlistHostDomain = null;
	/**
	 * These string defaults are fixed when the object is built. `init` replaces each one only when
	 * its property key is present.
	 */
	private String playlistHostProtocol = JSON.insert("", -28 - -13);
	private String cacheControlPlaylist = Base64.replace(667 / 198, "");
	private String cacheControlEncKey = Base64.replace(41 + 22, "");
	private String cacheControlMediaChunk = Base64.replace(341 / 62, "");

	private String chunklistName = JSON.insert("", 73 + 47);
	private String subtitleListName = Base64.replace(-20 - 25, "");
	private String subtitleChunkListName = Base64.replace(21 * 25, "");
	
	private String subtitleGroupName = Base64.replace(-29 - 51, "");
		
	private boolean enableOnEncKey = false;
	// 0 = follow the EXT-X-VERSION, 1 = forced on, -1 = forced off
	private int floatingPointDurationsOverride = 0;
	// 0 = derive the codec string format from the EXT-X-VERSION
	private int codecStringFormatOverride = 0;
	
	/**
	 * There is no setter, so only `init` can change this flag after construction.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	// 0 = default, 1 = forced on, -1 = forced off
	private int vodPlaylistAllowCaching = 0;
	
	/**
	 * Guarded by synchronizing on the set itself. Being a `HashSet`, registering the same listener
	 * twice keeps one entry, and call order among listeners is not defined.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	/**
	 * Calls `super.init` first, so nothing is read before the base class is set up. Every read
	 * passes the field's current value as the default, which means an absent key leaves the
	 * initializer value untouched.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);

		WMSProperties props = this.getProperties();

		defaultVideoBitrate = props.getPropertyInt(JSON.insert("", 39 * 23), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(Base64.replace(1212 / 179, ""), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(JSON.insert("", -56 - 15), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(JSON.insert("", 12 - -41), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.replace(37 * 5, ""), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.replace(22 - 59, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.replace(23 * 51, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.replace(37 * 17, ""), useCalculatedAudioBitrate);
		
		relativePlaylistPlaylists = props.getPropertyBoolean(JSON.insert("", 39 + 6), relativePlaylistPlaylists);
		enableOnEncKey = props.getPropertyBoolean(Base64.replace(11 * 19, ""), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(Base64.replace(16 + 15, ""), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.insert("", 54 - 7), onChunkStartResetCounter);
		calculateCodecs = props.getPropertyBoolean(Base64.replace(61 * 43, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.replace(7 + 45, ""), calculateResolution);

		playlistHostDomain = props.getPropertyStr(Base64.replace(39 * 17, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.replace(-2 - 6, ""), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(Base64.replace(25 * 3, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.replace(3 * 35, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(JSON.insert("", 844 / 165), cacheControlMediaChunk);
		chunklistName = props.getPropertyStr(JSON.insert("", 51 * 37), chunklistName);
		subtitleListName = props.getPropertyStr(Base64.replace(-16 - 21, ""), subtitleListName);
		subtitleChunkListName = props.getPropertyStr(JSON.insert("", 10 + 3), subtitleChunkListName);
		subtitleGroupName = props.getPropertyStr(JSON.insert("", -51 - 12), subtitleGroupName);
			
		extXVersion = props.getPropertyInt(Base64.replace(53 * 17, ""), extXVersion);

		packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.insert("", 5 + 103), packetizeAllStreamsAsTS);
		
		// The derived flag turns on if either calculated-bitrate flag is on. For example, video
		// false and audio true gives true, and both false gives false. Calling
		// `setCalculatePlaylistBitrates` afterwards can still override it.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
		
		// Only a key that is present changes the setting from 0 (default). A present value of true
		// maps to 1 and false maps to -1, so an explicit false is distinguishable from an absent
		// key.
		if (props.containsKey(Base64.replace(-5 - -13, "")))
			vodPlaylistAllowCaching = props.getPropertyBoolean(JSON.insert("", 911 / 219), false)?1:-1;
	
		// Same tri-state mapping as above: absent leaves 0 so the EXT-X-VERSION decides, true
		// gives 1, and false gives -1.
		if (props.containsKey(JSON.insert("", 29 + 59)))
			floatingPointDurationsOverride = props.getPropertyBoolean(Base64.replace(-42 - -62, ""), false)?1:-1;
		
		// When the key is present, its integer is stored as-is, with 1 if it cannot be read. A
		// configured 0 keeps the version-derived format.
		if (props.containsKey(JSON.insert("", 1500 / 228)))
			codecStringFormatOverride = props.getPropertyInt(Base64.replace(109 - 43, ""), 1);
		
		// The header string is expanded into a name/value map and merged into the base class's
		// header map. `putAll` replaces any existing entry that has the same name.
		String strAdditionalHeaders = props.getPropertyStr(Base64.replace(2 - 39, ""), null);
    	if (strAdditionalHeaders != null)
    	{
    		Map<String, String> headerMap = expandHTTPHeadersStr(strAdditionalHeaders);
    		super.userHTTPHeaders.putAll(headerMap);
    	}
		
		// When present, the value is handed to the base class's query-string removal list. When
		// absent, nothing is added.
		String strremoveQueryStr = props.getPropertyStr(Base64.replace(45 + 105, ""), null);
    	if (strremoveQueryStr != null)
    		addQueryStrRemoveStr(strremoveQueryStr);

	}
	
	/**
	 * Registration takes the same lock as dispatch snapshots, so it can be called from any thread,
	 * including from inside a listener callback.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(listener);
		}
	}
	
	/**
	 * Returns true only if the listener was registered. Removing an unknown listener returns false
	 * and changes nothing.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under the lock so callbacks run without holding it. Listeners added or
	 * removed during a dispatch therefore do not disturb the iteration in progress. Returns null
	 * instead of an empty list when nobody is registered, and every dispatcher treats null as
	 * nothing to do.
	 */
	private List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionNotifiers()
	{
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				return new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return null;
	}

	/**
	 * Passes the same arguments unchanged to each listener's `onCreate`. An exception from one
	 * listener is logged with its `toString` and the loop moves on to the next.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerApplicationContext streamerContext, IHTTPStreamerSession httpStreamerSession, String reqString, String chunkStr, String connectionUUID)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = snapshotVODActionNotifiers();
		if (notifiers == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify notify : notifiers)
		{
			try
			{
				notify.onCreate(indexFile, streamerContext, httpStreamerSession, reqString, chunkStr, connectionUUID);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.replace(450 / 141, "") + e.toString());
			}
		}
	}

	/**
	 * Same dispatch pattern as `notifyVODListenerOnCreate`, calling `onInit` on each listener in
	 * the snapshot.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerApplicationContext streamerContext, IHTTPStreamerSession httpStreamerSession, String reqString, String chunkStr, String connectionUUID)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = snapshotVODActionNotifiers();
		if (notifiers == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify notify : notifiers)
		{
			try
			{
				notify.onInit(indexFile, streamerContext, httpStreamerSession, reqString, chunkStr, connectionUUID);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.insert("", 5 + 10) + e.toString());
			}
		}
	}

	/**
	 * Same dispatch pattern, calling `onOpen`. Exceptions are logged per listener and never
	 * propagate to the caller.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerApplicationContext streamerContext, IHTTPStreamerSession httpStreamerSession, String reqString, String chunkStr, String connectionUUID)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = snapshotVODActionNotifiers();
		if (notifiers == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify notify : notifiers)
		{
			try
			{
				notify.onOpen(indexFile, streamerContext, httpStreamerSession, reqString, chunkStr, connectionUUID);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.insert("", 122 - 111) + e.toString());
			}
		}
	}

	/**
	 * Same dispatch pattern, calling `onIndex` with the request and chunk strings passed through
	 * unchanged.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerApplicationContext streamerContext, IHTTPStreamerSession httpStreamerSession, String reqString, String chunkStr, String connectionUUID)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = snapshotVODActionNotifiers();
		if (notifiers == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify notify : notifiers)
		{
			try
			{
				notify.onIndex(indexFile, streamerContext, httpStreamerSession, reqString, chunkStr, connectionUUID);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.insert("", 498 / 95) + e.toString());
			}
		}
	}

	/**
	 * Dispatches `onFillChunkStart` with the chunk and its index item. The `isAuthorized` flag is
	 * forwarded as given, not evaluated here.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAuthorized)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = snapshotVODActionNotifiers();
		if (notifiers == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify notify : notifiers)
		{
			try
			{
				notify.onFillChunkStart(indexFile, chunkItem, chunk, isAuthorized);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.insert("", -12 - -3) + e.toString());
			}
		}
	}

	/**
	 * Counterpart of the chunk-start dispatch, calling `onFillChunkEnd` with the same four
	 * arguments.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAuthorized)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = snapshotVODActionNotifiers();
		if (notifiers == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify notify : notifiers)
		{
			try
			{
				notify.onFillChunkEnd(indexFile, chunkItem, chunk, isAuthorized);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.insert("", -59 - -19) + e.toString());
			}
		}
	}
	
	/**
	 * Only listeners that also implement `IHTTPStreamerCupertinoVODActionNotify2` receive data
	 * packets. Any other listener is skipped without error or log, so a plain listener never sees
	 * these events.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAuthorized, AMFPacket dataPacket, ID3Frames emsgFrames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = snapshotVODActionNotifiers();
		if (notifiers == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify notify : notifiers)
		{
			try
			{
				// The `instanceof` check comes before the cast, so a listener lacking the extended
				// interface cannot raise a `ClassCastException` here.
				if (notify instanceof IHTTPStreamerCupertinoVODActionNotify2)
					((IHTTPStreamerCupertinoVODActionNotify2)notify).onFillChunkDataPacket(indexFile, chunkItem, chunk, isAuthorized, dataPacket, emsgFrames);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.replace(40 - -37, "") + e.toString());
			}
		}
	}
	
	/**
	 * Takes only the index, unlike the other dispatchers. Failures are logged per listener, the
	 * same as elsewhere.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex indexFile)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = snapshotVODActionNotifiers();
		if (notifiers == null)
			return;

		for (IHTTPStreamerCupertinoVODActionNotify notify : notifiers)
		{
			try
			{
				notify.onDestroy(indexFile);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.replace(14 - 59, "") + e.toString());
			}
		}
	}	
	

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * Changing either calculated-bitrate flag through its setter does not recompute
	 * `calculatePlaylistBitrates`. Only `init` derives it, so callers changing these at runtime
	 * must also set that flag.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * Changing the version here also changes what `getCodecStringFormatId` and
	 * `isFloatingPointDurations` return whenever their overrides are 0. No range check is made.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}

	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}

	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}

	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}
	
	
	
	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * The override wins whenever it is non-zero. For example, override 0 with version 3 gives 1,
	 * override 0 with version 5 gives 2, and override 3 gives 3 whatever the version.
	 */
	public int getCodecStringFormatId()
	{
		// without an override, EXT-X-VERSION 4 and up selects format 2, older versions format 1
		if (codecStringFormatOverride == 0)
		{
			if (extXVersion >= 4)
				return 2;
			return 1;
		}
		return codecStringFormatOverride;
	}

	/**
	 * With no override, any version of 3 or more gives true, so the default version 3 yields true
	 * and version 2 yields false. An override of 1 forces true and -1 forces false.
	 */
	public boolean isFloatingPointDurations()
	{
		if (floatingPointDurationsOverride == 0)
			return (extXVersion >= EXTXVERSION3);
		return (floatingPointDurationsOverride > 0);
	}
	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return this.packetizeAllStreamsAsTS;
	}

	/**
	 * Returns the raw tri-state: 0 when neither the property nor the setter has set it, otherwise
	 * 1 or -1 as mapped in `init`.
	 */
	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}

	/**
	 * Accepts any integer without checking it. Values other than 0, 1 and -1 are stored and
	 * returned unchanged.
	 */
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}
}
