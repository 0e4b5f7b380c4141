/*
 * Converts caption entries one to one into AMF captions, keeping their start and end times and
 * tagging each with the given language and the onTextData event name; a null list gives an empty
 * list.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

// turns captions into onTextData events; html breaks become line feeds and other html is dropped
public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{
	/**
	 * Protected so subclasses can read the context given to init; the conversion here does not use
	 * it.
	 */
	protected ITimedTextContext ctx = null;

	public void init(ITimedTextContext context)
	{
		this.ctx = context;
	}

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation rep, String languageId, List<TimedTextEntry> txtList)
	{
		List<TimedTextAMF> amfList = new ArrayList<TimedTextAMF>();
		if (txtList == null)
			return amfList;
		for (TimedTextEntry entry : txtList)
		{
			// Breaks become line feeds before the tags are stripped, so the line structure
			// survives the removal.
			String text = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n"));
			amfList.add(new TimedTextAMF(entry.getStartTime(), entry.getEndTime(), text, languageId, "onTextData"));
		}
		return amfList;
	}
}
