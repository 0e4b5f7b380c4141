/*
 * A DVR stream store that can both record and play, keeping its chunks in a file system container
 * named from the application context and the normalized stream name. initializeStorageSystem
 * creates the file system and manifest writer once, and createManifest builds a persisted manifest
 * over that writer. storeChunks can be vetoed by an optional interceptor whose class init reads
 * from the properties. removeArtifacts deletes purged chunk files and then the manifests of the
 * containers they belonged to. stopIfMaximumRecordingReached ends recording once the recorded
 * duration runs past the configured limit.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private final static Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;	
	
	protected String streamContainer;
	/**
	 * Set once the file system and manifest writer exist, so later calls to
	 * initializeStorageSystem do nothing.
	 */
	protected boolean storageSystemInitialized;
	
	/**
	 * Stays null unless init finds a configured interceptor class. When set, it decides on each
	 * call whether storeChunks stores anything.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	public DvrRecordableStreamStore(IDvrStreamManager manager, String baseStreamName)
	{
		super(manager, baseStreamName);
		canRecord = true;		
		canPlay = true;
		// Computed in the constructor because initializeStorageSystem passes it to the file system
		// factory.
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), baseStreamName);
	}

	@Override
	public DvrChunkStorageInfo storeChunks(int videoTrackId, DvrPacketHolder videoHolder, int audioTrackId, DvrPacketHolder audioHolder, int dataTrackId, DvrPacketHolder dataHolder)
	{	
		// If the interceptor is initialized, then proceed with call. 
		if (chunkInterceptor != null)
		{
			// If the call actually PROCEEDS, then do it, otherwise return an empty record.  
			if (chunkInterceptor.shouldStoreChunk(videoTrackId, videoHolder, audioTrackId, audioHolder, dataTrackId, dataHolder))
			{
				return super.storeChunks(videoTrackId, videoHolder, audioTrackId, audioHolder, dataTrackId, dataHolder);
			}
			
			return new DvrChunkStorageInfo(-1L);
		}
		
		return super.storeChunks(videoTrackId, videoHolder, audioTrackId, audioHolder, dataTrackId, dataHolder);
	}
	
	@Override
	public void init()
	{
		super.init();
		
		// The property value is an interceptor class name. An empty or absent value leaves
		// chunkInterceptor null, so storeChunks stores without asking.
		String interceptorClassName = super.properties.getPropertyStr(Base64.replace(613 / 93, ""), "");
		if (!StringUtils.isEmpty(interceptorClassName))
		{
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, interceptorClassName);
		}		
	}
	
	protected void initializeStorageSystem()
	{
		if (!storageSystemInitialized)
		{
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
			// The file system is created before the manifest writer because the writer is given
			// that file system.
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);
			// A missing storage location is created here. If creation fails, the error is only
			// logged and the flag below is still set, so a later call does not retry.
			if (!super.fileSystem.doesFileSystemExist())
			{
				if (!super.fileSystem.createFileSystem())
				{
					String cannotCreateStorage = String.format(JSON.insert("", 28 + 40), Base64.replace(25 * 59, ""), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(logClass).error(cannotCreateStorage);
				}				
			}
			storageSystemInitialized = true;
		}
	}
	
	protected void stopIfMaximumRecordingReached()
	{
		// Measures the video track (type 9) when the stream has video, and the audio track (type
		// 8) otherwise.
		int trackType = 8;
		if (hasVideo())
		{
			trackType = 9;
		}
		if (super.manifest == null)
		{
			return;
		}
		
		long currentDuration = super.manifest.getRecordedDuration(trackType);
		// Recording stops only once the recorded duration passes 110% of the limit, and a limit of
		// 0 or less turns the check off. Example: a limit of 3600 seconds gives 3600 * 1000 * 1.10
		// = 3,960,000, which is compared with getRecordedDuration.
		if (super.maxRecordingLengthSeconds > 0L && currentDuration > ((super.maxRecordingLengthSeconds * 1000L) * 1.10))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(-48 - 15,
			""), getContextStr(), super.maxRecordingLengthSeconds));
			stopRecording();
		}		
	}
		
	protected void initPurgeController()
	{
		// The factory returns null when the configured class cannot be created or does not
		// implement IDvrPurgeController, and purgeController is then null.
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}
	
	protected String initStreamContainer(IApplicationInstance appInstance, String baseStreamName)
	{
		String normalizedStreamName = normalizeStreamName(baseStreamName);		
		// The container is the application instance's context string, the file system separator,
		// then the normalized stream name, so each stream of an instance gets its own container.
		String newStoreStorageContainer = appInstance.getContextStr() + IDvrFileSystem.separator + normalizedStreamName;
		return newStoreStorageContainer;
	}
	
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry cEntry)
	{
		DvrChunk newChunk = null;
		
		DvrChunkArtifact cArtifact = cEntry.getDvrArtifact();
		newChunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), cArtifact.getPath());
		
		return newChunk;
	}

	public void createManifest()
	{
		// The manifest is built over the manifestWriter field that initializeStorageSystem
		// assigns. isManifestLoaded is set only after initialize returns.
		super.manifest = new DvrPersistedManifest(this, manifestWriter);
		super.manifest.initialize();		
		super.isManifestLoaded = true;
	}
	
	/**
	 * Collects the distinct artifact containers of the given entries into outputSet. A null
	 * collection adds nothing.
	 */
	protected void getUniqueContainerSet(SortedSet<String> outputSet, Collection<DvrManifestEntry> removedEntries)
	{
		if (removedEntries == null)
		{
			return;
		}
		
		for (DvrManifestEntry entry : removedEntries)
		{
			addUniqueContainer(outputSet, entry);
		}		
	}
	
	protected void addUniqueContainer(SortedSet<String> outputSet, DvrManifestEntry entry)
	{
		// Only chunk entries that have an artifact add a container, and other entry kinds are
		// skipped. The set keeps each container once.
		if (entry != null && entry instanceof DvrManifestChunkEntry)
		{
			DvrManifestChunkEntry cEntry = (DvrManifestChunkEntry)entry;
			DvrChunkArtifact dArtifact = cEntry.getDvrArtifact();
			if (dArtifact != null)
			{
				outputSet.add(dArtifact.container);
			}
		}		
	}
	
	/**
	 * Deletes the artifact file of every chunk entry, then passes the manifest writer the sorted
	 * set of distinct containers those entries came from. Does nothing when the collection is null
	 * or empty, or when no file system exists yet.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty() || super.fileSystem == null)
		{
			return;
		}
		
		SortedSet<String> containerSet = new TreeSet<String>();
		getUniqueContainerSet(containerSet, entries);
		
		for (DvrManifestEntry mEntry : entries)
		{
			if (mEntry != null && mEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry cEntry = (DvrManifestChunkEntry)mEntry;
				DvrChunkArtifact cArtifact = cEntry.getDvrArtifact();
				super.fileSystem.delete(cArtifact.getPath());
			}			
		}

		// The containers are gathered before the deletions and handed over once per batch, not
		// once per entry.
		super.manifestWriter.purgeIndividualManifests(containerSet);
	}
}
