/*
 * A single stored DVR stream. It holds a manifest, a time mapper, a purge controller, a chunker
 * and a file system, together with recording and playback flags. Chunks and metadata are written
 * through storeChunks and storeOnMetadata and read back by index or time. Purges and manifest
 * additions pass through it, and its chunk listeners are told before and after each one.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();

	public void start();

	public void shutdown();

	public void reset();

	public void createManifest();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public boolean canRecord();

	public void setCanRecord(boolean value);

	public boolean canPlay();

	public void setCanPlay(boolean value);

	public boolean hasEncryption();

	public void setHasEncryption(boolean value);

	public boolean isRecordingPaused();

	public boolean isRecording();

	public boolean isLive();

	public boolean isLoaded();

	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	/**
	 * Each track's packet holder comes with its duration, and the result records the chunk index
	 * and its per-track times.
	 */
	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder vPacketHolder, int audioDuration, DvrPacketHolder aPacketHolder, int dataDuration, DvrPacketHolder dPacketHolder);

	public boolean storeOnMetadata(long dvrTime, long pktTs, AMFPacket packet);

	/**
	 * Finds the chunk of a given type near a DVR timestamp, with fudgeTime giving the allowed
	 * slack.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long dvrTimestamp, long fudgeTime);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTime(int type, long time);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long minTime, int maxEntries);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long minTime, int maxEntries);

	public long getClosestStartTime(int type, long nearTimecode);

	/**
	 * Takes a group built by the manifest's getEntriesToPurge.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup group);

	public void addDvrChunkListener(IDvrStoreChunkListener listener);

	public void removeDvrChunkListener(IDvrStoreChunkListener listener);

	public void addManifestEntries(List<DvrManifestEntry> addEntries);

	public String getStreamName();

	public String getContextStr();

	public DvrTimeMapper getTimeMapper();

	public IDvrPurgeController getPurgeController();

	/**
	 * The value is in seconds. DvrPurgeControllerBase multiplies it by 1000 to get the window in
	 * milliseconds.
	 */
	public int getDvrStorageWindowSeconds();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IDvrManifest getManifest();

	/**
	 * The purge controller reaches the stream manager through this method to request purges.
	 */
	public IDvrStreamManager getDvrManager();
}
