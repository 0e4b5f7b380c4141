/*
 * Holds one sample's IV and its list of clear and encrypted byte counts, and reports their total
 * stored size.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

public class MPEGDashSampleAuxiliaryData
{
    public class MPEGDashSubSample
    {
    	public int clearDataSize = 0;
    	public int encryptedDataSize = 0;
    }
	
	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();
	
	/**
	 * iv must be set first. For example, an 8-byte IV with 3 subsamples gives 8 + 2 + 18 = 28.
	 */
	public int getSize()
	{
		return iv.length + 2 + (subSamples.size() * 6);
	}
}
