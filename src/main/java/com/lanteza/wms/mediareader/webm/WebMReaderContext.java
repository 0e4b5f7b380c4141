/*
 * Carries the listener that WebMReaderParser reports tracks to; when it is null, the parser reads
 * but reports nothing.
 */
package com.lanteza.wms.mediareader.webm;

public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
