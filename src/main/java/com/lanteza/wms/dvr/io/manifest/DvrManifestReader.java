/*
 * Rebuilds the whole DVR manifest from storage. The primary manifest is read first; if that fails,
 * loading stops. Each container the file system lists is then parsed into DvrEntryHolder values.
 * Each holder is turned, by its type number, into a chunk, codec, onMetadata or time map entry,
 * and each container's list is added to a fresh DvrInternalManifest. Finally, two primary manifest
 * properties decide whether stale entries are purged. The getters report the state left by the
 * last call to loadManifestFromFileSystem.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads DVR container manifests and creates the IDvrManifest for all file contents.
 *
 */
public class DvrManifestReader 
{
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem;	
    private IApplicationInstance appInstance;
	/**
	 * Starts as an empty manifest, so getManifest does not return null before the first load.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	/**
	 * Defaults to true, so chunk and onMetadata entries whose artifact is missing are dropped
	 * unless this is turned off.
	 */
	private boolean verifyArtifactExistence = true;
	
	public DvrManifestReader(IDvrFileSystem _fileSystem, IApplicationInstance _appInstance)
	{
		fileSystem = _fileSystem;
		appInstance = _appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}
	
	/**
	 * Optimization property for disabling the file system existence check on every artifact.
	 */
	public void setVerifyArtifactExistenceOnLoad(boolean _verifyArtifactExistence)
	{
		verifyArtifactExistence = _verifyArtifactExistence;
	}
	
	/**
	 * Read primary and all container manifests and load properties to DvrManifestHolder and manifest data to IDvrManifest
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean readSuccess = false;
		
		// Both results are reset first, so a load that fails on the primary manifest leaves an
		// empty manifest and a null main manifest, not stale data.
		manifest = new DvrInternalManifest();
		mainManifest = null;
		
	     try
	    {
	    	mainManifest = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
	    	if (mainManifest==null)
	    		return false;
	    	
		    DvrManifestContainerParser containerReader = new DvrManifestContainerParser(appInstance, fileSystem);
		    String[] containerList = fileSystem.listContainers();
		    if (containerList!=null && containerList.length>0)
		    {
		    	for(int i=0; i<containerList.length; i++)
		    	{
		    		String containerName = containerList[i];
		    		List<DvrEntryHolder> entries = containerReader.retrieveContainerManifest(containerName);
		    		// A container whose manifest file cannot be read is skipped, and the others
		    		// still load.
		    		if (entries==null)
		    			continue;
    				List<DvrManifestEntry> containerEntryList = new ArrayList<DvrManifestEntry>();
		    		Iterator<DvrEntryHolder> entryIter = entries.iterator();
		    		while (entryIter.hasNext())
		    		{
		    			DvrEntryHolder entryHolder = entryIter.next();
		    			DvrManifestEntry dvrEntry = null;
			    		MediaCodecInfoAudio audioCodec = null;
			    		MediaCodecInfoVideo videoCodec = null;
			    		// Types 8, 9 and 18 become chunk entries, 999 becomes a codec entry, 0
			    		// becomes an onMetadata entry, and 998 becomes a time map entry. Any other
			    		// type is logged and left out.
			    		switch (entryHolder.type)
			    		{
			    			case 8:
			    			case 9:
			    			case 18:
			    			{
			    				if (verifyArtifactExistence!=false)
			    				{
			    					if (!doesArtifactExist(containerName, entryHolder.path))
			    					{
			    						// This continue applies to the enclosing while loop, so
			    						// the entry is dropped and never reaches
			    						// containerEntryList.
			    						continue;
			    					}
			    				}
			    				DvrChunkArtifact chunk = new DvrChunkArtifact(containerName, entryHolder.path, entryHolder.size);
			    				dvrEntry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start, entryHolder.stop, entryHolder.packetTime, entryHolder.utcTime, chunk);
			    				
			    				// Encryption info is attached only when the attribute was present;
			    				// otherwise the chunk entry keeps whatever encryption state it has
			    				// by default.
			    				if (entryHolder.encBase64!=null)
			    				{
				    				DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
				    				encryptions.deserializeBase64(entryHolder.encBase64);
				    				((DvrManifestChunkEntry) dvrEntry).setEncryptions(encryptions);
			    				}
			    				break;
			    			}
			    			case 999:
			    			{
			    				// A codec whose decoded bytes are null or empty stays null, so a
			    				// codec entry may carry only audio, only video, or neither.
			    				byte [] audioCodecBuf = Base64.decode(entryHolder.audioCodec);
			            		if (audioCodecBuf!=null && audioCodecBuf.length>0)
			            		{
			            			audioCodec = new MediaCodecInfoAudio();
			            			audioCodec.deserialize(audioCodecBuf, 0, audioCodecBuf.length);
			            		}
			    				
			    				byte [] videoCodecBuf = Base64.decode(entryHolder.videoCodec);
			            		if (videoCodecBuf!=null && videoCodecBuf.length>0)
			            		{
			            			videoCodec = new MediaCodecInfoVideo();
			            			videoCodec.deserialize(videoCodecBuf, 0, videoCodecBuf.length);
			            		}
								dvrEntry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, audioCodec, videoCodec);
			    				break;
			    			}
			    			case 0:
			    			{
			    				if (verifyArtifactExistence!=false)
			    				{
			    					if (!doesArtifactExist(containerName, entryHolder.path))
			    					{
			    						continue;
			    					}
			    				}			    				
			    				
			    				DvrChunkArtifact onMetadataArtifact = new DvrChunkArtifact(containerName, entryHolder.path, entryHolder.size);
			    				
			    				// The decoded metadata bytes are passed on without a null or
			    				// length check, unlike the codec fields.
			    				byte [] metadata = Base64.decode(entryHolder.metadata);
			    				
			    				dvrEntry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, onMetadataArtifact, metadata);
			    				break;
							}
			    			case 998:
			    			{
								// Time map entries point at no artifact file, so no existence
								// check applies to them.
								TimeMapRecord record = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime, entryHolder.utcTime, entryHolder.name);
								
			    				dvrEntry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.chunkIndex, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, record);
			    				break;
							}
			    			default:
			    				// dvrEntry stays null on this path, so the unknown entry is only
			    				// logged, through DvrEntryHolder.toString.
			    				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 80 - 41)+entryHolder);
			    		}
		    			
		    			if (dvrEntry!=null)
		    				containerEntryList.add(dvrEntry);
		    		}
		    		
		    		// add entries to the manifest
		    		manifest.addToManifest(containerEntryList);
		    	}
		    }
	    	
	    	// The purge runs only when both properties are positive and differ by more than 10000.
	    	// For example, a valid start of 50000 and a last indexed start of 65000 differ by
	    	// 15000, so the entries that getEntriesToPurge returns for 50000 are removed.
	    	long manifestValidStart = mainManifest.getPropertyLong(Base64.replace(37 * 13, ""), 0);
	    	if (manifestValidStart>0)
	    	{
		    	long lastIndexedStart = mainManifest.getPropertyLong(JSON.insert("", 34 + 86), 0);
		    	if (lastIndexedStart>0)
		    	{
		    		if (Math.abs(lastIndexedStart-manifestValidStart)>10000)
		    		{
		    			// purge index entries
		    			DvrManifestEntryRangeGroup removeRangeGroup = manifest.getEntriesToPurge(manifestValidStart);
		    	    	// remove index data from partition
		    			manifest.purgeEntries(removeRangeGroup);
		    		}
		    	}
	    	}
	    	// Reached only when every step finished. An exception after the primary manifest was
	    	// read returns false, but mainManifest and any containers added so far stay in place.
	    	readSuccess = true;
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 51 * 3), Base64.replace(51 * 55, "")), e);
	    	e.printStackTrace();
	    }

	    return readSuccess;
 	}
 	
	/**
	 * Returns false when no file system is set, so with verification on, every chunk and
	 * onMetadata entry would then be dropped.
	 */
	protected boolean doesArtifactExist(String containerName, String artifactPath)
	{
		boolean exists = false;
		if (fileSystem!=null)
			exists = fileSystem.exists(containerName, artifactPath);
		return exists;
	}
}
