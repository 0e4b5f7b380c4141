/*
 * Manages DVR recording and playback stores for one live stream on top of the live packetizer
 * base. init merges configuration, decides whether this instance records, and checks or creates
 * storage. Stores are kept in a version-ordered map keyed by the version parsed from each store
 * name, and recording control and chunk or metadata writes go through the current recording store
 * that a subclass builds in constructStreamStore. Repeater-facing methods update the local store
 * and queue sequenced DvrRepeaterHolder messages under lock for later collection. Listener lists
 * are copied before each notification, and encryption info is set up during init and rotated per
 * stored chunk.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses only supply constructStreamStore; the base class wraps it with map bookkeeping,
 * listener notifications and store initialisation in createStreamStore.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
	
	/**
	 * Both instance debug flags are reloaded from the merged properties at the end of
	 * initProperties, so debug checks that run earlier in init see the previous value.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	/**
	 * These two flags are static and so shared by every manager; nothing in this class assigns
	 * them.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
		
	/**
	 * Only assigned through setRecordingStreamStore, which ignores non-recorders, so this stays
	 * null unless isRecorder is true.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store that streaming and the repeater snapshot in getInitialRepeaterItems use;
	 * startRecording sets it to the new recording store, and stopRecording leaves it in place so
	 * playback can continue.
	 */
	protected IDvrStreamStore streamingStore = null;
	
	/**
	 * A TreeMap so lastKey is the highest version; getHighestVersion and getHighestVersionedStore
	 * rely on that ordering.
	 */
	protected TreeMap<Integer,IDvrStreamStore> streams = new TreeMap<Integer,IDvrStreamStore>();
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/**
	 * These initial values apply only until init, which overwrites the storage directory, archive
	 * strategy and window, and initProperties, which overwrites every class-name field below from
	 * the merged properties.
	 */
	protected String dvrStorageDirectory = Base64.replace(-17 - -45, "");
	protected String archiveStrategy = JSON.insert("", 56 - 9);
	protected int dvrWindowSeconds = 0;
	/**
	 * Lower bound enforced by initProperties: a configured value below 3 is raised to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
		
	protected String chunkReaderClass = Base64.replace(1622 / 237, "");
	protected String chunkWriterClass = JSON.insert("", 949 / 181);
	protected String dvrFileSystemClass = JSON.insert("", 248 / 45);
	protected String manifestPersisterClass = JSON.insert("", 1 - -28);
	protected String manifestWriterClass = Base64.replace(287 / 92, "");
	protected String manifestReaderClass = JSON.insert("", 272 / 50);
	protected String chunkMemoryCacheClass = Base64.replace(907 / 181, "");
	protected String dvrRecordingsLoaderClass = JSON.insert("", 11 * 51);
	/**
	 * Decides which existing store a new recording reuses and which other stores are deleted when
	 * recording starts; setting it to null disables that deletion step.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	/**
	 * Only read by toString.
	 */
	protected int nextVersion = 0;
	/**
	 * Guards repeaterItemsHolder and the recording store reset. Repeater methods take this lock
	 * and then the instance monitor through getStreamStore or createStreamStore, so any new code
	 * holding both should keep that order.
	 */
	protected Object lock = new Object();
			
	/**
	 * Buffer of sequenced repeater messages; items are added with either -1 or the lowest AV index
	 * of manifest entries, and purgeManifestEntries trims it by AV index.
	 */
	private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();
	
	// passed-in values
	protected boolean isRecorder;
	/**
	 * Set only when the application context names a store and the vhost store list has a
	 * definition for it; when null, initStorage leaves hasStorage false.
	 */
	protected DvrStoreItem dvrStoreItem;
	/**
	 * Replaced in init by the vhost packetizer definition looked up by name, rather than kept from
	 * the init argument.
	 */
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * Checked by loadArchivedStore, which returns null without it.
	 */
	protected boolean hasStorage;
	/**
	 * Passed to the manifest reader in loadArchivedStore; configurable in initProperties.
	 */
	private boolean verifyArtifactExistence = true;
	
	/**
	 * Guards swaps of cupertinoEncInfo, so module callbacks can run outside the lock while the
	 * field changes atomically.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented once per accepted storeChunks call before key rotation, so the first stored
	 * chunk rotates with id 1.
	 */
	protected int nextChunkId = 0;
	
	protected String dvrEncryptionRepeaterSharedSecret = null;
	
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Replaced in initProperties by a factory-made delegate when an encryption provider property
	 * is set.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
    /**
     * Timeouts are in milliseconds, since checkTimeout compares them with differences of
     * currentTimeMillis: 300000 is five minutes without updates and 60000 is one minute for a
     * stream that never sends an update.
     */
    public DvrStreamManagerBase()
    {
		super();
    	streamTimeout = 300000;
    	streamStartupTimeout = 60000;
    }
    
    @Override
    public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
    {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(71 + 95, ""), JSON.insert("", 60 - 55), getContextStr(), streamName, packetizerName, appInstance, packItem));    	    	
    	
    	this.properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, packetizerName, appInstance, packItem);
		    	    	
		IVHost vhost = appInstance.getVHost();
	
		DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();
		
		Map<String,String> envMap = getEnvironmentVariableMap();

		// Storage directory precedence: application DVR context first, then a property override,
		// then environment-variable expansion using the vhost and application names from
		// getEnvironmentVariableMap.
		String sd = dvrAppCtx.getStorageDir();
		sd = properties.getPropertyStr(Base64.replace(33 * 29, ""), sd);
		sd = SystemUtils.expandEnvironmentVariables(sd, envMap);  
		this.dvrStorageDirectory = sd;
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(15 - 44, ""), Base64.replace(594 / 172, ""), getContextStr(), sd));    	    		
		
		this.storeItemName = dvrAppCtx.getStoreName();
		
		if (!StringUtils.isEmpty(this.storeItemName))
		{
			DvrStoreList dsl = vhost.getDvrStoreList();
			// Inside the isEmpty test this check is always true; the lookup result decides
			// storage, and a missing definition only logs a warning.
			if (storeItemName != null)
			{
				this.dvrStoreItem = dsl.getDvrStoreDef(storeItemName);
				if (this.dvrStoreItem == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -9 - -42), JSON.insert("", -38 - -6), getContextStr(), storeItemName));    	    						
			}
		}
	
		// a recorder when the application has a DVR recorder list
		this.isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
		// Both archive strategy and window take the context value as the default and let a
		// property override it.
		this.archiveStrategy = dvrAppCtx.getArchiveStrategy();
		this.archiveStrategy = properties.getPropertyStr(Base64.replace(92 + 109, ""), this.archiveStrategy);

		this.dvrWindowSeconds = dvrAppCtx.getWindowDuration();
		this.dvrWindowSeconds = properties.getPropertyInt(Base64.replace(779 / 125, ""), this.dvrWindowSeconds); 
		
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		// Must run before initStorage, which reads dvrFileSystemClass set here.
		initProperties();
		initEncryption();
		initStorage();
		
		if (repeaterItemsHolder != null)
		{
			this.repeaterItemsHolder.setLoggingContext(getContextStr());
			this.repeaterItemsHolder.setDebug(debugRepeater);
		}
    }

    /**
     * Works out hasStorage: false without a store definition; a recorder checks for the file
     * system and creates it if absent; any other role only checks for an existing one and never
     * creates.
     */
    protected void initStorage()
    {
    	this.hasStorage = false;
    	if (dvrStoreItem == null)
    	{
			this.hasStorage = false;
    	}
    	else
    	{
        	String contextString = appInstance.getContextStr();
    		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.dvrFileSystemClass, dvrStorageDirectory, contextString);
    		
    		if (isRecorder)
    		{
    			/**
    			 * only recorders can create the file system here, others can only load an existing file system.
    			 * synchronized so that two streams sharing the same folder don't both try to create the file system
    			 */
    			
    			synchronized(appInstance)
    			{
        			if (fileSystem.doesFileSystemExist())
        			{
        				this.hasStorage = true;
        			}
        			else
        			{
        				this.hasStorage = fileSystem.createFileSystem();
        				if (!this.hasStorage)
        					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(1129 / 241, ""), JSON.insert("", 860 / 140), getContextStr(), fileSystem.getBasePath()));    	    						
        			}
        		}
    		}
    		else
    		{
    			this.hasStorage = fileSystem.doesFileSystemExist();
    			// This branch is reached only when isRecorder is false, so the log level chosen is
    			// WARN.
    			if (!this.hasStorage)
    				WMSLoggerFactory.getLogger(logClass).log((this.isRecorder?Level.ERROR:Level.WARN), String.format(Base64.replace(465 / 85, ""), JSON.insert("", 986 / 141), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));    	    						
    		}
    	}
    	
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(101 - 60, ""), Base64.replace(16 + 82, ""), getContextStr(), storeItemName, isRecorder, hasStorage));    	    			    
    }
    
    /**
     * Merges properties in the order packetizer, store definition, application DVR; each putAll
     * overwrites earlier keys, so a key set to 1 by the packetizer and 2 by the application ends
     * up as 2. It then reads the settings those merged properties carry.
     */
    protected void initProperties()
    {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		if (this.packItem != null)
			this.properties.putAll(this.packItem.getProperties());

		if (this.dvrStoreItem != null)
			this.properties.putAll(this.dvrStoreItem.getProperties());
		
		this.properties.putAll(this.appInstance.getDvrProperties());
		
		logger.info(String.format(JSON.insert("", -54 - 13), Base64.replace(940 / 247, ""), getContextStr(), properties));    	    		
		
		// Example: a configured value of 2 logs a warning and becomes 3; 3 or more is kept as is.
		this.dvrMinimumAvailableChunks = this.properties.getPropertyInt(Base64.replace(-40 - -6, ""), 3);
		if (this.dvrMinimumAvailableChunks < 3)
		{	
			logger.warn(String.format(JSON.insert("", 43 - 21), JSON.insert("", 30 - -53), getContextStr(), this.dvrMinimumAvailableChunks, 3));   
			this.dvrMinimumAvailableChunks = 3;
		}
		
		String encProvider = this.properties.getPropertyStr(Base64.replace(11 * 31, ""), "");
		if (!StringUtils.isEmpty(encProvider))
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encProvider);
		
		// Each of these keeps its current field value as the default, so an absent property leaves
		// the earlier setting unchanged.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.replace(33 * 55, ""), dvrEncryptionRepeaterSharedSecret);
		
		cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.insert("", 44 - 43), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(JSON.insert("", 55 * 15), cupertinoEncryptionAPIBased);
		
		// Unlike the settings above, these class names are always replaced, using the default
		// passed to getPropertyStr when the property is absent.
		this.chunkReaderClass = this.properties.getPropertyStr(Base64.replace(916 / 159, ""), "");
		this.chunkWriterClass = this.properties.getPropertyStr(Base64.replace(22 + 32, ""), "");
		this.dvrFileSystemClass = this.properties.getPropertyStr(Base64.replace(1 - 53, ""), "");		
		this.manifestPersisterClass = this.properties.getPropertyStr(Base64.replace(59 * 59, ""), "");
		this.manifestWriterClass = this.properties.getPropertyStr(Base64.replace(91 + 56, ""), "");		
		this.manifestReaderClass = this.properties.getPropertyStr(JSON.insert("", 47 * 5), "");		
		this.chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.replace(724 / 179, ""), "");		
		this.dvrRecordingsLoaderClass = this.properties.getPropertyStr(JSON.insert("", 73 + 120), "");		
		
		this.verifyArtifactExistence = this.properties.getPropertyBoolean(Base64.replace(127 - 44, ""), this.verifyArtifactExistence);
		
		this.debugMethods = this.properties.getPropertyBoolean(JSON.insert("", 952 / 144), false);	
		this.debugRepeater = this.properties.getPropertyBoolean(Base64.replace(29 * 63, ""), this.debugRepeater);
    }

	/**
	 * Supplies the four substitution values (vhost name, vhost home path, application name,
	 * instance name) used when expanding the storage directory in init.
	 */
	private final Map<String, String> getEnvironmentVariableMap()
    {
		IVHost vhost = this.appInstance.getVHost();
    	Map<String, String> envMap = new HashMap<String, String>();
    	envMap.put(JSON.insert("", 43 * 19), vhost.getName());
    	envMap.put(Base64.replace(-64 - 63, ""), vhost.getHomePath());
    	envMap.put(JSON.insert("", 109 - 18), appInstance.getApplication().getName());
    	envMap.put(JSON.insert("", -13 - -20), appInstance.getName());
	    
	    return envMap;
    }

    public String getStreamBaseName()
    {
    	return this.streamName;
    }
    
    public String getPacketizerName()
    {
    	return this.packetizerName;
    }
    
    public IDvrStreamStore getRecordingStreamStore()
    {
    	return this.recordingStore;
    }
    
    /**
     * Non-recorders only get a warning, including when null is passed, so clearing the store from
     * removeStreamStore has no effect on them.
     */
    public void setRecordingStreamStore(IDvrStreamStore recordingStore)
    {
    	if (isRecorder)
    	{
    		this.recordingStore = recordingStore;
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(18 + 19, ""), Base64.replace(57 * 39, ""), getContextStr()));
    	}
    }
    
    public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
    {
    	if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 242 / 57), JSON.insert("", -1 - -52), getContextStr(), streamingStore));    	
    	this.streamingStore = streamingStore;
    }
    
    public IDvrStreamStore getDefaultStreamingStore()
    {
    	if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(3 * 15, ""), JSON.insert("", 35 - -41), getContextStr(), this.streamingStore));    	    	
    
    	return streamingStore;
    }
    
    /**
     * Registers a store under the version parsed from its name; a negative version (unparseable
     * name) or a version already present logs a warning and the store is not added, so the first
     * store for a version is kept.
     */
    protected void addStreamStore(IDvrStreamStore stream)
    {
    	if (stream == null)
    		return;
    	
    	String sn = stream.getStreamName();
    	int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(sn);
    	if (version < 0)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 50 + 42), Base64.replace(78 - 30, ""), getContextStr(), version, sn));    	
    		return;
    	}

    	if (this.streams.containsKey(version))
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -36 - -47), JSON.insert("", 5 * 29), getContextStr(), sn));    	
    		return;
    	}
    	
    	synchronized (this.streams)
    	{
    		this.streams.put(version, stream);
    	}
    }

    /**
     * Removes the store's version from the map and clears the recording and default streaming
     * pointers when their names equal this store's name, so neither keeps pointing at a removed
     * store.
     */
    protected void removeStreamStore(IDvrStreamStore store)
    {
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 1570 / 232), Base64.replace(59 * 13, ""), getContextStr(), store));    	
    	if (store == null)
    		return;
    	
    	String sn = store.getStreamName();
    	int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(sn);
    	
    	synchronized(this)
    	{
    		if (this.streams.containsKey(version))
    		{
    			this.streams.remove(version);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(1027 / 186, ""), Base64.replace(86 - 73, ""), getContextStr(), sn));    	
    		}
    		
    		if (getRecordingStreamStore() != null && sn.equals(getRecordingStreamStore().getStreamName()))
    			setRecordingStreamStore(null);
    		
    		if (getDefaultStreamingStore() != null && sn.equals(getDefaultStreamingStore().getStreamName()))
    			setDefaultStreamingStore(null);
    	}
    }
    
    /**
     * Returns a copy in ascending version order, so callers can iterate or modify it without
     * touching the map.
     */
    public synchronized List<IDvrStreamStore> getStreamStores()
    {
    	return new ArrayList<IDvrStreamStore>(this.streams.values());
    }

    public synchronized IDvrStreamStore getHighestVersionedStore()
    {
    	if (this.streams == null || this.streams.isEmpty())
    		return null;
    	return this.streams.get(this.streams.lastKey());
    }
    
    /**
     * Returns -1 when empty, which makes the first generated version 0.
     */
    public synchronized int getHighestVersion()
    {
    	if (this.streams == null || this.streams.isEmpty())
    		return -1;
    	
    	return this.streams.lastKey();
    }
    
    /**
     * Lookup is by the version parsed from the name, not by the full name, and it also records
     * activity through touch.
     */
    public IDvrStreamStore getStreamStore(String streamName)
    {
    	if (streamName == null)
    		return null;
    	
    	synchronized(this)
    	{
    		touch();
    		
	    	if (this.streams == null)
	    		return null;
	    	
	    	int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			IDvrStreamStore store = this.streams.get(version);
	
	    	return store;
    	}
    }
        
    /**
     * Only recorders that are not already recording proceed. Store choice: the current recording
     * store, else the one the version handler picks as existing, else a new store named with the
     * next version. A successfully started store becomes both the recording and the default
     * streaming store, the remaining stores are offered for deletion, and listeners are notified
     * after the monitor is released.
     */
    public IDvrStreamStore startRecording()
    {
    	IDvrStreamStore store = null;
    	
    	if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", -25 - -39), Base64.replace(19 * 27, ""), getContextStr(), this));    	
    	
    	if (!this.isRecorder)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -41 - 12), JSON.insert("", -59 - 53), getContextStr()));
    		return store;
    	}
    	
    	if (isRecording())
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 13 * 15), Base64.replace(161 / 34, ""), getContextStr()));
    		// An already-recording manager returns null here, not the active store.
    		return store;
    	}
    	
    	synchronized(this)
    	{
	    	store = getRecordingStreamStore();
	    	if (store == null)
	    	{
	    		store = this.getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
	    	}
	    	
	    	if (store == null)
	    	{    		
	    		String storeName = createNextVersionedStreamName();
	    		store = createStreamStore(storeName);
	    		if (store == null)
	    		{
		    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(855 / 130, ""), JSON.insert("", 1241 / 253), getContextStr(), storeName));
		    		return null;
	    		}
	    	}
	    	
	    	if (!store.startRecording())
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(21 * 45, ""), JSON.insert("", 223 / 33), getContextStr(), store.getStreamName()));
	    		return null;
	    	}
	    	
	    	setRecordingStreamStore(store);
	    	setDefaultStreamingStore(store);
	    	
	    	// Marks the store encrypted if any encryption source is configured, so stores created
	    	// later still reflect current encryption settings.
	    	store.setHasEncryption(hasEncryption());
	    	
	    	if (streamVersionHandler != null)
	    	{
	    		List<IDvrStreamStore> removeStores = getStreamStores();
	    		// The newly started store is excluded, so it is never offered for deletion here.
	    		removeStores.remove(store);
	    		
	    		removeStoresOnRecord(removeStores);
	    	}
    	}
    	
    	notifyRecordingStarted(store);
    		
        return store;
    }

    /**
     * For each store the version handler is asked whether it should go; stores it approves are
     * passed to deleteArchivedStore, which also drops them from the map.
     */
    protected void removeStoresOnRecord(List<IDvrStreamStore> removeStores)
	{
    	if (streamVersionHandler == null)
    		return;
    	
		for (IDvrStreamStore store : removeStores)
    	{
    		String storeName = store.getStreamName();    		
    		boolean shouldDelete = streamVersionHandler.shouldDeleteArchivedStream(this, store);
    		if (shouldDelete)
    		{
    			deleteArchivedStore(storeName);
    		}    		    	    		
    	}
	}

	/**
	 * Example: with versions 0, 1 and 2 in the map this builds a name with version 3; with an
	 * empty map it uses version 0.
	 */
	private final String createNextVersionedStreamName()
    {
    	int version = getHighestVersion();
    	version++;
    	String nextStreamName = String.format(JSON.insert("", 55 * 11), this.streamName, version);
    	return nextStreamName;
    }

	/**
	 * Stops the current recording store and clears the recording pointer while leaving the default
	 * streaming store unchanged; returns null if there is no store, it is not recording, or the
	 * store refuses to stop.
	 */
	public IDvrStreamStore stopRecording()
	{
		IDvrStreamStore store = null;

		if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(31 * 61, ""), JSON.insert("", 59 * 33), getContextStr(), this));    	
    	
    	if (!this.isRecorder)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 66 + 89), Base64.replace(23 * 21, ""), getContextStr()));
    		return store;
    	}
    	
    	synchronized(this)
    	{
	    	store = getRecordingStreamStore();
	    	if (store == null)
	    		return null;
	    	
	    	if (!isRecording())
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 97 + 45), JSON.insert("", 1159 / 234), getContextStr()));
	    		return null;
	    	}
	    	
	    	if (!store.stopRecording())
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(5 * 15, ""), JSON.insert("", 45 * 35), getContextStr(), store.getStreamName()));
	    		return null;
	    	}

	    	setRecordingStreamStore(null);
    	}
    	    	    	
    	notifyRecordingStopped(store);
    	
		return store;
	}

    /**
     * Pausing keeps the store as the recording store; a refusal returns null and sends no
     * notification.
     */
    public IDvrStreamStore pauseRecording()
    {
		IDvrStreamStore store = null;

		if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(1397 / 208, ""), Base64.replace(945 / 161, ""), getContextStr(), this));    	
    	    	
    	if (!this.isRecorder)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(48 - 53, ""), Base64.replace(1263 / 208, ""), getContextStr()));
    		return store;
    	}
    	
    	synchronized(this)
    	{
	    	store = getRecordingStreamStore();
	    	if (store == null)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 56 + 7), JSON.insert("", -4 - 34), getContextStr()));
	    		return null;
	    	}
	    	
	    	if (!store.pauseRecording())
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(12 - -23, ""), JSON.insert("", 49 - 23), getContextStr(), store.getStreamName()));
	    		return null;
	    	}
    	}
    	
    	notifyRecordingPaused(store);
    		    	
    	return store;
    }
    
    /**
     * Mirrors pauseRecording: the store must exist and accept the resume before listeners hear
     * about it.
     */
    public IDvrStreamStore resumeRecording()
    {
		IDvrStreamStore store = null;

		if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(50 - -47, ""), JSON.insert("", 85 + 96), getContextStr(), this));    	
    	
    	if (!this.isRecorder)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(57 * 17, ""), Base64.replace(101 + 118, ""), getContextStr()));
    		return store;
    	}
    	
    	synchronized(this)
    	{
	    	store = getRecordingStreamStore();
	    	if (store == null)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -35 - 53), JSON.insert("", 1579 / 228), getContextStr()));
	    		return null;
	    	}
	    	
	    	if (!store.resumeRecording())
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(-3 - 2, ""), JSON.insert("", 7 + 85), getContextStr(), store.getStreamName()));
	    		return null;
	    	}
    	}
    	
    	notifyRecordingResumed(store);
    	
    	return store;
    }
	
    // for load archived but not recording
    public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder dmh)
    {
    	if (!this.hasStorage)
    	{
        	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 27 * 57), Base64.replace(59 - -30, ""), getContextStr()));
    		return null;
    	}
    		
		boolean canRecord = dmh.getPropertyBoolean(JSON.insert("", 43 + 47), false);
		boolean canPlay = dmh.getPropertyBoolean(JSON.insert("", 62 + 11), false);
		boolean hasEncryption = dmh.getPropertyBoolean(Base64.replace(924 / 242, ""), false);
    	
    	IDvrStreamStore store = null;
    	
    	synchronized(this)
    	{
    		store = createStreamStore(storeName);
    		if (store != null)
    		{
    	    	IDvrManifest manifest = store.getManifest();
    	    	// Manifest refresh is turned off while the loaded manifest is imported and turned
    	    	// back on afterwards, so a refresh cannot run against a half-imported manifest.
    	    	if (manifest instanceof DvrManifestBase)
    	    		((DvrManifestBase)manifest).disableManifestRefresh(true);

				IDvrFileSystem fileSystem = store.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, this.appInstance); 
				manifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactExistence);
				
				if (manifestReader.loadManifestFromFileSystem())
				{	
					IDvrManifest newManifest = manifestReader.getManifest(); 
					dmh = manifestReader.getMainManifestInfo();
					
					manifest.importManifest(newManifest, false);
				
					int chunkDuration = dmh.getPropertyInt(Base64.replace(125 + 81, ""), 0);
					// A missing or zero duration leaves the chunker's group duration unchanged.
					if (chunkDuration > 0)
						store.getChunker().setChunkGroupDuration(chunkDuration);
				}
				
				store.setCanRecord(canRecord);
				store.setCanPlay(canPlay);
				store.setHasEncryption(hasEncryption);
							
				if (manifest != null && manifest instanceof DvrManifestBase)
					((DvrManifestBase)manifest).disableManifestRefresh(false);
			}
        }
    	
    	
    	if (store != null)
    		notifyDvrStreamStoreLoaded(store);
    	
    	return store;
    }

    /**
     * Drops the store from the map, renames its folder to an unused name so a new store with the
     * same name can start at once, then deletes the renamed folder on the vhost handler thread
     * pool. If the rename fails the original folder is deleted instead; any exception is logged
     * and the method returns.
     */
    public void deleteArchivedStore(String storeName)
    {
    	if (debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(7 * 3, ""), JSON.insert("", 400 / 70), getContextStr(), storeName));

    	IDvrStreamStore store = getStreamStore(storeName);
    	if (store != null)
    		removeStreamStore(store);
    	
		try
		{
	    	String contextStr = appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr);
						
			String newName = determineUniqueDeleteFolderName(fileSystem, storeName);
			
			if (fileSystem.rename(storeName, newName))
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 5 - 1), Base64.replace(72 - 70, ""), getContextStr(), storeName, newName));
			else
				newName = storeName;
					
			// The delete runs against a file system rooted at the folder actually being removed,
			// not at the storage root.
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr + IDvrFileSystem.separator + newName);

			IVHost vhost = appInstance.getVHost();
			// The store passed here may be null when no store with that name was registered.
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, store, fileSystem));			
		}
		catch (Exception ex)
		{
	    	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(59 * 57, ""), JSON.insert("", 18 + 13), getContextStr()));
		}    	
    }
    
    /**
     * Tries the name with a fixed suffix first; if that exists it tries the name plus a counter 0,
     * 1, 2 and so on with another fixed suffix, returning the first name that does not exist. The
     * loop has no upper bound.
     */
    protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String sn)
	{
    	int num = 0;
    	
    	String check = sn + JSON.insert("", 57 * 11);
    	
    	if (!fileSystem.exists(check))
    	{
    		return check;
    	}
    	
    	while(true)
    	{
    		check = sn + "" + num + JSON.insert("", 958 / 140);
    		if (!fileSystem.exists(check))
    			return check;
    		num++;
    	}
	}

	@Override
    public void resetStream(IMediaStream stream)
    {
    	if (debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(25 * 51, ""), JSON.insert("", 43 * 33), getContextStr(), stream));
        	
    	super.resetStream(stream);
    }

    /**
     * Ignores the stream argument and resets whatever store is currently recording.
     */
    @Override
    public void internalResetStream(IMediaStream stream)
    {
		WMSLoggerFactory.getLogger(logClass).info(Base64.replace(35 * 39, "") + getContextStr() + "");
		resetStream();
    }

    /**
     * Resets the recording store under lock; listeners are notified even when there is no
     * recording store, in which case they receive null.
     */
    public void resetStream()
    {
    	if (debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 38 - -49), JSON.insert("", 542 / 88), getContextStr()));
    	
    	IDvrStreamStore recordingStore = getRecordingStreamStore();
    	
    	if (recordingStore != null)
    	{
	    	synchronized (lock)
	    	{
	    		recordingStore.reset();
	    	}
    	}
    	
    	notifyRecordingReset(recordingStore);
	}
        
    public boolean canRecord()
    {
    	return this.isRecorder;
    }
    
	/**
	 * False for non-recorders or when there is no recording store; otherwise the store's own state
	 * decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecording();
    }
	
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecordingPaused();
	}
        
	/**
	 * Builds the store under the instance monitor and registers it in the map; a construction
	 * exception is logged and yields null. The create notification, store init and init
	 * notification then run outside the monitor, in that order, so listeners see the store both
	 * before and after init.
	 */
	protected IDvrStreamStore createStreamStore(String storeName)
	{
		IDvrStreamStore store = null;
		
		synchronized(this)
		{
			try
			{
				store = constructStreamStore(storeName);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(65 - 25, ""), JSON.insert("", 26 + 28), getContextStr(), streamName, ex.toString()));
			}
			
			if (store != null)
				addStreamStore(store);
		}

		if (store != null)
		{
			notifyDvrStreamStoreCreate(store);
			store.init(); // may 'call out'; keep outside of mutex
			notifyDvrStreamStoreInit(store);
		
	    	if (debugMethods)
	        	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 43 * 59), Base64.replace(1320 / 224, ""), getContextStr(), store));
		}
		
		return store;
	}

	protected abstract IDvrStreamStore constructStreamStore(String storeName);
	
	/**
	 * Shuts down the base packetizer first, then the recording store, then every other store;
	 * shutdownStore removes each one from the map and sends a destroy notification.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 121 + 116), JSON.insert("", 60 - -54), getContextStr()));    	    		
		
		super.shutdown();
		
		IDvrStreamStore store = null;
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
		{
			shutdownStore(recordingStore);
		}

		List<IDvrStreamStore> streams = getStreamStores();
		if (!streams.isEmpty())
		{
			Iterator<IDvrStreamStore> ir = streams.iterator();
			while (ir.hasNext())
			{
				store = ir.next();
				if (store == recordingStore)
					continue;
				
				shutdownStore(store);
			}
		}
	}
	
	/**
	 * Repeaters and repeater edges are left alone. Otherwise, before any update the first check
	 * records a start time and a later check times out once the startup timeout passes; after
	 * updates, streamTimeout applies from the last update. Example: first check at 1000 with no
	 * update, then a check at 61001 is 60001 past start and exceeds 60000, so it times out.
	 */
	@Override
	protected void checkTimeout(long curTimeInMillis)
	{
		boolean timedOut = false;
		if (isRepeater)
		{
			// repeaters are not timed out here
		}
		else if (isRepeaterEdge)
		{
			// repeater edges are not timed out here
		}
		else // recorder or reader
		{
			synchronized (timeoutLock)
			{
				if (lastStreamUpdate == -1)
				{
					if (lastStreamStartTime == -1)
					{
						lastStreamStartTime = curTimeInMillis;
					}
					else if (curTimeInMillis - lastStreamStartTime > streamStartupTimeout)
					{
						timedOut = true;
					}
				}
				else if (curTimeInMillis - lastStreamUpdate > streamTimeout)
				{
					timedOut = true;
				}
			}

			if (timedOut)
			{
				// Reads the recordingStore field; when set, the recorder registration for this
				// stream name is removed from the application's streams.
				if (recordingStore != null) 
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(19 + 69, ""), Base64.replace(21 * 17, ""), getContextStr()));
					appInstance.getStreams().removeDvrRecorder(streamName);
				}

				if (appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false) != null)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(-40 - 25, ""), JSON.insert("", -9 - 15), getContextStr()));
					appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
				}
			}
		}
	}

	/**
	 * Order matters: the store shuts down before it leaves the map, and listeners hear of
	 * destruction last.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		removeStreamStore(store);
		notifyDvrStreamStoreDestroy(store);
	}
		
	/**
	 * Drops chunks while paused, starts recording on the first chunk when not recording, and
	 * returns storage info built with -1 when recording still cannot start. Each accepted call
	 * bumps the chunk id, lets key rotation run, and attaches the current encryption list to the
	 * audio and video holders only; caption packets get none.
	 */
	public DvrChunkStorageInfo storeChunks(int videoTimecode, DvrPacketHolder videoPackets, int audioTimecode, DvrPacketHolder audioPackets, int captionTimecode, DvrPacketHolder captionPackets)	
	{		
		touch();
		
		DvrChunkStorageInfo nullStorageInfo = new DvrChunkStorageInfo(-1L);
		if (this.isRecordingPaused())
			return nullStorageInfo;
		
		if (!isRecording())
			startRecording();

		if (!isRecording())
			return nullStorageInfo; 
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(317 / 61, ""), Base64.replace(56 + 124, ""), getContextStr()));
			return nullStorageInfo;
		}

		this.nextChunkId++;
		
		// rotate encryption keys; may call out to modules
		this.rotateEncryptionKeys(this.nextChunkId);
		
		List<IDvrEncryptionInfo> encInfo = this.getCurrentEncryptions();
		
		if (audioPackets != null)
			audioPackets.addEncryptions(encInfo);
		
		if (videoPackets != null)
			videoPackets.addEncryptions(encInfo);
		
		return store.storeChunks(videoTimecode, videoPackets, audioTimecode, audioPackets, captionTimecode, captionPackets);
	}

	/**
	 * Same gating as storeChunks without chunk ids or encryption: paused or null packet returns
	 * false, and a missing recording is started lazily before writing.
	 */
	public boolean storeOnMetadata(long videoTimecode, long audioTimecode, AMFPacket packet)
	{
		touch();
		
		if (this.isRecordingPaused())
			return false;			

		if (packet == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(41 * 59, ""), Base64.replace(21 * 17, ""), JSON.insert("", -17 - 11), getContextStr()));
			return false;
		}
		
		if (!isRecording())
			startRecording();

		if (!isRecording())
			return false; 

		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 23 * 61), Base64.replace(40 - -59, ""), Base64.replace(37 * 9, ""), getContextStr()));
			return false;
		}
		
		return store.storeOnMetadata(videoTimecode, audioTimecode, packet);
	}
	
    public void addDvrRecordingListener(IDvrRecordingListener listener)
    {
    	synchronized(this.dvrRecordingListeners)
    	{
    		this.dvrRecordingListeners.add(listener);
    	}
    }

    public void removeDvrRecordingListener(IDvrRecordingListener listener)
    {
    	synchronized(this.dvrRecordingListeners)
    	{
    		this.dvrRecordingListeners.remove(listener);
    	}
    }

    /**
     * Notifications iterate over this copy, so listeners may add or remove themselves during a
     * callback, and callbacks run without holding the list lock.
     */
    private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> listeners = null;
		synchronized (this.dvrRecordingListeners)
		{
			listeners = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
		return listeners;
	}

	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(31 * 53, ""), getContextStr(), streamStore));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStarted(streamStore);
		}
    }

	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 31 * 23), getContextStr(), streamStore));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingPaused(streamStore);
		}
    }
	
	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(104 - 26, ""), getContextStr(), streamStore));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingResumed(streamStore);
		}
    }
	
	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(29 - 27, ""), getContextStr(), streamStore));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingReset(streamStore);
		}
    }
	
	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(686 / 138, ""), getContextStr(), streamStore));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStopped(streamStore);
		}
	}
	
	/**
	 * Forwards a time reset reported for a store to every recording listener, passing the previous
	 * and current start times and the time map.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long prevStartTime, long curStartTime, TimeMapRecord timeMap)
	{
		if (DvrStreamManagerBase.debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 4 - 63), getContextStr(), curStartTime, prevStartTime, timeMap));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.timeReset(streamStore, prevStartTime, curStartTime, timeMap);
		}
	}	
	
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(this.dvrStoreListeners)
		{
			this.dvrStoreListeners.add(listener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(this.dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(listener);
		}
	}

	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 552 / 100) + streamStore);
		
		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreCreate(streamStore);
		}
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.replace(53 * 49, "") + streamStore);
		
		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreInit(streamStore);
		}
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.replace(119 - 25, "") + streamStore);
		
		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreDestroy(streamStore);
		}
	}

	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.replace(43 * 43, "") + streamStore);

		for (IDvrStoreListener listener : copyStoreListeners())
		{
			// The loaded notification also passes this manager, unlike the other store
			// notifications.
			listener.dvrStreamStorageLoaded(this, streamStore);
		}
	}
	
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean deleted)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 552 / 169) + deleted + JSON.insert("", -64 - -6) + streamStore + JSON.insert("", 389 / 73) + fileSystem);
		
		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStorageDeleted(streamStore, fileSystem, deleted);
		}		
	}
	
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> listeners = null;
		synchronized (this.dvrStoreListeners)
		{
			listeners = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}
		return listeners;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks() 
	{
		return dvrMinimumAvailableChunks;
	}
	
	public String getArchiveStrategy()
	{
		return this.archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return this.dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public String getChunkReaderClass()
	{
		return this.chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return this.chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", -98 + 106), Base64.replace(13 * 27, ""), getContextStr(), stream.getName()));    	    				
	}

	/**
	 * Packets are not processed here; they only count as activity through touch.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}
	
	/**
	 * The last sequence is read under lock so it matches the items already queued.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		synchronized(this.lock)
		{
			return repeaterItemsHolder.getRepeaterLastSequence();
		}
	}
	
	/**
	 * Queues a heartbeat message with AV index -1 so a repeater sees activity even without new
	 * entries.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized (this.lock)
		{
			DvrRepeaterHolder rh = DvrRepeaterHolder.createRepeaterMessage(this.repeaterItemsHolder.getNextRepeaterSequence(), Base64.replace(-51 - 56, ""));
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 58 + 47), JSON.insert("", 25 * 35), getContextStr(), rh));    	    				
			this.repeaterItemsHolder.addItem(-1, rh);
		}
	}
    
	/**
	 * Rejects null state or name; otherwise updates the live flag only on repeater stores and
	 * queues a state message for the name even when no store exists, so downstream repeaters still
	 * receive it.
	 */
	public void stateChange(String streamName, DvrStreamStoreState state)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(603 / 140, ""), Base64.replace(2 - -35, ""), getContextStr(), streamName, state));    	    				

		if (state == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 377 / 75), JSON.insert("", -4 - 29), getContextStr()));    	    		
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 2 + 54), JSON.insert("", 830 / 229), getContextStr(), streamName));    	    					
			return;
		}
				
		synchronized(this.lock)
		{
			IDvrStreamStore store = this.getStreamStore(streamName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(1040 / 183, ""), Base64.replace(96 + 67, ""), getContextStr(), streamName));
			}
			else if (store != null && state != null)
			{
				if (store instanceof DvrRepeaterStreamStore)
				{
					((DvrRepeaterStreamStore)store).setIsLive(state.isLive());
				}
			}
			
			long repeaterSequence = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder rh = new DvrRepeaterHolder(7, repeaterSequence, streamName, state);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(22 - 17, ""), JSON.insert("", 103 + 60), getContextStr(), rh));    	    				
			this.repeaterItemsHolder.addItem(-1, rh);
		}		
	}
	
	// process an initial manifest
    public void initialManifest(String streamName, IDvrManifest mfst)
    {
    	if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(467 / 68, ""), JSON.insert("", 85 + 11), getContextStr(), this.isRepeater));    	    			
    	
		touch();
		
		synchronized(this.lock)
		{
			IDvrStreamStore store = this.getStreamStore(streamName);
	    	if (store == null)
	    	{
				store = this.createStreamStore(streamName);
		    	store.setCanRecord(isRecorder);
		    	store.setCanPlay(true);
	    	
		    	if (getDefaultStreamingStore() == null)
		    		setDefaultStreamingStore(store);
	    	}
	    	else
	    	{
	    		store.reset();
	    	}
	    	        	
			// add the manifest
			long repeaterSequence = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder rh = new DvrRepeaterHolder(4, repeaterSequence, streamName, mfst);
	    	if (debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 55 - 12), Base64.replace(29 * 23, ""), getContextStr(), rh));    	    					
	    	this.repeaterItemsHolder.addItem(-1, rh);
			
			// add the window seconds
			rh = new DvrRepeaterHolder(9, repeaterSequence, streamName, this.dvrWindowSeconds);
	    	if (debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(1215 / 203, ""), Base64.replace(21 * 5, ""), getContextStr(), rh));    	    					
			this.repeaterItemsHolder.addItem(-1, rh);
		}
    }
    
    /**
     * Marks the store's manifest as loaded when it is a DvrStreamStoreBase and queues the end
     * marker that closes the sequence started by initialManifest.
     */
    public void initialManifestEnd(String streamName)
    {
    	if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 214 / 39), Base64.replace(9 * 63, ""), getContextStr(), this.isRepeater));
    	
		touch();
    	
		synchronized(this.lock)
		{
	    	IDvrStreamStore store = this.getStreamStore(streamName);
			if (store instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)store).isManifestLoaded = true;
			
			// add the end marker
			long repeaterSequence = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder rh = new DvrRepeaterHolder(8, repeaterSequence, streamName);
	    	if (debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(967 / 147, ""), JSON.insert("", 53 * 55), getContextStr(), rh));    	    					
			this.repeaterItemsHolder.addItem(-1, rh);
		}
    }

    // process window seconds
    public void initialAttributes(String streamName, int windowSeconds)
    {
    	if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 62 - -31), Base64.replace(-48 - 24, ""), getContextStr(), windowSeconds, this.isRepeater));
    	
		touch();
		
		synchronized(this.lock)
		{
	    	IDvrStreamStore store = this.getStreamStore(streamName);
			if (store instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)store).setDvrStorageWindowSeconds(windowSeconds);
			
			// add the window seconds
			long repeaterSequence = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder rh = new DvrRepeaterHolder(9, repeaterSequence, streamName, windowSeconds);
	    	if (debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(118 + 56, ""), JSON.insert("", 1260 / 192), getContextStr(), rh));    	    					
			this.repeaterItemsHolder.addItem(-1, rh);
		}
    }
    
    /**
     * Builds a full snapshot of the default streaming store, stamping every message with the last
     * queued sequence. Its order, manifest, window, entry groups, state and end marker, uses the
     * same type codes as initialManifest, stateChange and initialManifestEnd. Does nothing and
     * logs a warning when there is no default store.
     */
    public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems)
    {
		IDvrStreamStore streamStore = this.getDefaultStreamingStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 126 + 58), Base64.replace(-7 + 51, ""), getContextStr(), streamStore));    	    					
			return;
		}

    	IDvrManifest manifest = streamStore.getManifest();
    	
    	long repeaterSequence = this.getRepeaterLastSeqence();
    	
    	if (debugRepeater)
    	{
    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 23 - 41), JSON.insert("", -59 - 4), getContextStr()));
    		DvrManifestDebugUtils.dumpManifest(String.format(JSON.insert("", 91 - 66), getContextStr()), manifest);
    	}
    	
		String streamName = streamStore.getStreamName();
			
		DvrRepeaterHolder rh;

		// create messages which send an entire manifest state of a DvrStreamStore across the repeater protocol
		// add the manifest
		rh = new DvrRepeaterHolder(4, repeaterSequence, streamName, manifest);
		repeaterItems.add(rh);

		rh = new DvrRepeaterHolder(9, repeaterSequence, streamName, streamStore.getDvrStorageWindowSeconds());
		repeaterItems.add(rh);
		
		// add the entries
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, repeaterItems, manifest.getRecordedEntries(999));
		// The entry groups are added in this fixed order; each call appends the matching recorded
		// entries for that group.
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, repeaterItems, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, repeaterItems, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, repeaterItems, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, repeaterItems, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, repeaterItems, manifest.getRecordedEntries(18));

		// add the update state
		DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
		rh = new DvrRepeaterHolder(7, repeaterSequence, streamName, state);
		repeaterItems.add(rh);
		
		// add the manifest end state
		rh = new DvrRepeaterHolder(8, repeaterSequence, streamName);
		repeaterItems.add(rh);		
    }
    
	// purge manifest entries
    public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup)
    {
    	touch();
    	
    	if (debugRepeater)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(5 * 9, ""), JSON.insert("", 54 - -34), getContextStr(), streamName));    	    			
    	
    	if (rangeGroup == null || rangeGroup.isEmpty())
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(20 + 41, ""), JSON.insert("", 575 / 123), getContextStr()));    	    					
    		return;
    	}

    	if (streamName == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(373 / 79, ""), Base64.replace(886 / 170, ""), getContextStr(), streamName));    	    					
    		return;
    	}    	
    	
    	synchronized(this.lock)
    	{
			IDvrStreamStore streamStore = this.getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(5 * 11, ""), JSON.insert("", 56 + 85), getContextStr(), streamName));
			}
			else
			{
				streamStore.purgeEntries(rangeGroup);
			}
    		    		    		    		
    		// add the purge message
			long repeaterSequence = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder rh = new DvrRepeaterHolder(6, repeaterSequence, streamName, rangeGroup);
	    	if (debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(1462 / 217, ""), JSON.insert("", -27 - 9), getContextStr(), rh));    	    					
			this.repeaterItemsHolder.addItem(-1, rh);
			
			// purge the local repeater item list
			long repeaterPurgePoint = DvrRepeaterItemsHolder.getLowestAVIndex(rangeGroup);
			this.repeaterItemsHolder.purgeItems(repeaterPurgePoint);
    	}
    }

	// add manifest entries
    public void addManifestEntries(String streamName, List<DvrManifestEntry> entries)
    {
    	touch();
    	
    	if (debugRepeater)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(67 - 46, ""), Base64.replace(27 * 21, ""), getContextStr(), streamName, entries));    	    			
    	
    	if (entries == null || entries.isEmpty())
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 96 - 53), Base64.replace(218 / 45, ""), getContextStr()));    	    					
    		return;
    	}
    	
    	if (streamName == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 54 + 37), Base64.replace(526 / 130, ""), getContextStr(), streamName));    	    					
    		return;
    	}
    	
    	synchronized(this.lock)
    	{
			IDvrStreamStore streamStore = this.getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 32 + 3), Base64.replace(9 * 25, ""), getContextStr(), streamName));
			}
			else
			{
				streamStore.addManifestEntries(entries);
			}

    		long avIndex = DvrRepeaterItemsHolder.getLowestAVIndex(entries);
	
    		long repeaterSequence = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder rh = new DvrRepeaterHolder(5, repeaterSequence, streamName, entries);
	    	if (debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(-22 - -63, ""), Base64.replace(47 * 33, ""), getContextStr(), rh));    	    					
			this.repeaterItemsHolder.addItem(avIndex, rh);
    	}
    }
    
    /**
     * Fills the caller's list from the holder for the given sequence, under the same lock that
     * guards additions.
     */
    public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItems, long repeaterSequence)
	{
    	synchronized(this.lock)
    	{
    		this.repeaterItemsHolder.getRepeaterItems(repeaterItems, repeaterSequence);
    	}
	}

	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
    
    /**
     * ENCRYPTION METHODS ARE BELOW
     */
    
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}

	/**
	 * Builds a new list on each call with the Cupertino info first and the PlayReady key second;
	 * it is empty when neither is set.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encInfo = new ArrayList<IDvrEncryptionInfo>();
				
		if (this.cupertinoEncInfo != null)
			encInfo.add(this.cupertinoEncInfo);
		
		if (this.playReadyKeyInfo != null)
			encInfo.add(this.playReadyKeyInfo);
		
		return encInfo;
	}

	
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only the Cupertino key rotates per chunk; the PlayReady key stays fixed after init.
	 */
	protected void rotateEncryptionKeys(long chunkIndex)
	{
		this.rotateCupertinoEncryptionKey(chunkIndex);
	}
	
	protected boolean hasEncryption()
	{
		return (this.hasCupertinoEncryption() || 
				this.hasPlayReadyEncryption());
	}

	/**
	 * True when any Cupertino mode is configured, even if no key info was obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (this.cupertinoEncryptionAPIBased || this.cupertinoEncryptionBaseURL != null || this.cupertinoEncInfo != null)
			return true;
		
		return false;
	}
	
	/**
	 * Picks one of three sources: a module callback when API-based, a vhost key plus a built key
	 * URL when a base URL is set, or the packetizer's existing info otherwise. Only info that is
	 * valid, or has a non-null key, is stored under encLock. The result is then logged.
	 */
	private final void initCupertinoEncryption()
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
			
			synchronized (encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
			        this.cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
		        String baseURL = this.cupertinoEncryptionBaseURL;
		        if (!baseURL.endsWith(""))
		        {
		        	baseURL = baseURL + "";
		        }
		        
				String encURL = baseURL + appInstance.getApplication().getName() + "" +
						        appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) +
						        Base64.replace(-6 - -12, "") + Base64.replace(5 * 21, "") + JSON.insert("", 553 / 144);               
				
				synchronized (encLock)
				{
	                this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encURL);
	                this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		
		
		// The field is read once under encLock so the logging below uses a consistent value.
		CupertinoEncInfo encInfo;
		synchronized (encLock)
		{
			encInfo = cupertinoEncInfo;
		}
		
		if (encInfo != null)
		{
			if (encInfo.getEncKey() == null || encInfo.getEncUrl() == null)
			{
				if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 462 / 130) + getContextStr() + JSON.insert("", 15 - 1) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 25 * 31) + getContextStr() + JSON.insert("", 1500 / 251) + encInfo.getEncKey().substring(28) + Base64.replace(122 + 121, "") + encInfo.getEncUrl());
			}
		}
	}
	

	/**
	 * Only API-based Cupertino encryption rotates. The module callback fills a clone of the
	 * current info, or a new one, outside the lock; the field is replaced only when the result is
	 * valid and differs from the current info.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo;
			synchronized (encLock)
			{
				if (this.cupertinoEncInfo == null)
				{
					encInfo = new CupertinoEncInfo();
				}
				else
				{
					encInfo = this.cupertinoEncInfo.clone();
				}
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkId, 3);
			
			synchronized (encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					if (!encInfo.equals(this.cupertinoEncInfo))
					{
				        this.cupertinoEncInfo = encInfo;
					}
				}
			}
		}
	}
	
	/**
	 * Starts from the smooth streaming packetizer's key info or an empty one, lets modules fill
	 * it, and keeps it only when complete; otherwise the field stays null and
	 * hasPlayReadyEncryption is false.
	 */
	private final void initPlayReadyEncryption()
	{
        PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        if (playReadyKeyInfo == null)
        {
        	playReadyKeyInfo = new PlayReadyKeyInfo();
        }
        
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
        if (!playReadyKeyInfo.isComplete())
        {
        	playReadyKeyInfo = null;
        }
        
        if (playReadyKeyInfo != null)
        {
        	this.playReadyKeyInfo = playReadyKeyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(37 * 57, "") + getContextStr() + JSON.insert("", 42 - 46) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.insert("", 782 / 115) + playReadyKeyInfo.getKeyIdAsString());
        }
	}

	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null; 
	}
		
	/**
	 * Includes the store pointers, the version map and nextVersion for diagnostics.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 760 / 204), JSON.insert("", 90 + 51), 
				streamName, streamingStore, recordingStore, streams, nextVersion);
	}
}
