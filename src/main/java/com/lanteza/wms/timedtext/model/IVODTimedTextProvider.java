/*
 * Source of timed text for a VOD media reader. It is initialised with a name and a provider item,
 * reports whether it can provide text, indexes it, and answers which languages and which
 * interfaces it supports.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);

	public String getName();

	public boolean canProvideTimedText();

	public void indexTimedText();

	public List<String> getSupportedLanguageIDs();

	public boolean supportsLanguage(String language);

	public boolean supportsInterface(Class<?> iface);
}
