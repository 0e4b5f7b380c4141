/*
 * Provides a DVR stream store that can play content but never record. The constructor fixes the
 * state flags. The storage, purge and artifact-removal hooks do nothing, and chunk retrieval
 * yields no chunk. The manifest comes from a DvrRepeaterManifest built in createManifest. Each of
 * the four recording-control calls only logs a warning with this store's context string and
 * reports failure.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

/**
 * Read-only DVR store backed by a repeater manifest. Recording cannot be started, paused, resumed or stopped.
 */
public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String dvrDstSrc)
	{
		super(dvrStreamManager, dvrDstSrc);
		
		// These flags are set after the base constructor runs, so they override whatever the base
		// class assigned. Within this class, isLive can only change later through setIsLive.
		this.canRecord=false;
		this.canPlay=true;
		this.isRecording=false;
		this.isLive=false;
		this.isRecordingPaused=false;
	}

	@Override
	public void init()
	{
		super.init();
	}
	
	@Override
	protected void initializeStorageSystem(){}

	@Override
	protected void initPurgeController(){}
	
	/**
	 * This always returns null, so any chunk lookup that reaches this store gets nothing back from
	 * it.
	 */
	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry) 
	{
		DvrChunk ret=null;
		return ret;
	}

	public void createManifest() 
	{
		// The inherited manifest field is replaced and initialized at once, so the store has a
		// ready manifest as soon as this returns.
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> entries) {}

	
	public void setIsLive(boolean isLive)
	{
	   	this.isLive=isLive;
	}
	
	@Override
	public boolean startRecording()
	{
		// The format string receives two arguments: an operation label and the store's context
		// string. Returning false tells the caller that recording did not start.
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 594 / 88), Base64.replace(661 / 137, ""), this.getContextStr()));
		return false;
	}

	@Override
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -20 - 41), JSON.insert("", 11 * 23), this.getContextStr()));
		return false;
	}

	@Override
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -18 - 54), Base64.replace(59 * 21, ""), this.getContextStr()));		
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(-51 + 71, ""), JSON.insert("", 58 - 63), this.getContextStr()));		
		return false;
	}
	
}
