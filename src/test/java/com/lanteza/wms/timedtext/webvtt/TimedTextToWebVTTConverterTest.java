/*
 * Converts two captions to WebVTT with erases turned on, so each cue is followed by an erase cue
 * that starts at its end time, and checks the formatted text.
 */
package com.lanteza.wms.timedtext.webvtt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TimedTextToWebVTTConverterTest
{
	@Test
	public void captionsBecomeWebVTTCuesWithErases()
	{
		TimedTextToWebVTTConverter converter = new TimedTextToWebVTTConverter();
		converter.init(null);
		converter.setInsertErases(true);
		List<TimedTextWebVTT> cues = converter.convertTimedTextToWebVTT(null, "eng", Arrays.asList(
				new TimedTextEntry(1000, 2500, "<i>Hello</i><br>world"),
				new TimedTextEntry(3600005, 3600005, "no end")));

		assertEquals(4, cues.size());
		// Tags are removed and <br> becomes a newline.
		assertEquals("00:00:01.000 --> 00:00:02.500\nHello\nworld\n\n", TimedTextConversionUtils.formatWebVTTCaption(cues.get(0)));
		assertEquals(2500, cues.get(1).getStartTime());
		// A caption whose end equals its start gets an end 5 s later: 3600005 ms prints as
		// 01:00:00.005 and ends at 01:00:05.005, where its erase starts.
		assertEquals("01:00:00.005 --> 01:00:05.005\nno end\n\n", TimedTextConversionUtils.formatWebVTTCaption(cues.get(2)));
		assertEquals(3605005, cues.get(3).getStartTime());
	}
}
