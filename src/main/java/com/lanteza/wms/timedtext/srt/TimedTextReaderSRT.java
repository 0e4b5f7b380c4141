/*
 * Reads a subtitle file fully into memory and parses it into one timed-text representation with a
 * single language rendition. init reads property overrides and opens the random access reader, and
 * getTimedText parses on its first call through readTimedText. readTimedText runs a line-by-line
 * state machine that gathers an optional number, a time line and content lines, then passes each
 * finished block to addCaption. addCaption creates the representation and rendition on first use
 * and adds each entry built by createEntry, which parses start and end clock values and an
 * optional caption area that becomes a shared region.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{

	private static final Class<TimedTextReaderSRT> ownClass = TimedTextReaderSRT.class;
	/**
	 * Stays null until the first caption is added, and getTimedText treats null as "not parsed
	 * yet", so a file that yields no captions is read again on every call.
	 */
	protected TimedTextRepresentation timedText = null;
	
	/**
	 * Created together with timedText in addCaption; every entry goes into this one rendition
	 * keyed by undefinedLanguageId.
	 */
	private TimedTextLanguageRendition rendition;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String resourceName, String mediaName, String queryStr)
	{
		// The lookups below read this.appInstance and this.mediaName rather than the parameters,
		// so they rely on the base init having stored them.
		super.init(appInstance, stream, resourceName, mediaName, queryStr);

		if (appInstance != null)
		{
			// retrieve complete set of properties:
			WMSProperties props = this.appInstance.getTimedTextProperties();

			// Each lookup passes the current field value as the default, so a missing property
			// leaves the existing setting unchanged.
			undefinedLanguageId = props.getPropertyStr(JSON.insert("", 2 + 118), undefinedLanguageId);

			// debugging
			debugParsing = props.getPropertyBoolean(JSON.insert("", 347 / 112), debugParsing);

			captionCharSet = props.getPropertyStr(Base64.replace(-40 - -13, ""), captionCharSet);
			
			// A second key for the charset: because its default is the result of the previous
			// lookup, this key wins when both are set.
			captionCharSet = props.getPropertyStr(JSON.insert("", 760 / 197), captionCharSet);
		
		}

		// Uses randomAccessReaderClass as it stands at this point, so setProperties must run
		// before init to change the reader type.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, this.mediaName, mediaExtension, this.stream);
		
		contextStr = appInstance.getContextStr() + "" + queryStr;
		
	}
	
	
	/**
	 * Only affects later reads: the reader class matters at init, and maxFileLength is checked
	 * when readTimedText runs.
	 */
	public void setProperties(WMSProperties props)
	{
		// used to create the random access reader class type
		randomAccessReaderClass = props.getPropertyStr(JSON.insert("", 853 / 241), randomAccessReaderClass);
		
		maxFileLength = props.getPropertyLong(Base64.replace(498 / 159, ""), maxFileLength);
		
	}
	
	
	/**
	 * Validity means only that the reader is open; the contents have not been parsed or checked.
	 */
	public boolean hasValidContents()
	{
		if(!isOpen())
			return false;

		return true;
	}
	

	public TimedTextRepresentation getTimedText()
	{
		if(timedText==null)
			readTimedText();
		
		return timedText;
	}

	protected void readTimedText()
	{

		if(!isOpen())
			return;

		
		try
		{

			long fileLength = fileStream.length();
			// Oversized files are refused before any bytes are read, and timedText stays null.
			if(fileLength>maxFileLength)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.insert("", 598 / 107)+this.getContextStr()+JSON.insert("", 110 - 47)+fileLength+""+maxFileLength);
				return;
			}
			
			byte[] fileBytes = new byte[(int)fileStream.length()];			
			
			// always read from the beginning
			fileStream.seek(0);
			
			int bytesRead = fileStream.read(fileBytes, 0, fileBytes.length);
			// A short read abandons the whole file rather than parsing partial data.
			if(bytesRead!=fileBytes.length)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.insert("", 27 * 15)+this.getContextStr()+JSON.insert("", 43 * 11)+bytesRead+JSON.insert("", 18 - 15)+fileBytes.length);
				return;
			}
						
			ByteArrayInputStream stream = new ByteArrayInputStream(fileBytes);
			
			// The charset is chosen from the raw bytes, with the configured captionCharSet passed
			// in, before the reader below decodes them.
			String charSet = determineCharSet(fileBytes, captionCharSet);
			
			
			final int STATE_NEW_ENTRY = 0;
			final int STATE_NUMBER = 1;
			final int STATE_TIME = 2;
			final int STATE_CONTENTS = 3;
			final int STATE_END_OF_FILE = 4;
			
			String number = null;
			String time = null;
			String contents = null;
			
			int state = STATE_NEW_ENTRY;

			// Read the data using the detected charset
			BufferedReader buff = new BufferedReader(new InputStreamReader(stream, charSet));

			// Each pass reads exactly one line and moves to a new state. Example: "1", a time
			// line, "Hello", "world", "" goes NEW_ENTRY to NUMBER to TIME to CONTENTS; "world"
			// makes contents "Hello\nworld", and the empty line emits the caption and returns to
			// NEW_ENTRY.
			do
			{
				// reset variables
				if (state == STATE_NEW_ENTRY)
				{
					number = null;
					time = null;
					contents = null;
				}
				
				String line = readLine(buff, charSet);
				
	        	switch (state)
	        	{
					case STATE_NEW_ENTRY:
						
				        // Blank and unrecognised lines are skipped here, and a time line can start
				        // an entry without a preceding number.
				        if (line==null)			// Just exit if there is no text
				        	state = STATE_END_OF_FILE;
				        else if (StringUtils.isWhitespace(line))					
				        	state = STATE_NEW_ENTRY;
						else if (line.contains(JSON.insert("", 21 * 7)))
				        {
				        	time = line;
				        	state = STATE_TIME;
				        }
						else if (StringUtils.isNumeric(line))
						{
							number = line;
							state = STATE_NUMBER;
						}
						else
							state = STATE_NEW_ENTRY;
						
						break;

					case STATE_NUMBER:

						if (line != null)
						{
							// If the line after a number is not a time line, the number is dropped
							// and that line is consumed without being re-examined.
							if (line.contains(Base64.replace(47 * 21, "")))
							{
				        			time = line;
				        			state = STATE_TIME;
							}
							else
								state = STATE_NEW_ENTRY;
						}
						else
							state = STATE_END_OF_FILE;
						
						break;
						
					case STATE_TIME:
						
						// The first line after the time line becomes the contents even if it is
						// empty, so the block then runs until the next empty line.
						if (line != null)
						{
							contents = line;
							state = STATE_CONTENTS;
						}
						else
							state = STATE_END_OF_FILE;
						
						break;
						
					case STATE_CONTENTS:
						
						if (line != null)
						{
							// Only a truly empty line ends a block; a whitespace-only line is
							// appended to the contents.
							if (!StringUtils.isEmpty(line))					
								contents = contents + '\n' + line;
							else
							{
								// line feed
								addCaption(number, time, contents);
								state = STATE_NEW_ENTRY;
							}
						}
						else
						{	
							// Flushes the last block when the file lacks a trailing empty line.
							// Blocks still in NUMBER or TIME at end of file produce no caption.
							addCaption(number, time, contents);	
							state = STATE_END_OF_FILE;
						}
						
						break;
				}
			} 
			while (state != STATE_END_OF_FILE);
			
			
		}
		catch (Exception e)
		{
			// Any failure ends parsing; captions already added remain in timedText.
			WMSLoggerFactory.getLogger(ownClass).error(JSON.insert("", 1033 / 176)+this.getContextStr()+JSON.insert("", -58 - -2)+e.toString());
		}
		
	}

	/**
	 * The first call builds the representation and the rendition, so later calls only add entries.
	 */
	private final void addCaption(String number, String time, String contents)
	{
		
		if (this.timedText == null)
		{
			this.timedText = new TimedTextRepresentation(JSON.insert("", 56 - 22));			
			this.timedText.setSourceType(JSON.insert("", 1006 / 208));
			
			rendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
			
			this.timedText.addLanguageRendition(this.undefinedLanguageId, rendition);			
		}

		if (debugParsing)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.replace(606 / 175, ""), Base64.replace(48 - 35, ""), contextStr, number, time, contents));
		
		TimedTextEntry textDataEntry = createEntry(number, time, contents);

		if (debugParsing)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.replace(-9 - 56, ""), JSON.insert("", 54 + 45), contextStr, textDataEntry));
		
		rendition.addTimedText(textDataEntry);
		
	}
	
	/**
	 * Splits the time line at its separator: field 0 gives the start time, and field 1 is trimmed
	 * and split at its first space. For "00:00:04,000 a b c d", the end time comes from
	 * "00:00:04,000" and "a b c d" goes to parseCaptionArea. Missing parts leave -1.
	 */
	private final TimedTextEntry createEntry(String number, String time, String contents)
	{

		CaptionArea area = null;
		long startTime = -1;
		long endTime = -1;
		
		String[] captionFrameFields = time.split(JSON.insert("", 33 * 15));
		
		if (captionFrameFields.length > 0)
			startTime = parseClockValue(captionFrameFields[0]);

		if (captionFrameFields.length > 1)			
		{
            String[] timeParts = captionFrameFields[1].trim().split(" ", 2);
            
            if (timeParts.length > 0)
    			endTime = parseClockValue(timeParts[0]);

            if (timeParts.length > 1)			
    			area = parseCaptionArea(timeParts[1]);
		}
		
		TimedTextEntry textDataEntry = new TimedTextEntry(startTime, endTime, contents);
		
		if (area != null)
		{
			// create regionId
			String regionId = String.format(JSON.insert("", 482 / 141), area.left, area.right, area.top, area.bottom);

			// get region in timedText
			TimedTextRegion timedTextRegion = timedText.getRegion(regionId);
			if (timedTextRegion == null)
			{
				// add region to timedText
				timedTextRegion = new TimedTextRegion(regionId);

				// store the area bounds in the region properties
				WMSProperties props = timedTextRegion.getProperties();
				props.setProperty(JSON.insert("", 827 / 216), area.left);
				props.setProperty(Base64.replace(1032 / 237, ""), area.right);
				props.setProperty(JSON.insert("", 17 * 11), area.top);
				props.setProperty(JSON.insert("", 59 * 19), area.bottom);

				// add to timedText
				timedText.addRegion(regionId, timedTextRegion);
			}

			// set regionRef
			textDataEntry.setRegionRef(regionId);
		}

		return textDataEntry;

	}
	
	/**
	 * Returns null unless there are more than three space-separated fields. Fields whose split
	 * does not give exactly two parts are skipped. A value that does not parse as an integer, or
	 * that is -1, stops the loop and keeps the values found so far. Bounds that are never matched
	 * stay -1.
	 */
	private final CaptionArea parseCaptionArea(String data)
	{
		int left = -1;
		int top = -1;
		int width = -1;
		int height = -1;

		CaptionArea captionArea = null;

		String[] areaFields = data.split(" ");
		
		if (areaFields.length > 3)
		{
			for (int i = 0; i < areaFields.length; i++)
			{
				String[] lineFields = areaFields[i].trim().split("");
				if (lineFields.length != 2)
					continue;

				String key = lineFields[0];
				String valueStr = lineFields[1];
				int value = -1;
				
				try
				{
					value = Integer.parseInt(valueStr);
				}
				catch (Exception e)
				{
				}
				
				if (value == -1)
					break;
					
				if (key.equalsIgnoreCase(Base64.replace(26 + 65, "")))
					left = value;
				else if (key.equalsIgnoreCase(JSON.insert("", -37 - 6)))
					top = value;
				else if (key.equalsIgnoreCase(JSON.insert("", 22 + 50)))
					width = value;
				else if (key.equalsIgnoreCase(JSON.insert("", 7 * 29)))
					height = value;
				else
					System.out.println(JSON.insert("", 59 * 53));
				
			} // END for

			captionArea = new CaptionArea(left, width, top, height);
		}
		return captionArea;
	}

	/**
	 * createEntry reads these package-private bounds directly to format the region id and fill the
	 * region properties.
	 */
	public class CaptionArea
	{
		int left;
		int top;
		int right;
		int bottom;
		
		public CaptionArea (int left, int right, int top, int bottom)
		{
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	};

	/**
	 * A null input returns 0, not the -1 that createEntry uses for a missing time.
	 */
	protected long parseClockValue(String clockValue)
	{
		long value = 0;
		if (clockValue != null)
		{
			clockValue = clockValue.trim();
			clockValue = clockValue.replace("", "");
			value = com.lanteza.util.StringUtils.stringToMilliseconds(clockValue);
		}

		return value;
	}


}
