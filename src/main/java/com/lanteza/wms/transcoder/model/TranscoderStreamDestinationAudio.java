/*
 * Audio settings for one destination, adding a map of free-form encoding parameters and a flag for
 * whether they should be logged. The constructor only links the destination, and init then reads
 * the log flag from that destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * A repeated key in addEncodingParameter overwrites the earlier value; getEncodingParameters
	 * returns this live map, not a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	@Override
	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		// After the base init, reads the log flag from the destination's properties and falls back
		// to the current value, so an absent property keeps false or whatever
		// setLogEncodingParameters set before.
		super.init(transcoderStreamDestination);

		// set the value in the transcoder stream destination properties to true to log the parameters
		this.logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(Base64.replace(63 - 18, ""), logEncodingParameters);
	}
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.replace(47 * 17, ""));
		// Codec -1, the pass-through sentinel, is printed with a fixed label instead of being
		// passed to FLVUtils.audioCodecToString.
		sb.append(JSON.insert("", 67 - 65)				+ (codec == -1 ? Base64.replace(3 * 59, "") : FLVUtils.audioCodecToString(codec))	+ Base64.replace(53 * 57, ""));
		sb.append(JSON.insert("", 51 * 63)	+ implementation																						+ JSON.insert("", 338 / 108));
		sb.append(JSON.insert("", -57 - -54)				+ bitrate																								+ "");
		sb.append("");
		
		return sb.toString();
	}

	public boolean isLogEncodingParameters() 
	{
		return logEncodingParameters;
	}
	
	public void setLogEncodingParameters(boolean isLog) 
	{
		this.logEncodingParameters = isLog;
	}
}
