/*
 * Pluggable converter that turns timed text entries of one rendition into WebVTT cues. It is
 * initialised with a context before use.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextWebVTTConverter
{
	public void init(ITimedTextContext context);

	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation rep, String renditionID, List<TimedTextEntry> txtList);
}
