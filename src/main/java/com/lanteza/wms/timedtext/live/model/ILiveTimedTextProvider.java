/*
 * Defines a live caption source. init binds the source to a name, item and context. Captions
 * arrive as ingested data packets or generic entries, are kept per language, and are purged by
 * time; the expected languages are hints the source stores for callers.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

import java.util.List;

public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);

	public boolean supportsInterface(Class<?> interfaceClass);
	
	public TimedTextLanguageRendition getLanguageRendition(String language);

	public String getSourceType();

	public String getName();
	
	public void addGenericCaption(String languageId,TimedTextEntry gtel);
	
	public void purgeCaptions(long beforeTime);
	
	public void onIngestDataPacket(AMFPacket packet);
	
	// provide language hints
	public abstract List<String> getExpectedLanguages();
	
	public abstract void setExpectedLanguages(List<String> expectedLanguages);

}
