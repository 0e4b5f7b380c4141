/*
 * Pairs a fourCC code with a bitrate, both kept as the strings given and fixed after construction.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	private String bitrate = null;

	public SmoothStreamingDataTrackQualityLevel(String fourCC, String bitrate)
	{
		this.fourCC = fourCC;
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}
