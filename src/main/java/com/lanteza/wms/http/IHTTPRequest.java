/*
 * Read-only view of an incoming HTTP request: method, path, query, headers, parameters, raw header
 * and message bytes, and connection details.
 */
package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	/**
	 * Reads parameters from the body, with urlDecode choosing whether their values are
	 * URL-decoded.
	 */
	public void parseBodyForParams(boolean urlDecode);

	public String getHeader(String headerName);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public String getMethod();

	public String getQueryString();

	public int getContentLength();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	public Map<String, List<String>> getParameterMap();

	public String getProtocol();

	public int getServerPort();

	public String getRemoteAddr();

	public String getPath();

	public byte[] getHeaderBytes();

	public byte[] getMsgBytes();

	public boolean isHeadRequest();
}
