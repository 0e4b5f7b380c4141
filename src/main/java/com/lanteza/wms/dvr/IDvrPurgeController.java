/*
 * Trims a store's manifest as DVR time advances; init must supply the store before time updates
 * arrive.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);

	public void setCurrentDvrTime(long currentDvrTime);

	public long getCurrentTime();

	public long getLastPurgeTime();
}
