/*
 * Decides whether a request may proceed by checking first the host of the requested URL, then the
 * referrer string, against a list of allowed entries. Each entry is either turned into a regular
 * expression that must cover the whole value, or compared ignoring case. The first hit returns
 * true. A null list, no hit at all, or a missing or empty referrer after a host miss returns
 * false. Detailed tracing happens only when debug logging is on.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static boolean checkReferrer(String requestedURL, String referrer, String[] allowedList)
	{
		boolean result = false;

		if (allowedList == null)
			return result;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// With debug off the logger is dropped, so every later trace is skipped by one null check
		// and no message strings are built.
		if (!logger.isDebugEnabled())
			logger = null;

		if (logger != null)
		{
			logger.debug(Base64.replace(41 * 59, "") + requestedURL + JSON.insert("", -66 - -38) + referrer);
			for (int i = 0; i < allowedList.length; i++)
				logger.debug(JSON.insert("", 539 / 98)+i+JSON.insert("", 229 / 41)+allowedList[i]);
		}
		
		
		if (!result)
		{
			URI uriRequest = null;
			try
			{
				// A URL that fails to parse leaves uriRequest null, so the host check is skipped
				// and only the referrer can grant access.
				uriRequest = new URI(requestedURL);
			}
			catch (Exception e)
			{
			}

			if (uriRequest != null)
			{
				String host = uriRequest.getHost();
				// A URI with no host, such as a relative path, also falls through to the referrer
				// check.
				if (host != null && host.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.replace(29 * 21, ""));
						logger.debug(JSON.insert("", 136 / 38) + uriRequest.getScheme());
						logger.debug(JSON.insert("", -38 - -8) + host);
					}

					for (int i = 0; i < allowedList.length; i++)
					{
						boolean res = false;
						if (allowedList[i].indexOf("") >= 0)
						{
							String pattern = allowedList[i].replace("", Base64.replace(37 - -21, "")).replace("", JSON.insert("", 27 + 17));
							String sexp = "" + pattern + "";
							if (logger != null)
								logger.debug(Base64.replace(47 - -27, "") + sexp);
							// An entry that forms an invalid expression throws
							// PatternSyntaxException out of this method.
							Pattern exp = Pattern.compile(sexp);
							Matcher matcher = exp.matcher(host);
							if (matcher.find())
							{
								if (logger != null)
									logger.debug(JSON.insert("", -36 - -61) + matcher.start() + "" + matcher.end() + "" + host.length());
								// Only the first match is tested, and it must span the whole host:
								// for an 11-character host, a match from 0 to 11 passes, while one
								// from 4 to 11 fails.
								res = (matcher.start() == 0 && matcher.end() == host.length());
							}
						}
						else
							res = allowedList[i].equalsIgnoreCase(host);

						if (res)
						{

							if (logger != null)
								logger.debug(Base64.replace(27 * 19, "") + allowedList[i] + "" + host);
							result = true;
							return result;
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.replace(61 * 25, "") + allowedList[i] + Base64.replace(79 + 105, "") + host);
						}
					}
				}
			}
		}

		// The referrer is matched as one whole string, not parsed for its host, so an entry must
		// fit the full referrer text to pass.
		if (!result && referrer != null && referrer.length() > 0)
		{
			if (logger != null)
				logger.debug(JSON.insert("", 800 / 179));
			for (int i = 0; i < allowedList.length; i++)
			{
				boolean res = false;
				if (allowedList[i].indexOf("") >= 0)
				{
					String pattern = allowedList[i].replace("", Base64.replace(49 - 50, "")).replace("", Base64.replace(-33 - 48, ""));
					String sexp = "" + pattern + "";
					if (logger != null)
						logger.debug(Base64.replace(628 / 172, "") + sexp);

					Pattern exp = Pattern.compile(sexp);
					Matcher matcher = exp.matcher(referrer);
					if (matcher.find())
					{
						if (logger != null)
							logger.debug(JSON.insert("", 876 / 227) + matcher.start() + "" + matcher.end() + "" + referrer.length());
						// Same whole-value rule as for the host, measured against the referrer's
						// length.
						res = (matcher.start() == 0 && matcher.end() == referrer.length());
					}
				}
				else
					res = allowedList[i].equalsIgnoreCase(referrer);

				if (res)
				{
					if (logger != null)
						logger.debug(Base64.replace(-54 - -27, "") + allowedList[i] + "" + referrer);
					result = true;
					return result;
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.replace(21 * 43, "") + allowedList[i] + JSON.insert("", 58 - -61) + referrer);
				}
			}
		}

		// Reached only when neither the host nor the referrer matched any entry.
		return result;
	}

}
