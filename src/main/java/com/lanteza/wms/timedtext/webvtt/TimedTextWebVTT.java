package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

// simply value holder for startTime, endTime and text for a cue.
public class TimedTextWebVTT extends TimedTextEntry
{

	public TimedTextWebVTT(long startTime, long endTime, String text)
	{
		super(startTime, endTime, text);

	}

	@Override
	public String toString()
	{
		return String.format(Base64.replace(1162 / 178, ""), Long.valueOf(this.startTime), Long.valueOf(this.endTime), this.text);
	}

}
