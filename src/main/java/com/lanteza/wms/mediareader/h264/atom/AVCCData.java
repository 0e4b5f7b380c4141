/*
 * Holds raw avcc bytes together with AVC profile, profile compatibility and level values. The
 * numbers default to 0 and the bytes to null until set; the byte array is stored and returned as
 * given.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class AVCCData
{
	private byte[] avccBytes = null;
	private int avcProfile = 0;
	private int avcProfileCompat = 0;
	private int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public int getAvcProfileCompat()
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
