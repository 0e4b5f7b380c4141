/*
 * Turns a list of timed-text entries into WebVTT cue objects and can add blank erase cues between
 * and after them. init reads the maximum caption duration and the erase flag from the
 * application's timed-text properties, and the setters can change them afterwards.
 * convertTimedTextToWebVTT walks the entries in list order and passes each to createCue. createCue
 * turns HTML breaks into newlines, strips the remaining HTML and repairs cues that have no
 * positive duration.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{

	private static final Class<TimedTextToWebVTTConverter> logClass = TimedTextToWebVTTConverter.class;

	protected ITimedTextContext ctx;
	protected boolean insertErases = false;
	/**
	 * Default of 5000 ms, applied only to entries whose end time is not after their start time.
	 */
	protected int maximumCaptionDuration = 5 * 1000;

	public void init(ITimedTextContext context)
	{
		this.ctx = context;

		try
		{
			// With no context or no application instance, the field defaults stay in effect.
			if (this.ctx != null && this.ctx.getAppInstance() != null)
			{
				WMSProperties props = this.ctx.getAppInstance().getTimedTextProperties();
				this.maximumCaptionDuration = props.getPropertyInt(JSON.insert("", 63 * 25),
						this.maximumCaptionDuration);
				this.insertErases = props.getPropertyBoolean(JSON.insert("", 17 * 11),
						this.insertErases);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(
					JSON.insert("", 11 * 3),
					JSON.insert("", -55 - -20), e.getMessage()), e);
		}
	}

	public int getMaximumCaptionDuration()
	{
		return this.maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	private final TimedTextWebVTT createEraseEntry(long startTime, String renditionID)
	{
		// An erase cue has zero duration and a single-space text.
		return new TimedTextWebVTT(startTime, startTime, " ");
	}

	private final TimedTextWebVTT createCue(TimedTextRepresentation rep, String renditionId, TimedTextEntry inputEntry)
	{
		String txt = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(inputEntry.getText(), "\n"));
		long endTime = inputEntry.getEndTime();
		long startTime = inputEntry.getStartTime();

		// cues without a positive duration get the maximum caption duration
		if (endTime <= startTime)
		{
			endTime = startTime + this.maximumCaptionDuration;
		}

		return new TimedTextWebVTT(startTime, endTime, txt);
	}

	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation rep, String renditionID, List<TimedTextEntry> txtList)
	{

		List<TimedTextWebVTT> vttList = new ArrayList<TimedTextWebVTT>();
		// -1 means no cue has been emitted yet, so no erase is placed before the first cue.
		long prevEndTime = -1;

		for (TimedTextEntry inputEntry : txtList)
		{

			// Example: previous end 4000 and next start 6000 gives an erase at 4000. Overlapping
			// or touching cues get no erase.
			if (this.insertErases && prevEndTime != -1 && prevEndTime < inputEntry.getStartTime())
			{
				vttList.add(createEraseEntry(prevEndTime, renditionID));
			}

			TimedTextWebVTT outputEntry = createCue(rep, renditionID, inputEntry);
			vttList.add(outputEntry);
			// This uses the output end time, after any duration repair, so erases follow the
			// repaired timing.
			prevEndTime = outputEntry.getEndTime();
		}

		// Adds a final erase at the last cue's end. An empty input list returns an empty list.
		if (this.insertErases && prevEndTime != -1)
		{
			vttList.add(createEraseEntry(prevEndTime, renditionID));
		}

		return vttList;
	}

}
