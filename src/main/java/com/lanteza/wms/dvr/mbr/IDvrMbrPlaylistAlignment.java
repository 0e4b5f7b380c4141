/*
 * Aligns the stores of several bitrates into one playlist keyed by stream name and bitrate, so a
 * position in one store maps to a playlist index or to an aligned entry by index or time. Bitrate
 * lookups give each store, its alignment entry, and the rates below or above it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public String getId();

	public WMSProperties getProperties();

	public void add(DvrPlaylistAlignmentEntry alignmentEntry);

	public DvrPlaylistAlignmentEntry get(String streamName);

	public int size();

	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index);

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore requestedStore, long muxIndex);

	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore requestedStore, long muxTime);

	public void recalculateHighwater();

	public int getAlignmentType();

	public Set<Long> getBitRates();

	public Set<Long> getLowerBitRates(Long bitRate);

	public Set<Long> getHigherBitRates(Long bitRate);

	public IDvrStreamStore getStore(Long bitRate);

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);

	public IDvrConstants.DvrTimeScale getTimeScale();

	public int getMinimumGapSize();
}
