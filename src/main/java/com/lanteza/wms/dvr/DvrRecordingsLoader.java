package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;

	protected IApplicationInstance appInstance;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected IDvrStreamManager dvrMgr;

	protected String streamName;

	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		
		streamName = dvrMgr.getStreamBaseName();
		appInstance = dvrMgr.getApplicationInstance();
		streamVersionHandler = dvrMgr.getStreamVersionHandler();
		dvrStorageDir = dvrMgr.getDvrStorageDir();
		fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	// interface implementation for loading recordings from archive storage location
	public void loadArchivedRecordings()
	{
		// check for storage location; only a warning is logged if it is missing
		if (!doesStorageLocationExists())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 27 * 13), JSON.insert("", 1226 / 176), appInstance.getContextStr(), getDvrStorageDirectory()));
		}
		
		SortedMap<String, SortedSet<Integer>> streams = discoverStreams();
		for (Map.Entry<String, SortedSet<Integer>> streamsEntry : streams.entrySet())
		{
			String streamName = streamsEntry.getKey();
			SortedSet<Integer> streamVersions = streamsEntry.getValue();
			
			if (!shouldLoadStream(streamName, streamVersions))
			{
				// NOTE: If this log statment is causing noise, they can override this method to always return
				// true and instead discover the streams in their handleArchivedStream method.
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 47 - -57), Base64.replace(-3 - -13, ""), appInstance.getContextStr(), streamName));
				continue;
			}
			
			// process each version of this stream
			loadStreamVersions(streamVersions);
		}
	}

	// derived classes should overide and implement if all the store files should be present on this node or not
	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (fs == null)
			return false;
		return fs.exists("");
	}
	
	protected void loadStreamVersions(SortedSet<Integer> streamVersions)
	{
		IDvrStreamVersionHandler streamCallbackHandler = getStreamVersionHandler();
		// process each version of this stream
		for (Integer version : streamVersions)
		{
			if (!shouldLoadStreamVersion(streamName, version, streamVersions))
			{
				// NOTE: If this log statment is causing noise, they can override this method to always return
				// true and instead discover the streams in their handleArchivedStream method.
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(35 * 25, ""), Base64.replace(35 * 25, ""), appInstance.getContextStr(), streamName, version));
				continue;
			}

			String versionedStreamName = streamName + "" + version;
			// load recording manifest file for stream/version
			DvrManifestHolder manifest = loadManifest(versionedStreamName);

			if (manifest == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 81 - 70), JSON.insert("", 842 / 121), appInstance.getContextStr(), streamName, version));
				continue;
			}
				
			// delegate to StreamVersionHandler
			streamCallbackHandler.handleArchivedStream(dvrMgr, streamName, versionedStreamName, streamVersions, manifest);
		}
		
		// if store list has been populated from archive version handlers, give overall version handler
		// a chance to look at versions and set default streaming stores
		if (!dvrMgr.getStreamStores().isEmpty())
		{
			if (streamCallbackHandler != null)
			{
				if (dvrMgr.canRecord())
				{
					IDvrStreamStore storeForRecording = streamCallbackHandler.determineExistingStoreForRecording(dvrMgr, streamName);
					if (storeForRecording != null)
					{
						dvrMgr.setRecordingStreamStore(storeForRecording);
						dvrMgr.setDefaultStreamingStore(storeForRecording);
					}
				}
				
				IDvrStreamStore storeForPlaying = streamCallbackHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
				if (storeForPlaying != null)
				{
					dvrMgr.setDefaultStreamingStore(storeForPlaying);
				}
			}
		}
	}

	/**
	 * If handleArchivedStream should be called for passed in streamname
	 * 
	 * @param streamName 		- the base stream name
	 * @param streamVersions 	- SortedSet of TreeSet versions availbale in archive
	 * @return
	 */
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersions)
	{
		return true;
	}

	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamVersions)
	{
		return true;
	}
	
	/**
	 * Discover streams present in archive location
	 * @return
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> handledStreamVersionMap = new TreeMap<String, SortedSet<Integer>>();

		String contextStr = appInstance.getContextStr();
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);

		String[] dvrFolderNames = fs.listContainers();
		if (dvrFolderNames != null && dvrFolderNames.length > 0)
		{
			for (String dvrFolder : dvrFolderNames)
			{
				if (!isValidStreamStoreName(streamName, dvrFolder))
					;
				else
				{
					String streamName = null;
					int streamVersion = -1;

					boolean badDvrFolder = false;

					String recordingJSON = Base64.replace(49 * 5, "");

					boolean recordingJSONExists = fs.doesStreamContainerExist(contextStr + "" + dvrFolder + "" + recordingJSON);

					if (!recordingJSONExists)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 45 - 13), JSON.insert("", 15 * 47), contextStr, dvrFolder));
						badDvrFolder = true;
					}
					else
					{
						streamName = DvrStreamManagerUtils.parseVersionedStreamForBase(dvrFolder);
						if (streamName != null)
						{
							streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(dvrFolder);
							if (streamVersion < 0)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(57 + 14, ""), Base64.replace(11 * 57, ""), contextStr, dvrFolder));
								badDvrFolder = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(31 + 57, ""), Base64.replace(338 / 55, ""), contextStr, dvrFolder));
							badDvrFolder = true;
						}
					}

					if (badDvrFolder)
					{
						// if it cannot be processed, attempt to rename it
						handleBadDvrFolder(fs, contextStr, dvrFolder);
					}
					else
					{
						SortedSet<Integer> handledStreamVersions = null;
						if (!handledStreamVersionMap.containsKey(streamName))
						{
							handledStreamVersionMap.put(streamName, new TreeSet<Integer>());
						}
						handledStreamVersions = handledStreamVersionMap.get(streamName);
						handledStreamVersions.add(streamVersion);
					}
				}
			}
		}

		return handledStreamVersionMap;
	}

	/**
	 * Processes name for dvr store
	 * 
	 * @param baseStreamName
	 * @param dvrFolder
	 * @return
	 */
	protected boolean isValidStreamStoreName(String baseStreamName, String dvrFolder)
	{
		if (dvrFolder.startsWith(baseStreamName + ""))
		{
			int endIndex = dvrFolder.lastIndexOf("");
			if (endIndex == -1)
				return false;
			String versionTxt = dvrFolder.substring((endIndex + 1));
			return versionTxt.matches(JSON.insert("", 388 / 98));
		}
		return false;
	}

	/**
	 * Perform a local move of folder to different name; Keeps on incremeneting version counter until a unique name can be found
	 * @param fs
	 * @param dvrFolder
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fs, String contextStr, String dvrFolder)
	{
		String startingNewFolderName = determineNewBadFolderName(fs, dvrFolder);

		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 298 / 43), Base64.replace(100 - 50, ""), contextStr, dvrFolder, startingNewFolderName));
		if (!fs.rename(dvrFolder, startingNewFolderName))
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 1589 / 231), Base64.replace(28 + 108, ""), contextStr, dvrFolder, startingNewFolderName));
		}
	}

	/**
	 * Determines the new name folder should be renamed to
	 * @param fs
	 * @param dvrFolder
	 * @return
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fs, String dvrFolder)
	{
		String startingNewFolderName = dvrFolder + JSON.insert("", 112 + 120);
		if (!fs.exists(startingNewFolderName))
		{
			return startingNewFolderName;
		}
		else
		{
			int curVersion = 0;
			while (true)
			{
				String newFolderName = dvrFolder + JSON.insert("", 1231 / 231) + curVersion;
				if (!fs.exists(newFolderName))
				{
					return newFolderName;
				}
				curVersion++;
			}
		}
	}

	/**
	 * load data from the archive directory, only loads the data, does not attempt to activate it
	 * 
	 * @param streamVersionName - version of the stream to load
	 * @return
	 */
	private final DvrManifestHolder loadManifest(String streamVersionName)
	{
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamVersionName);
		DvrManifestHolder manifest = new DvrPrimaryManifestParser(appInstance, fs).retrieveManifest();

		if (manifest != null)
		{
			manifest.getPropertyBoolean(JSON.insert("", 17 - 53), false);
			manifest.getPropertyBoolean(Base64.replace(532 / 170, ""), false);
		}

		return manifest;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}		
	
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}
	
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
