/*
 * Public-field pair giving the clear and encrypted byte counts of one subsample.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
