/*
 * Public fields of an elementary stream descriptor; specData is null until set, and its getter
 * returns the array itself.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class ESDSData
{
	public int esId = 0;
	public int objectTypeIndication = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public long maxBitrate = 0;
	public long avgBitrate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
