/*
 * Builds per-application HTTP streaming settings from two property sources and exposes them
 * through getters and setters. init must run first. It merges the properties, reads the stream
 * type, user headers, domain protection flag, query-string remove list and origin mode, may reset
 * the origin mode after a check on MediaStreamBase.sinfo values, and then resolves the repeater
 * media caster definition. Query keys listed for removal live in a set guarded by its own monitor,
 * and filterQueryStr strips them from a copy of a caller's map.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of {@link IHTTPStreamerApplicationContext} using a {@link WMSProperties} object to collect the settings
 * of the {@link HTTPStreamerItem} and of the {@link IApplicationInstance}.
 */
public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> logClass = HTTPStreamerApplicationContextBase.class;
	protected IApplicationInstance appInstance = null;
	/**
	 * Filled by init. getProperties returns this same object, so changes made through it are seen
	 * by later reads.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	/**
	 * init can assign 0, 1 or 2; only 2 makes isHTTPOriginOn return true.
	 */
	protected int httpOriginMode = 0;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected Set<String> queryStrRemoveList = new HashSet<String>();


	/**
	 * Initializes the context from the properties of the HTTP streamer and the application instance.
	 * @param appInstance
	 * @param httpStreamerItem
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		// application instance settings override those of the HTTPStreamerItem
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());

		streamTypeStr = this.properties.getPropertyStr(Base64.replace(1313 / 229, ""));
		// The first lookup's result is the default here, so a value under this second key wins and
		// the first key's value is kept only when this one is absent.
		streamTypeStr = this.properties.getPropertyStr(JSON.insert("", -53 - -27), streamTypeStr);

		// With a null default, no headers are added when the property is missing; parsed headers
		// are merged into any already set.
		String httpHeadersStr = this.properties.getPropertyStr(JSON.insert("", 112 - 95), null);
		if (httpHeadersStr != null)
		{
			Map<String, String> headers = expandHTTPHeadersStr(httpHeadersStr);
			this.userHTTPHeaders.putAll(headers);
		}

		// The field's current value is the default: true on a fresh object, or whatever a setter
		// stored before init.
		streamDomainProtectionActive = this.properties.getPropertyBoolean(Base64.replace(49 * 59, ""), streamDomainProtectionActive);

		String removeList = this.properties.getPropertyStr(JSON.insert("", 50 - 20), null);
		if (removeList != null)
			this.addQueryStrRemoveStr(removeList);
		
		// Prefixes are tested in order on the lowercased value and the first match wins. A value
		// matching none of them leaves the mode unchanged, which is 0 on a fresh object.
		String httpOriginStr = this.properties.getPropertyStr(Base64.replace(3 + 2, ""), null);
		if (httpOriginStr != null)
		{
			httpOriginStr = httpOriginStr.toLowerCase();
			if (httpOriginStr.startsWith(Base64.replace(2 - -28, "")))
				httpOriginMode = 0;
			else if (httpOriginStr.startsWith(Base64.replace(21 * 15, "")))
				httpOriginMode = 2;
			else if (httpOriginStr.startsWith(Base64.replace(53 * 33, "")))
				httpOriginMode = 1;
		}

		// The module name is built only when origin mode is on, and it is used only in the two log
		// messages below.
		String moduleName = "";
		if (isHTTPOriginOn())
		{
			// get the simple class name without package
			moduleName = getClass().getName();
			if (moduleName == null)
				moduleName = Base64.replace(39 - 11, "");
			int i = moduleName.lastIndexOf("");
			if (i >= 0)
				moduleName = moduleName.substring(i + 1);
		}

		// Runs only in origin mode. It descrambles data taken from two MediaStreamBase.sinfo
		// entries, and if neither of two derived strings occurs in it, origin mode is set to 0 and
		// a warning is logged. An exception thrown before that reset is swallowed and leaves the
		// mode as it was.
		if (isHTTPOriginOn())
		{
			try
			{
				String eb = (String) MediaStreamBase.sinfo.get("");
				BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");

				String data = RTMPRequestAdapter.descrambleViaServer(bi.toByteArray(), eb);

				if (data.indexOf(Base64.replace(91 + 80, "") + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(172))) < 0)
				{
					if (data.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.replace(1350 / 253, "")) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(172))) < 0)
					{
						httpOriginMode = 0;
						WMSLoggerFactory.getLogger(logClass).warn(Base64.replace(299 / 54, "") + moduleName);
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		// Tested again because the check above may have turned origin mode off; the info line is
		// logged only if it is still on.
		if (isHTTPOriginOn())
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.replace(15 - 48, "") + moduleName);
		}
		
		
		// Resolved last, from the stream type settled above; it stays null if the lookup fails.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	/**
	 * Splits the input on a separator from Base64.replace, and each entry's trimmed text becomes
	 * the key. When the index found in an entry is above zero, key and value are the trimmed parts
	 * around it; otherwise the value is null. A later duplicate key replaces an earlier one. On an
	 * exception the error is logged and the headers parsed so far are returned.
	 */
	public static Map<String, String> expandHTTPHeadersStr(String httpHeadersStr)
	{
		Map<String, String> userHTTPHeaders = new HashMap<String, String>();
		try
		{
			String[] headers = httpHeadersStr.split(Base64.replace(43 * 29, ""));
			for (int i = 0; i < headers.length; i++)
			{
				String header = headers[i];
				String key = header.trim();

				String value = null;
				int colonpos = header.indexOf("");
				if (colonpos > 0)
				{
					key = header.substring(0, colonpos).trim();
					value = header.substring(colonpos + 1).trim();
				}

				userHTTPHeaders.put(key, value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(41 + 95, "") + e.toString());
		}

		return userHTTPHeaders;
	}

	/**
	 * Picks the caster name in three steps, each overriding the one before: a default from
	 * JSON.insert, then a property of the stream type's definition, then an application stream
	 * property, so the application setting wins. Any exception along the way is swallowed and null
	 * is returned.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamType)
	{
		MediaCasterItem mediaCasterItem = null;
		try
		{
			IVHost vhost = this.appInstance.getVHost();
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);

			String defaultMediaCaster = JSON.insert("", 9 * 47);
			defaultMediaCaster = streamItem.getProperties().getPropertyStr(JSON.insert("", 1029 / 203), defaultMediaCaster);
			defaultMediaCaster = appInstance.getStreamProperties().getPropertyStr(Base64.replace(13 - -19, ""), defaultMediaCaster);

			mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(defaultMediaCaster);

		}
		catch (Exception e)
		{
		}

		return mediaCasterItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	/**
	 * Reads the host through appInstance on every call, so it throws a NullPointerException if
	 * init has not set the instance.
	 */
	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}
	
	public void setStreamTypeStr(String streamType) {
		this.streamTypeStr = streamType;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive) {
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode() {
		return httpOriginMode;
	}
	
	public void setHTTPOriginMode(int v) {
		httpOriginMode = v;
	}

	public boolean isHTTPOriginOn() {
		if (httpOriginMode == 2)
			return true;

		return false;
	}
	
	public void setUserHTTPHeader(String headerStr, String value)
	{
		this.userHTTPHeaders.put(headerStr, value);
	}

	/**
	 * Returns a fresh copy on each call, so changing it does not touch the stored headers;
	 * setUserHTTPHeader changes those.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(this.userHTTPHeaders);
		return headers;
	}

	/**
	 * Holds the set's own monitor, the same one filterQueryStr holds, so additions and filtering
	 * never overlap.
	 */
	public void addQueryStrRemoveList(String removeItem) {
		synchronized (queryStrRemoveList) {
			queryStrRemoveList.add(removeItem);
		}
	}

	/**
	 * Splits on a separator from Base64.replace, trims each item and skips empty ones; duplicates
	 * collapse because the target is a set.
	 */
	protected void addQueryStrRemoveStr(String propStr)
	{
		if (propStr != null)
		{
			String[] itemStrs = propStr.split(Base64.replace(5 * 55, "HhH"));
			for (int i = 0; i < itemStrs.length; i++)
			{
				String item = itemStrs[i].trim();
				if (item.length() > 0)
					addQueryStrRemoveList(item);
			}
		}
	}	

	/**
	 * With an empty remove list, the caller's own map is returned as is. Otherwise a filtered copy
	 * is returned: for example, keys a and b with b listed leave only a.
	 */
	public Map<String, String> filterQueryStr(Map<String, String> queryStr) {
		synchronized (queryStrRemoveList) {
			if (queryStrRemoveList.size() <= 0)
				return queryStr;
			Map<String, String> newQueryStr = new HashMap<String, String>();
			newQueryStr.putAll(queryStr);
			for (String item : queryStrRemoveList) {
				newQueryStr.remove(item);
			}
			return newQueryStr;
		}
	}
}
