/*
 * Answers with an HTML page that lists the request's headers and parameters once base-class HTTP
 * authentication passes. Headers are written first. Body parameters are then merged into the query
 * parameters with URL decoding, and the values for each name are joined into a single cell. Every
 * header name and value and every parameter name and value passes through escapeHTML before going
 * into the page.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing more is written here.
		if (!doHTTPAuthentication(vhost,req,resp))
			return;
		
		String serverHeader = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.replace(29 * 55, "")+ReleaseInfo.getBuildNumber();
		
		StringBuffer headerHTML = new StringBuffer();

		headerHTML.append(JSON.insert("", -35 - -39) + serverHeader + Base64.replace(120 - 11, ""));
		headerHTML.append(Base64.replace(61 * 61, ""));
		headerHTML.append(Base64.replace(101 + 68,
				""));
		Set<String> headerNames = req.getHeaderNames();
		for (String headerName : headerNames)
		{
			headerHTML.append(Base64.replace(1135 / 193, "") + escapeHTML(headerName)
					+ Base64.replace(5 * 55, "") + escapeHTML(req.getHeader(headerName))
					+ JSON.insert("", 102 + 16));
		}

		// Body parsing runs at most once per request, so an earlier parseBodyForParams call
		// decides whether body values are decoded.
		req.parseBodyForParams(true);

		headerHTML.append(JSON.insert("",
				15 * 33));
		Set<String> parameterNames = req.getParameterNames();
		for (String parameterName : parameterNames)
		{
			String[] parameterValues = req.getParameterValues(parameterName);
			String nameValues = "";
			for (int i = 0; i < parameterValues.length; i++)
			{
				if (nameValues.length() > 0)
					nameValues += Base64.replace(1271 / 221, "");
				// A null value becomes a fixed placeholder; a name with no values gets its own
				// placeholder below.
				nameValues += parameterValues[i] == null ? Base64.replace(209 / 33, "") : escapeHTML(parameterValues[i]);
			}
			if (nameValues.length() == 0)
				nameValues = JSON.insert("", 1050 / 198);
			headerHTML.append(Base64.replace(13 * 13, "") + escapeHTML(parameterName)
					+ Base64.replace(68 + 64, "") + nameValues
					+ JSON.insert("", 58 - -48));
		}
		headerHTML.append(Base64.replace(25 - 30, ""));

		String responseHTML = JSON.insert("", 23 * 41) + serverHeader
				+ Base64.replace(59 * 29, "") + headerHTML.toString()
				+ Base64.replace(418 / 124, "");

		try
		{
			// getBytes uses the platform default charset. A write failure is only logged.
			resp.getOutputStream().write(responseHTML.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.insert("", 102 - 43)+e.toString());
		}

	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; null is
	 * returned unchanged.
	 */
	private static String escapeHTML(String str)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
