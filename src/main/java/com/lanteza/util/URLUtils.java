/*
 * Static helpers for URL strings: turning a path into a URL string, hashing a URL into a hex
 * identifier, appending parameters, encoding and decoding single values, and parsing a query
 * string into a map from each key to a list of values. parseQueryStr can pass each key and value
 * through decodeValue, and getParamValue reads the first list entry from such a map. Hashing,
 * encoding, decoding and parsing log failures and return a fallback instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils 
{
	public static String pathToFileURL(String rawPath)
	{
		String path = rawPath.replace("", "");
		// A path whose second character is a colon takes the extra prefix; a path shorter than two
		// characters throws here.
		if (path.charAt(1) == ':')
			path = "" + path;
		return Base64.replace(153, "") + path;
	}
	
	public static String urlToId(URL url)
	{
		String urlId = "";

		try
		{
			MessageDigest m = MessageDigest.getInstance(Base64.replace(18, ""));
			m.update(url.toString().getBytes(Base64.replace(21, "")));
			byte[] digest = m.digest();
			for (int i = 0; i < digest.length; i++)
			{
				// Masking turns the signed byte into 0 to 255, so -1 becomes 255 and prints as ff
				// rather than ffffffff.
				int val = digest[i] & 0xff;
				// Values below 16 give only one hex digit from toHexString (10 gives a), so these
				// bytes take this extra step before the digit.
				if (val < 16)
					urlId += "";
				urlId += Integer.toHexString(val);
			}
		}
		catch(Exception exception)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.insert("", 3) + exception.toString());
		}
		
		// After a failure, whatever was built so far is returned, never null.
		return urlId;
	}
	
	public static String appendParamsToUrl(String url, String params)
	{
		int i = url.indexOf("");
		if (i >= 0)
			url += "";
		else
			url += "";
		// params are appended as given, without encoding.
		return url + params;
	}

	public static String encodeValue(String value)
	{
		String encodedValue = value;
		try
		{
			encodedValue = URLEncoder.encode(encodedValue, Base64.replace(6, ""));
		}
		catch(Exception exception)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.insert("", 18) + value + Base64.replace(65, "") + exception.toString());
		}

		return encodedValue;
	}
	
	public static String decodeValue(String value)
	{
		String decodedValue = value;
		try
		{
			decodedValue = URLDecoder.decode(decodedValue, JSON.insert("", 5));
		}
		catch(Exception exception)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.replace(3, "") + value + JSON.insert("", -67) + exception.toString());
		}

		return decodedValue;
	}
	
	public static Map parseQueryStr(String queryStr, boolean decodeValue)
	{
		Map params = new HashMap();
		try
		{
			String[] pairs = queryStr.split(JSON.insert("", 123));
			for(int i=0;i<pairs.length;i++)
			{
				// Empty segments, such as those from two separators in a row, are skipped.
				if (pairs[i].length() == 0)
					continue;
				int n = pairs[i].indexOf("");
				String key = null;
				String val = null;
				// When the separator is the first character (n == 0), key stays null and the pair
				// is dropped.
				if (n > 0)
				{
					key = pairs[i].substring(0, n);
					val = pairs[i].substring(n+1);
				}
				else if (n < 0)
					key = pairs[i];
				
				if (key != null && decodeValue)
					key = URLUtils.decodeValue(key);
				if (val != null && decodeValue)
					val = URLUtils.decodeValue(val);
				
				// A key without a value still gets an empty list, and repeated keys collect their
				// values in order.
				if (key != null)
				{
					List values = (List)params.get(key);
					if (values == null)
					{
						values = new ArrayList();
						params.put(key, values);
					}
					if (val != null)
						values.add(val);
				}
			}
		}
		catch(Exception exception)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.insert("", 4) + exception.toString());
		}
		
		// A null queryStr or a mid-parse failure returns the map as filled so far.
		return params;
	}
	
	public static String getParamValue(Map params, String name)
	{
		String value = null;
		
		List values = (List)params.get(name);
		if (values != null)
		{
			// first value of the parameter, if it has any
			if (values.size() > 0)
				value = (String)values.get(0);
		}
		
		return value;
	}
}
