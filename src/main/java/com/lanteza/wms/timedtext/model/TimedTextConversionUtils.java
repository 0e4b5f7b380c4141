/*
 * Static helpers for converting caption text. They turn HTML line breaks into separators or split
 * points, strip tags, word-wrap text into lines of bounded length, and format a WebVTT cue block
 * with millisecond timestamps.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimedTextConversionUtils
{
	/**
	 * Matches <br>, <br/> and <br /> in any letter case.
	 */
	private static final String HTML_BREAK = "(?i)<br\\s*/?>";

	public static String replaceHtmlBreaks(String text, String replacement)
	{
		if (text == null)
			return null;
		return text.replaceAll(HTML_BREAK, replacement);
	}

	public static List<String> breakOnHtmlBreaks(String text)
	{
		// A null input gives an empty list, while a non-null input gives a fixed-size list from
		// Arrays.asList.
		if (text == null)
			return new ArrayList<String>();
		// Splits on HTML breaks and on LF or CRLF line ends. String.split drops trailing empty
		// strings, so a final break adds no empty line.
		return Arrays.asList(text.split(HTML_BREAK + "|\r?\n"));
	}

	public static String removeHtml(String text)
	{
		if (text == null)
			return null;
		// Removes every complete tag; a '<' with no closing '>' stays in the text.
		return text.replaceAll("<[^>]*>", "");
	}

	// wraps the text at spaces into lines of at most maxLength characters, cutting words that are longer
	public static List<String> breakTextIntoLines(String text, int maxLength)
	{
		List<String> lines = new ArrayList<String>();
		String line = "";
		// The text must be non-null. Empty or whitespace-only text yields the single word "",
		// which is never added, so the result is an empty list.
		for (String word : text.trim().split("\\s+"))
		{
			// Example with maxLength 3 and "abcdefgh ij": this loop emits "abc" and "def" and
			// leaves "gh"; then "gh ij" is too long, so the result is [abc, def, gh, ij].
			while (word.length() > maxLength)
			{
				if (line.length() > 0)
					lines.add(line);
				lines.add(word.substring(0, maxLength));
				word = word.substring(maxLength);
				line = "";
			}
			if (line.length() == 0)
				line = word;
			else if (line.length() + 1 + word.length() <= maxLength)
				line += " " + word;
			else
			{
				lines.add(line);
				line = word;
			}
		}
		if (line.length() > 0)
			lines.add(line);
		return lines;
	}

	private static String formatWebVTTTime(long millis)
	{
		// Example: 3723004 ms formats as 01:02:03.004. Hours do not wrap and can grow past two
		// digits.
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, (millis / 60000) % 60, (millis / 1000) % 60, millis % 1000);
	}

	// a WebVTT cue block: timing line, text and the blank line that ends it
	public static String formatWebVTTCaption(TimedTextWebVTT caption)
	{
		if (caption == null || caption.getText() == null)
			return null;
		return formatWebVTTTime(caption.getStartTime()) + " --> " + formatWebVTTTime(caption.getEndTime()) + "\n" + caption.getText() + "\n\n";
	}
}
