/*
 * Delegate that indexes the timed text of a VOD media reader and maps the requested caption
 * languages to the providers that can serve them through a given interface.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx);

	public void indexTimedText();

	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextRequest, Class<?> providerClass);
}
