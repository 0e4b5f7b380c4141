/*
 * Value holder whose start, end and text go to TimedTextEntry, while the language and event name
 * stay here with no setters; TimedTextToAMFConverter always passes onTextData as the name.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

// a caption as an AMF data event: its text, language and the name of the data event
public class TimedTextAMF extends TimedTextEntry
{
	private String languageId = null;
	private String textType = null;

	public TimedTextAMF(long startTime, long endTime, String text, String languageId, String textType)
	{
		super(startTime, endTime, text);
		this.languageId = languageId;
		this.textType = textType;
	}

	public String getLanguageId()
	{
		return languageId;
	}

	public String getTextType()
	{
		return textType;
	}
}
