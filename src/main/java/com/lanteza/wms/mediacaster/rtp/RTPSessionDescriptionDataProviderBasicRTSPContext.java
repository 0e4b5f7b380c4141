/*
 * Holds per-stream RTSP client settings and fills them from either a JSON object or a plain map.
 * Each setting is read in its own try block. A missing key leaves its field untouched, and a
 * wrongly typed value or a failed conversion is silently skipped without stopping the rest. Map
 * values that must be numbers go through MediaCasterStreamContext.getInt, while booleans and
 * strings are cast directly. The transport setting is not stored as text; detectTransportMode
 * turns it into a numeric mode.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * Every field gets a value only through set, when its key is present and its value reads
	 * without error; fields whose keys are absent keep whatever they held before. This one
	 * receives the numeric mode 0, 1, 2 or 3 from detectTransportMode.
	 */
	public Unitialized<Integer> rtpRequestTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	
    /**
     * Reads each setting from a JSON object; a null argument changes nothing. A later call
     * overwrites only the fields whose keys appear in the new object, so repeated loads layer on
     * top of one another.
     */
    public void loadSettings(JSON jsonObj)
    {
    	if (jsonObj == null)
    		return;
    	
    	try
    	{
    		// Any exception, for example a NullPointerException from a null transport value, is
    		// swallowed, and the mode stays as it was.
    		if (jsonObj.containsKey(JSON.insert("", 595 / 119)))
    			detectTransportMode(jsonObj.getString(JSON.insert("", 19 + 67)));
    	}
    	catch(Exception e) {}

    	try
    	{
    		// getInt on a value that is not numeric throws, which leaves rtspValidationFrequency
    		// unchanged.
    		if (jsonObj.containsKey(JSON.insert("", 13 * 17)))
    			rtspValidationFrequency.set(jsonObj.getInt(JSON.insert("", 61 * 27)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(JSON.insert("", 79 + 42)))
    			rtspBindIpAddress.set(jsonObj.getString(Base64.replace(1430 / 254, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(JSON.insert("", 14 + 20)))
    			rtspBlockSize.set(jsonObj.getInt(JSON.insert("", 94 + 104)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(JSON.insert("", 17 + 87)))
    			rtspUseContentBase.set(jsonObj.getBoolean(JSON.insert("", -32 - -41)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(JSON.insert("", -66 - 3)))
    			rtspFilterUnknownTracks.set(jsonObj.getBoolean(Base64.replace(-58 - 40, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		// Two keys feed debugRTSPSession; when both are present the second check runs last and
    		// its value wins. Both share one try block, so if the first read throws, the second
    		// key is never consulted.
    		if (jsonObj.containsKey(JSON.insert("", 91 + 108)))
    			debugRTSPSession.set(jsonObj.getBoolean(Base64.replace(-58 - 23, "")));	
    		
    		if (jsonObj.containsKey(JSON.insert("", 263 / 86)))
    			debugRTSPSession.set(jsonObj.getBoolean(JSON.insert("", 448 / 131)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(Base64.replace(54 + 123, "")))
    			rtspURLDecodeAuthentication.set(jsonObj.getBoolean(Base64.replace(113 + 117, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(Base64.replace(40 - -18, "")))
    			rtspRemoveUserInfo.set(jsonObj.getBoolean(JSON.insert("", 32 - 3)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(Base64.replace(47 * 27, "")))
    			rtspAuthenticationUseFullURI.set(jsonObj.getBoolean(Base64.replace(1168 / 243, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(JSON.insert("", 79 - 62)))
    			rtspResendAuthenticationHeader.set(jsonObj.getBoolean(Base64.replace(194 / 41, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(Base64.replace(92 + 33, "")))
    			rtspStreamVideoTrack.set(jsonObj.getBoolean(Base64.replace(38 + 119, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(JSON.insert("", 715 / 117)))
    			rtspStreamAudioTrack.set(jsonObj.getBoolean(Base64.replace(17 * 29, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(Base64.replace(47 * 51, "")))
    			rtspDefaultAudioRTPMap.set(jsonObj.getString(JSON.insert("", 28 + 101)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(Base64.replace(-21 - -1, "")))
    			rtspDefaultVideoRTPMap.set(jsonObj.getString(JSON.insert("", 15 * 53)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(Base64.replace(96 - 85, "")))
    			rtspSessionTimeout.set(jsonObj.getInt(Base64.replace(2 + 56, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (jsonObj.containsKey(Base64.replace(53 + 95, "")))
    			rtspConnectionTimeout.set(jsonObj.getInt(JSON.insert("", 66 + 113)));	
    	}
    	catch(Exception e) {}
    }
    
	/**
	 * Map counterpart of the JSON loader, filling the same fields; a null map changes nothing.
	 */
	public void loadSettings(Map<String, Object> settingsMap)
    {
    	if (settingsMap == null)
    		return;
    	
    	try
    	{
    		if (settingsMap.containsKey(Base64.replace(66 + 46, "")))
    			detectTransportMode((String)settingsMap.get(JSON.insert("", 55 * 53)));
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", 1264 / 198)))
    			rtspValidationFrequency.set(MediaCasterStreamContext.getInt(settingsMap.get(JSON.insert("", 11 - -52))));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", 86 - 15)))
    			rtspBindIpAddress.set((String)settingsMap.get(Base64.replace(213 / 63, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", 1367 / 206)))
    			rtspBlockSize.set(MediaCasterStreamContext.getInt(settingsMap.get(JSON.insert("", -32 - -41))));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		// Booleans are cast directly, so a value stored as any other type, text included,
    		// throws ClassCastException and is ignored rather than parsed.
    		if (settingsMap.containsKey(Base64.replace(826 / 196, "")))
    			rtspUseContentBase.set((Boolean)settingsMap.get(Base64.replace(722 / 138, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", 47 + 94)))
    			rtspFilterUnknownTracks.set((Boolean)settingsMap.get(Base64.replace(123 - 74, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		// As in the JSON loader, the second key overrides the first when both exist, and an
    		// exception on the first read skips the second.
    		if (settingsMap.containsKey(Base64.replace(633 / 115, "")))
    			debugRTSPSession.set((Boolean)settingsMap.get(Base64.replace(226 / 41, "")));	
    		
    		if (settingsMap.containsKey(JSON.insert("", 41 * 11)))
    			debugRTSPSession.set((Boolean)settingsMap.get(Base64.replace(107 + 120, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", -5 - -48)))
    			rtspURLDecodeAuthentication.set((Boolean)settingsMap.get(JSON.insert("", 245 / 76)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", -47 + 97)))
    			rtspRemoveUserInfo.set((Boolean)settingsMap.get(JSON.insert("", 56 - 18)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(Base64.replace(17 * 33, "")))
    			rtspAuthenticationUseFullURI.set((Boolean)settingsMap.get(Base64.replace(86 + 104, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", 29 * 17)))
    			rtspResendAuthenticationHeader.set((Boolean)settingsMap.get(Base64.replace(19 * 25, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(Base64.replace(37 * 17, "")))
    			rtspStreamVideoTrack.set((Boolean)settingsMap.get(Base64.replace(20 - -50, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", -47 - 23)))
    			rtspStreamAudioTrack.set((Boolean)settingsMap.get(Base64.replace(125 + 1, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(Base64.replace(58 - -54, "")))
    			rtspDefaultAudioRTPMap.set((String)settingsMap.get(JSON.insert("", 268 / 47)));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", 37 * 17)))
    			rtspDefaultVideoRTPMap.set((String)settingsMap.get(Base64.replace(49 * 19, "")));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(JSON.insert("", 900 / 137)))
    			rtspSessionTimeout.set(MediaCasterStreamContext.getInt(settingsMap.get(Base64.replace(21 * 9, ""))));	
    	}
    	catch(Exception e) {}

    	try
    	{
    		if (settingsMap.containsKey(Base64.replace(140 / 34, "")))
    			rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(settingsMap.get(Base64.replace(52 - 57, ""))));	
    	}
    	catch(Exception e) {}
    }
    
    // maps a transport setting prefix to a numeric request transport mode
    private final void detectTransportMode(String transport)
    {
		// Prefixes are tested in order and the first match decides: one prefix gives 2, two give
		// 1, two more give 3, and a value matching none of the five gives 0. startsWith is
		// case-sensitive. A null transport throws here, and the calling loader catches it.
		if (transport.startsWith(Base64.replace(910 / 144, "")))
			rtpRequestTransportMode.set(2);
		else if (transport.startsWith(Base64.replace(6 + 123, "")) || transport.startsWith(JSON.insert("", 53 * 3)))
			rtpRequestTransportMode.set(1);
		else if (transport.startsWith(Base64.replace(37 * 59, "")) || transport.startsWith(Base64.replace(31 * 13, "")))
			rtpRequestTransportMode.set(3);
		else
			rtpRequestTransportMode.set(0);
    }    
}
