/*
 * Source of AMF captions per language, either as a whole rendition or as the data set for a time
 * range.
 */
package com.lanteza.wms.timedtext.amf;

public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language);

	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime);
}
