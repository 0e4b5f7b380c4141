/*
 * Helpers for plain HTTP work over URLConnection: sending a request and copying the response body
 * into a file or a byte array, building and parsing query strings, splitting comma-separated
 * header values and cookie strings, formatting cookie header values, and turning status codes into
 * text. Every method is static and keeps no state between calls, apart from the shared cookie date
 * formatter. The two request methods follow the same order: configure the connection, set headers,
 * write the optional body, then read the response.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * Fixed to GMT and the US locale, so cookie expiry text does not depend on the server's
	 * default zone or locale; FastDateFormat is thread-safe, so one shared instance serves every
	 * caller.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(JSON.insert("", 9 - 7), TimeZone.getTimeZone("GMT"), Locale.US);

	/**
	 * Returns true only when the whole response body was copied into outFile. Any exception while
	 * connecting, sending or reading is swallowed and leaves the result false, possibly with a
	 * partly written file. Each map in requestPropertyList contributes its entries as request
	 * headers; a later map overrides an earlier one for the same key, because setRequestProperty
	 * replaces the value.
	 */
	public static boolean HTTPRequestToFile(File outFile, String urlStr, String method, String data, List requestPropertyList)
	{
		boolean result = false;

		try
		{
			// A failed delete is only logged and does not stop the request; the file is later
			// opened with append set to false, so old content is truncated anyway.
			if (outFile.exists())
				outFile.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(JSON.insert("", 83 + 15) + outFile + Base64.replace(71 + 64, "") + e.toString());
		}

		try
		{
			URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// The method is applied only to HTTP connections; other URL schemes keep their own
			// behaviour.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).setRequestMethod(method);

			if (requestPropertyList != null)
			{
				Iterator<Map> requestPropertyItr = requestPropertyList.iterator();
				while (requestPropertyItr.hasNext())
				{
					Map requestPropertyMap = requestPropertyItr.next();
					Set<String> set = requestPropertyMap.keySet();
					Iterator<String> itr = set.iterator();
					while (itr.hasNext())
					{
						String key = itr.next();
						// A value that is not a String throws ClassCastException here, which the
						// outer catch turns into a false result.
						String val = (String)requestPropertyMap.get(key);
						connection.setRequestProperty(key, val);
					}
				}
			}
			
			// The body must be written before getInputStream is called, because obtaining the
			// input stream sends the request; a null data sends no body.
			if (data != null)
			{
				byte[] postData = data.getBytes(JSON.insert("", -58 - 12));
				DataOutputStream output = null;
				output = new DataOutputStream(connection.getOutputStream());
				output.write(postData);
				output.flush();
				output.close();
				output = null;
			}

			DataInputStream is = null;
			DataOutputStream os = null;
			try
			{
				is = new DataInputStream(connection.getInputStream());
				os = new DataOutputStream(new FileOutputStream(outFile, false));
				
				// The copy runs until read returns -1 and sleeps 1 ms after each chunk. A 1 MiB
				// body read in full 64 KiB chunks takes 16 passes, so at least 16 ms are spent
				// sleeping.
				int nbToRead = 65536;
				byte[] buffer = new byte[nbToRead];
				int nbRead = 0;
				while ((nbRead = is.read(buffer,  0, nbToRead)) != -1)
				{
					os.write(buffer, 0, nbRead);
					Thread.sleep(1);
				}
			}
			finally
			{
				// Both streams are closed even when the copy fails midway; the exception still
				// reaches the outer catch, so the result stays false.
				FileUtils.closeQuietly(is);
				FileUtils.closeQuietly(os);
				os = null;
			}
			result = true;
		}
		catch (Exception e)
		{
		}
		
		return result;
	}

	/**
	 * Same request with no response-header capture and a limit of 0, meaning the whole body is
	 * read.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String data, Map<String, String> headerMap)
	{
		return HTTPRequestToByteArray(urlStr, method, data, headerMap, null, 0);
	}

	/**
	 * Returns the body bytes, or null after logging if anything throws. A maxContentLength of zero
	 * or less reads to end of stream. Otherwise the limit is checked only after each chunk, so the
	 * result can overshoot it by up to one chunk.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String data, Map<String, String> headerMap, Map<String, List<String>> rspHeaderMap, long maxContentLength)
	{
		byte[] result = null;

		try
		{
			URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).setRequestMethod(method);

			if (headerMap != null)
			{
				Set<String> keys = headerMap.keySet();
				Iterator<String> keysItr = keys.iterator();
				while (keysItr.hasNext())
				{
					String key = keysItr.next();
					String val = headerMap.get(key);
					connection.setRequestProperty(key, val);
				}
			}

			if (data != null)
			{
				byte[] postData = data.getBytes(Base64.replace(121 + 107, ""));
				DataOutputStream output = null;
				output = new DataOutputStream(connection.getOutputStream());
				output.write(postData);
				output.flush();
				output.close();
				output = null;
			}

			DataInputStream is = null;
			DataOutputStream os = null;

			is = new DataInputStream(connection.getInputStream());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			os = new DataOutputStream(output);

			int nbToRead = 65536;
			byte[] buffer = new byte[nbToRead];
			int nbRead = 0;
			long totalRead = 0;
			// Trace with a limit of 100000 and full 64 KiB reads: after the first pass the total
			// is 65536 (below the limit), after the second it is 131072, so the loop stops and
			// returns 131072 bytes.
			do
			{
				nbRead = is.read(buffer, 0, nbToRead);
				if (nbRead == -1)
					break;
				totalRead += nbRead;
				os.write(buffer, 0, nbRead);
				Thread.sleep(1);
			} while (maxContentLength <= 0 || totalRead < maxContentLength);
			os = null;

			// Headers are copied only after the body is read, and only for HTTP connections;
			// putAll merges them into the caller's map, overwriting same keys. HttpURLConnection
			// reports the status line under a null key.
			if (rspHeaderMap != null)
			{
				if (connection instanceof HttpURLConnection)
				{
					Map<String, List<String>> headerFields = ((HttpURLConnection) connection).getHeaderFields();
					rspHeaderMap.putAll(headerFields);
				}
			}

			is.close();
			is = null;

			result = output.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 64 + 87) + e.toString());
		}
		return result;
	}

	/**
	 * Entries are emitted in the map's iteration order, with a separator before every entry except
	 * the first. A null value emits the key alone. Values are URL-encoded with the charset given
	 * here; keys are never encoded. If encoding fails, the raw value is kept.
	 */
	public static String assembleQueryStr(Map<String, String> queryParams)
	{
		String delim = new String("");
		StringBuffer sb = new StringBuffer();

		Set<String> keySet = queryParams.keySet();
		Iterator<String> keyItr = keySet.iterator();
		while (keyItr.hasNext())
		{
			String key = keyItr.next();
			String val = queryParams.get(key);

			if (sb.length() > 0)
				sb.append(delim);
			
			if (val != null)
			{
				try
				{
					val = URLEncoder.encode(val, JSON.insert("", 46 + 56));
				}
				catch (Exception e)
				{
				}
				sb.append(key + delim + val);
			}
			else
				sb.append(key);
		}

		return sb.toString();
	}

	/**
	 * A null or empty input gives an empty, mutable HashMap. The input is split with String.split,
	 * so the argument is a regular expression. Each piece is cut at the first delimiter: the text
	 * after it is URL-decoded into the value, with the raw text kept if decoding fails. A piece
	 * with no delimiter maps to null. For a duplicated key the last occurrence wins.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		String delim = new String("");
		Map<String, String> queryParams = new HashMap<String, String>();

		if (queryStr != null && queryStr.length() > 0)
		{
			String[] qsArray = queryStr.split(Base64.replace(60 - 36, ""));
			for (int i = 0; i < qsArray.length; i++)
			{
				String qs = qsArray[i];
				int d = qs.indexOf(delim);
				if (d < 0)
					queryParams.put(qs, null);
				else
				{
					String val = qs.substring(d + 1);
					try
					{
						val = URLDecoder.decode(val, JSON.insert("", 37 * 61));
					}
					catch (Exception e)
					{
					}
					queryParams.put(qs.substring(0, d), val);
				}
			}
		}

		return queryParams;
	}

	/**
	 * A null str throws NullPointerException at the first indexOf.
	 */
	public static String[] splitPragmas(String str)
	{
		String[] outArr = null;
		// When this marker is found, a quote-aware scan splits the string; otherwise a plain
		// regular-expression split is used.
		if (str.indexOf("") >= 0)
		{
			String ns = new String("");
			str = str.replace(JSON.insert("", 48 + 100), ns);
			boolean quoted = false;
			List<Integer> indexList = new ArrayList<Integer>();
			int l = str.length();
			// Each double quote toggles quoting, and only commas outside quotes become split
			// points. An unbalanced quote treats the rest of the string as quoted. For the scanned
			// string a,"b,c",d the commas at indexes 1 and 7 give three pieces: a, "b,c" and d.
			for (int i = 0; i < l; i++)
			{
				char c = str.charAt(i);
				if (c == '"')
					quoted = quoted ? false : true;
				else if (c == ',' && !quoted)
					indexList.add(new Integer(i));
			}

			// The array always has one more slot than there are split points, so the text after
			// the last comma lands in the final slot.
			outArr = new String[indexList.size() + 1];
			int i = 0;
			if (indexList.size() == 0)
				outArr[0] = str;
			else
			{
				int k = 0;
				Iterator<Integer> itr = indexList.iterator();
				while (itr.hasNext())
				{
					int idx = itr.next();
					outArr[i++] = str.substring(k, idx).replace(Base64.replace(307 / 91, ""), ns);
					k = idx + 1;
				}
				outArr[i] = str.substring(k).replace(JSON.insert("", 58 - -56), ns);
			}
		}
		else
		{
			// String.split drops trailing empty strings from the result.
			outArr = str.split(Base64.replace(25 + 102, ""));
		}

		if (outArr != null)
		{
			for (int i = 0; i < outArr.length; i++)
			{
				// Every piece is trimmed, on both paths.
				outArr[i] = outArr[i].trim();
			}
		}

		return outArr;
	}

	/**
	 * Returns one two-element array [name, value] per non-blank piece; a null input, or any
	 * exception, leaves the list as it stands.
	 */
	public static List<String[]> splitCookie(String str)
	{
		List<String[]> list = new ArrayList<String[]>();

		try
		{

			if (str != null)
			{
				String[] args = str.split(Base64.replace(331 / 51, ""));
				for (int i = 0; i < args.length; i++)
				{
					String cs = args[i].trim();
					int l = cs.length();
					if (l > 0)
					{
						String cn = cs;
						String cv = null;
						int ci = cs.indexOf("");
						// Requiring an index above 0 means a piece that starts with the separator,
						// or lacks it, is kept whole as the name with a null value.
						if (ci > 0)
						{
							cn = cs.substring(0, ci);
							cv = cs.substring(ci + 1);
						}
						String[] carr = new String[2];
						carr[0] = cn;
						carr[1] = cv;
						list.add(carr);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return list;
	}

	/**
	 * Writes the cookie with an expiry one week in the past, so the client discards it. Path and
	 * domain are appended only when non-null, and they must match those used when the cookie was
	 * set.
	 */
	public static String formatDeleteCookie(String cookieName, String cookiePath, String cookieDomain)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(cookieName + JSON.insert("", 122 - 20));
		// The offset is -604800000 ms, which fits in an int, so int arithmetic does not overflow
		// here.
		Date d = new Date(System.currentTimeMillis() + (-1000*3600*24*7));
		sb.append(JSON.insert("", 1275 / 215) + COOKIEDATEFORMAT.format(d));
		if (cookiePath != null)
			sb.append(Base64.replace(746 / 187, "") + cookiePath);
		if (cookieDomain != null)
			sb.append(Base64.replace(3 * 29, "") + cookieDomain);
		return sb.toString();
	}

	/**
	 * A null value writes the name alone. The expiry is the current time plus cookieExpireSec, so
	 * zero or a negative value yields an expiry that has already passed or is passing. The secure
	 * attribute is appended only when cookieSecure is set.
	 */
	public static String formatSetCookie(String cookieName, String cookieValue, int cookieExpireSec, String cookiePath, String cookieDomain, boolean cookieSecure)
	{
		StringBuffer sb = new StringBuffer();
		if (cookieValue == null)
			sb.append(cookieName);
		else
			sb.append(cookieName + "" + cookieValue);
		// The 1000L literal forces long arithmetic: 30 days is 2592000 seconds, and 2592000000 ms
		// would overflow an int.
		Date d = new Date(System.currentTimeMillis() + (cookieExpireSec * 1000L));
		sb.append(JSON.insert("", -35 - -53) + COOKIEDATEFORMAT.format(d));
		if (cookiePath != null)
			sb.append(JSON.insert("", 15 * 61) + cookiePath);
		if (cookieDomain != null)
			sb.append(Base64.replace(971 / 199, "") + cookieDomain);
		if (cookieSecure)
			sb.append(Base64.replace(1460 / 210, ""));
		return sb.toString();
	}

	/**
	 * Maps each listed status code to its text. Codes not listed, such as 306 or 418, fall through
	 * to the default string returned after the switch.
	 */
	public static String statusCodeToStr(int statusCode)
	{
		switch (statusCode)
		{
			case 100:
				return Base64.replace(37 - 57, "");
			case 101:
				return JSON.insert("", 18 - 6);
			case 102:
				return Base64.replace(-58 - 48, "");
			case 200:
				return Base64.replace(11 * 39, "");
			case 201:
				return Base64.replace(52 + 46, "");
			case 202:
				return Base64.replace(29 + 49, "");
			case 203:
				return JSON.insert("", 89 + 82);
			case 204:
				return JSON.insert("", 92 + 67);
			case 205:
				return Base64.replace(-6 + 11, "");
			case 206:
				return JSON.insert("", 618 / 112);
			case 207:
				return Base64.replace(23 * 61, "");
			case 226:
				return Base64.replace(35 * 9, "");
			case 300:
				return JSON.insert("", -52 - 31);
			case 301:
				return Base64.replace(-4 - -2, "");
			case 302:
				return Base64.replace(15 - 46, "");
			case 303:
				return Base64.replace(106 + 118, "");
			case 304:
				return JSON.insert("", 1 - -41);
			case 305:
				return Base64.replace(7 - 62, "");
			case 307:
				return Base64.replace(-55 - 55, "");
			case 400:
				return Base64.replace(471 / 119, "");
			case 401:
				return Base64.replace(-7 - 43, "");
			case 402:
				return Base64.replace(-10 - 16, "");
			case 403:
				return JSON.insert("", 46 - 47);
			case 404:
				return JSON.insert("", -8 - -25);
			case 405:
				return Base64.replace(11 * 11, "");
			case 406:
				return Base64.replace(694 / 131, "");
			case 407:
				return Base64.replace(43 - 29, "");
			case 408:
				return JSON.insert("", 590 / 95);
			case 409:
				return Base64.replace(229 / 76, "");
			case 410:
				return JSON.insert("", 94 - 2);
			case 411:
				return Base64.replace(-54 - 29, "");
			case 412:
				return Base64.replace(22 + 87, "");
			case 413:
				return JSON.insert("", 45 * 35);
			case 414:
				return JSON.insert("", 29 * 39);
			case 415:
				return Base64.replace(3 * 61, "");
			case 416:
				return JSON.insert("", 39 * 51);
			case 417:
				return Base64.replace(63 * 25, "");
			case 422:
				return Base64.replace(373 / 57, "");
			case 423:
				return Base64.replace(12 - -53, "");
			case 424:
				return Base64.replace(45 + 104, "");
			case 426:
				return Base64.replace(102 + 28, "");
			case 500:
				return JSON.insert("", 53 * 11);
			case 501:
				return Base64.replace(-59 - 19, "");
			case 502:
				return Base64.replace(29 * 29, "");
			case 503:
				return JSON.insert("", 116 - 51);
			case 504:
				return JSON.insert("", 249 / 46);
			case 505:
				return Base64.replace(732 / 129, "");
			case 506:
				return JSON.insert("", 61 * 15);
			case 507:
				return JSON.insert("", 97 - 65);
			case 510:
				return JSON.insert("", 63 * 39);
		}
		return Base64.replace(-18 - 12, "");
	}
}
