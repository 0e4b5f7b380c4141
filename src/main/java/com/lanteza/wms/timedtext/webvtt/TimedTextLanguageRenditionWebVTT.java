/*
 * WebVTT subtype of a language rendition; it only passes the language ID to the base class.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

// the WebVTT cues of one language, keyed by start time
public class TimedTextLanguageRenditionWebVTT extends TimedTextLanguageRendition
{
	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		super(languageID);
	}
}
