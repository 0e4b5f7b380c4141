/*
 * Owns the DVR stream stores for one base stream name. It tracks which store is recording and
 * which is the default for streaming, and forwards recording start, stop, pause and resume. It
 * also receives metadata and chunk data for storage. It carries the storage, archive and
 * encryption settings, and it broadcasts store, recording and time-reset events to registered
 * listeners. Manifest changes such as initial manifests, additions and purges are reported to it
 * by stream name, together with repeater items.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

public interface IDvrStreamManager
{
	public String getContextStr();

	public String getStreamBaseName();

	public IApplicationInstance getApplicationInstance();

	public WMSProperties getProperties();

	public boolean isActive();

	public void touch(long currentTimeMillis);

	public void resetStream();

	public boolean canRecord();

	public boolean isRecording();

	public boolean isRecordingPaused();

	public IDvrStreamStore startRecording();

	public IDvrStreamStore stopRecording();

	public IDvrStreamStore pauseRecording();

	public IDvrStreamStore resumeRecording();

	/**
	 * Incoming metadata carries both a video and an audio timecode.
	 */
	public boolean storeOnMetadata(long videoTimecode, long audioTimecode, AMFPacket packet);

	/**
	 * Takes video, audio and caption packet holders, each with its timecode, and returns where and
	 * when the chunk was stored.
	 */
	public DvrChunkStorageInfo storeChunks(int videoTimecode, DvrPacketHolder videoPackets, int audioTimecode, DvrPacketHolder audioPackets, int captionTimecode, DvrPacketHolder captionPackets);

	public IDvrStreamStore getRecordingStreamStore();

	public void setRecordingStreamStore(IDvrStreamStore recordingStore);

	public IDvrStreamStore getDefaultStreamingStore();

	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);

	/**
	 * A manager can hold several versioned stores, and getHighestVersionedStore picks among them.
	 */
	public List<IDvrStreamStore> getStreamStores();

	public IDvrStreamStore getHighestVersionedStore();

	public IDvrStreamStore getStreamStore(String streamName);

	/**
	 * Rebuilds a store from an archived manifest holder under the given store name.
	 */
	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder dmh);

	public int getDvrStorageWindowSeconds();

	public int getMinimumAvailableChunks();

	public String getArchiveStrategy();

	public String getDvrStorageDir();

	public String getDvrFileSystemClass();

	public IDvrStreamVersionHandler getStreamVersionHandler();

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();

	public String getEncryptionRepeaterSharedSecret();

	/**
	 * These notify methods fan out to the matching listener callbacks, with the same arguments.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long prevStartTime, long curStartTime, TimeMapRecord timeMap);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean deleted);

	public void addDvrStoreListener(IDvrStoreListener listener);

	public void removeDvrStoreListener(IDvrStoreListener listener);

	public void addDvrRecordingListener(IDvrRecordingListener listener);

	public void removeDvrRecordingListener(IDvrRecordingListener listener);

	public void stateChange(String streamName, DvrStreamStoreState state);

	public void initialManifest(String streamName, IDvrManifest mfst);

	public void initialManifestEnd(String streamName);

	public void initialAttributes(String streamName, int windowSeconds);

	/**
	 * DvrPurgeControllerBase calls this through the store's manager and passes the store's stream
	 * name and the group it computed.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup);

	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries);

	public void addRepeaterHeartBeatItem();

	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems);

	/**
	 * Repeater items are gathered into the caller's list, either the initial set or those after a
	 * given sequence.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItems, long repeaterSequence);
}
