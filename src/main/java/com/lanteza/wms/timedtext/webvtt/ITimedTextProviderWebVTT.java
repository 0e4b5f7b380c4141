/*
 * Provider of WebVTT cues: it gives the whole timed text representation or the cues of one
 * language within a time range.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderWebVTT
{
	public TimedTextRepresentation getTimedTextRepresentation();

	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime);
}
