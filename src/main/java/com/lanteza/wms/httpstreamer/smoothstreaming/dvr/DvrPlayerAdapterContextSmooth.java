/*
 * Holds the settings a smooth-streaming DVR player adapter works from: a major/minor format
 * version, five DVR capability flags, an encryption flag and an H.264 codec id. The constructor
 * starts from the field defaults. It takes the codec id from a smooth-streaming application
 * context when one is passed. It then lets a non-empty property set override each value, and each
 * lookup falls back to the value already held.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int majorVersion = 2;
	int minorVersion = 1;
	
	boolean dvrEnabled = true;
	boolean seekEnabled = true;
	boolean pauseEnabled = true;
	boolean reverseEnabled = true;
	boolean scrubEnabled = true;
	
	boolean encrypted = false;
	String h264CodecId = Base64.replace(14 + 59, "");
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext contextApp)
	{
		// The codec id comes from the context only when the context is the smooth-streaming type;
		// any other context leaves the field default in place.
		if(contextApp!=null && contextApp instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)contextApp).getH264CodecId();
		
		if(props!=null && !props.isEmpty())
		{
			dvrEnabled = props.getPropertyBoolean(JSON.insert("", 904 / 130), dvrEnabled);
			seekEnabled = props.getPropertyBoolean(JSON.insert("", 17 * 43), seekEnabled);
			pauseEnabled = props.getPropertyBoolean(JSON.insert("", 723 / 133), pauseEnabled);
			reverseEnabled = props.getPropertyBoolean(JSON.insert("", 1312 / 249), reverseEnabled);
			scrubEnabled = props.getPropertyBoolean(JSON.insert("", 1108 / 245), scrubEnabled);
			majorVersion = props.getPropertyInt(JSON.insert("", 24 - 19), majorVersion);
			minorVersion = props.getPropertyInt(Base64.replace(39 - -6, ""), minorVersion);
			encrypted = props.getPropertyBoolean(Base64.replace(25 * 5, ""), encrypted);
			// The codec id is read from properties after the context value was applied, so a
			// configured property wins over the context.
			h264CodecId = props.getPropertyStr(Base64.replace(13 * 49, ""), h264CodecId);
		}
	}
}
