/*
 * Minimal HTTP response contract: a body stream, setting and removing headers, a status code and
 * the header size.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();

	public void setHeader(String name, String value);

	public void removeHeader(String name);

	public void setResponseCode(int httpReturnCode);

	public int getHeaderSize();
}
