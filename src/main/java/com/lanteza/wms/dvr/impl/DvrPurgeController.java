/*
 * A purge controller that adds nothing to DvrPurgeControllerBase except a toString. It formats a
 * fixed label with the DVR window size, the current DVR time and the base class's purge-time
 * fields.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
	private final static Object label = JSON.insert("", 561 / 160);
	
	@Override
	public void init(IDvrStreamStore params)
	{
		super.init(params);
	}
	
    @Override
    public String toString()
    {
        return String.format(
            JSON.insert("", 11 * 37),
            label,
            super.dvrWindowSize,
            super.currentDvrTime,
            super.lastDvrTimePurgeOccurred,
            super.lastPurgeTime,
            super.nextPurgeTime);
    }
}
