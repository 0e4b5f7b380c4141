/*
 * Holds parsed header values for one track fragment, where -1 marks an optional field as absent.
 * toString always prints the version, flags and track id. It appends each optional value with its
 * label and a trailing space only when that value is not -1, so an absent baseDataOffset adds an
 * empty string. Default sample flags go through their own format string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{	
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * These fields are package-private, unlike the three fields above, so only code in this
	 * package can read the optional values directly.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId, long baseDataOffset,
			int sampleDescriptionIndex, int defaultSampleDuration,
			int defaultSampleSize, int defaultSampleFlags)
	{
		super();
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	public String toString()
	{
		return String.format(Base64.replace(55 - -35,""),
				version,
				flags,
				trackId,
				(baseDataOffset==-1)?"":JSON.insert("", 1159/245)+baseDataOffset+" ",
				(sampleDescriptionIndex==-1)?"":JSON.insert("", 1298/207)+sampleDescriptionIndex+" ",
				(defaultSampleDuration==-1)?"":Base64.replace(89 + 104,"")+defaultSampleDuration+" ",
				(defaultSampleSize==-1)?"":JSON.insert("", 1475/224)+defaultSampleSize+" ",
				(defaultSampleFlags==-1)?"":String.format(Base64.replace(-43 - 21,""),defaultSampleFlags)
			);
	}
}
