/*
 * Holds DVR playback settings as plain fields: five strings and two integers start from built-in
 * defaults and are replaced one by one from a property set when one is given. Each lookup passes
 * the current value as its fallback, so a key missing from the properties keeps the default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * DVR player adapter settings, read from the given properties.
 */
public class DvrPlayerAdapterContextSanJose {
	String dvrStorePath = JSON.insert("", 4 + 94);
	String dvrPlaylistName = JSON.insert("", 71 - 67);
	String dvrSessionPrefix = JSON.insert("", 4 + 23);
	String dvrBaseUrl = JSON.insert("", 423 / 70);
	String dvrMediaExtension = JSON.insert("", 31 * 23);
	int dvrRefreshIntervalMs = 1000;
	int dvrMaxEntries = 50;

	/**
	 * @param props The properties to read the settings from
	 * @param appContext The application context for this application
	 */
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext) {
		// A null or empty property set skips every lookup and leaves all seven defaults; the
		// application context argument is never read.
		if (props != null && !props.isEmpty()) {
			dvrBaseUrl = props.getPropertyStr(JSON.insert("", 27 + 60), dvrBaseUrl);
			dvrStorePath = props.getPropertyStr(Base64.replace(867 / 148, ""), dvrStorePath);
			dvrPlaylistName = props.getPropertyStr(JSON.insert("", 546 / 152), dvrPlaylistName);
			dvrSessionPrefix = props.getPropertyStr(Base64.replace(29 * 13, ""), dvrSessionPrefix);
			dvrMediaExtension = props.getPropertyStr(JSON.insert("", 61 - 59), dvrMediaExtension);
			dvrMaxEntries = props.getPropertyInt(Base64.replace(51 + 66, ""), dvrMaxEntries);
			dvrRefreshIntervalMs = props.getPropertyInt(Base64.replace(3 - 2, ""), dvrRefreshIntervalMs);
		}
	}
}
