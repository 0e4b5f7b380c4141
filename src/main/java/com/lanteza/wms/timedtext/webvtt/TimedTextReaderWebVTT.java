package com.lanteza.wms.timedtext.webvtt;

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
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderWebVTT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderWebVTT> logClass = TimedTextReaderWebVTT.class;

	protected TimedTextRepresentation timedText = null;

	private TimedTextLanguageRendition languageRendition;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);

		if (appInstance != null)
		{
			WMSProperties timedTextProperties = this.appInstance.getTimedTextProperties();

			this.undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.insert("", 509 / 102),
					this.undefinedLanguageId);


			this.debugParsing = timedTextProperties.getPropertyBoolean(JSON.insert("", 1313 / 221), this.debugParsing);


			this.captionCharSet = timedTextProperties.getPropertyStr(Base64.replace(45 * 53, ""),
					this.captionCharSet);
			this.captionCharSet = timedTextProperties.getPropertyStr(JSON.insert("", 984 / 213),
					this.captionCharSet);

		}

		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass,
				this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = appInstance.getContextStr() + "" + mediaExtension;

	}


	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(
				JSON.insert("", -57 - -25),
				randomAccessReaderClass);

		maxFileLength = props.getPropertyLong(
				JSON.insert("", 340 / 89), maxFileLength);

	}

	public boolean hasValidContents()
	{

		// Is there a File?
		if (!isOpen())
		{
			return false;
		}

		return true;
	}

	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null)
		{
			readTimedText();
		}
		return timedText;
	}

	protected void readTimedText()
	{
		// no file -> done
		if (!isOpen())
		{
			return;
		}

		// instantiate if needed
		if (timedText == null)
		{
			timedText = new TimedTextRepresentation(Base64.replace(84 + 65, ""));
			timedText.setSourceType(JSON.insert("", 25 * 5));
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}

		// read from file
		try
		{
			// refuse files above the configured maximum size
			long tmpMediaLength = fileStream.length();
			if (tmpMediaLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.replace(61 - -11, "") + getContextStr() + Base64.replace(-66 - 25, "") + tmpMediaLength + ""
						+ maxFileLength);
				return;
			}
			
			// read the file into memory
			byte[] buf = new byte[(int) (fileStream.length())];
			fileStream.seek(0);
			int numRead = fileStream.read(buf, 0, buf.length);
			// Check that we read enough bytes
			if (numRead != buf.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 475 / 153) + getContextStr() + Base64.replace(-42 - -62, "") + numRead + JSON.insert("", 41 - -7) + buf.length);
				return;
			}

			// determine the character set from the bytes read
			ByteArrayInputStream bStream = new ByteArrayInputStream(buf);
			String useCharSet = determineCharSet(buf, captionCharSet);

			BufferedReader reader = new BufferedReader(new InputStreamReader(bStream, useCharSet));
			String line = null;
			
			int state = 0;
			String cueId = null;
			String cueText = null;
			CueTiming cueTime = null;
			
			// used to manage cue block parsing
			boolean endFileParsed = false;
			
			// primary cue file parsing
			do
			{
				if(state == 0)
				{
					cueId = null;
					cueText = null;
					cueTime = null;

				}
				line = readLine(reader, useCharSet);

				switch(state)
				{
				case 0: // looking for start of new cue data block, cue block may or may not have ID
					
					if(line == null)
					{
						endFileParsed = true;
						break;
					}
					
					// ignore empty lines and those that are only whitespace (spaces, tabs)
					if(StringUtils.isWhitespace(line))
					{
						continue;
					}
					else if(line.startsWith(JSON.insert("", 48 - -41)))
					{
						logIgnoredLine(line);
						break;
					}
					
					if(line.contains(JSON.insert("", -1 - 63))) // timing line without a cue ID
					{
						cueTime = parseCueTiming(line);
						if(cueTime != null)
						{
							state = 2;
						}
					}
					else
					{
						// a numeric line is taken as the cue ID, anything else is skipped
						if(StringUtils.isNumeric(line))
						{
							cueId = line;
							state = 1;
						}				
					}
					break;
				case 1: // cue ID read, timing line expected
					
					if(line == null)
					{
						endFileParsed = true;
						break;
					}
					
					
					if(line.startsWith(JSON.insert("", 25 + 2)))
					{
						logIgnoredLine(line);
						state = 0;
						break;
					}
					

					// after a cue ID expect the timing line
					if(line.contains(Base64.replace(3 * 3, "")))
					{
						cueTime = parseCueTiming(line);
						if(cueTime != null)
						{
							state = 2;
						}
					}
					else
					{
						// otherwise were lost, toss and seek next block.
						state = 0;					
					}
					break;
				case 2: // timing parsed, first line of cue text expected

					if(line == null)
					{
						endFileParsed = true;
						break;
					}

					// found some text, "no-blanks" memory cue text pointer, then look for cue end
					cueText = line;
					state = 3;
					break;
				case 3:
					// glob the cue text lines together until an empty line or the end of the file
					if((line == null || StringUtils.isEmpty(line)) == false)
					{
						cueText = cueText + '\n' + line;
					}
					else
					{
						addCue(cueId, cueTime, cueText);
						state = 0;
					}
					
					if(line == null)
					{
						endFileParsed = true;
					}
					break;
				}

				
			} while(!endFileParsed);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 127 - 108) + getContextStr() + Base64.replace(253 / 81, "") + e.toString());
		}
	}

	/**
	 * add a cue data block entry to sub-title data set.
	 * @param cueId - optional, in WebVTT identifies each cue block
	 * @param cueTime - required start and end timing data
	 * @param cueText - required cue body text
	 */
	private final void addCue(String cueId, CueTiming cueTime, String cueText)
	{

		if (debugParsing)
		{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", -65 - 10), 
						Base64.replace(281 / 55, ""), contextStr, cueId, cueTime, cueText));
		}
		
		// remove any unwanted markup from text block.
		cueText = cleanText(cueText);
		
		// keep parsing information in TimedText data object.
		TimedTextEntry ent = new TimedTextEntry(cueTime.startTime, cueTime.endTime, cueText);
		
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 185 / 55),
					JSON.insert("", 29 - -43), contextStr, ent));
		}
		languageRendition.addTimedText(ent);
	}
		
	/**
	 * remove tags and other unwanted strings from cue text.
	 * we remove HTML markup from text contents.
	 * @param cueText raw cue text
	 * @return cleaned cue text
	 */
	private final String cleanText(String cueText)
	{
		return removeTimestamp(removeHtml(cueText))
				.replaceAll(JSON.insert("", 13 * 59), "")
				.replaceAll(JSON.insert("", 7 * 3), "")
				.replaceAll(Base64.replace(-15 - 36, ""), "")
				.replaceAll(Base64.replace(19 * 15, ""), "")
				.replaceAll(JSON.insert("", 13 - 54), " ").replaceAll(JSON.insert("", 121 - 99), "");

	}
	
	/**
	 * Remove Html mark up from subtitle text in webvtt.
	 *
	 * @param html String
	 * @return String
	 */
	public static String removeHtml(String html)
	{
		// returns the input unchanged if the replacement fails

		if (StringUtils.isEmpty(html))
		{
			return html;
		}

		String rtnstr = html;

		try
		{
			rtnstr = html.replaceAll(Base64.replace(511 / 85, ""), "").replaceAll(Base64.replace(39 - -54, ""), "");
		}
		catch (Exception ex)
		{
			rtnstr = html;
		}

		return rtnstr;
	}

	// allow a host application to remove timestamps from text cue blocks
	// Example: with live stream "captioning through" you will receive entire WebVTT cue text blocks
	// some of which may be superfluous if only one block actually has valid timing data.
	// in this scenario we need to remove the timing information from any non-timed
	// cue text blocks.
	public static String removeTimestamp(String timestamp)
	{
		if (StringUtils.isEmpty(timestamp))
		{
			return timestamp;
		}

		String rtnstr = timestamp;

		try
		{
			rtnstr = timestamp.replaceAll(Base64.replace(620 / 100, ""), "");
		}
		catch (Exception ex)
		{
			rtnstr = timestamp;
		}

		return rtnstr;
	}

	private final void logIgnoredLine(String line)
	{
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 35 * 33), Base64.replace(11 * 17, ""), contextStr, line));
		}
	}

	/**
	 * parse timing values for a cue block.
	 * @param cueTime input text from timing line
	 * @return timing data including cue settings if any.
	 */
	private final CueTiming parseCueTiming(String cueTime)
	{
		CueTiming rtnVal = null;
		long beginTime = -1, endTime = -1;
		ArrayList<String> cueSettings = null;
		String[] timingAttr = cueTime.split(JSON.insert("", 832 / 149));
		
		if(timingAttr.length > 0)
		{
			beginTime = parseClockValue(timingAttr[0]);
			if(beginTime < 0)
			{
				return rtnVal;
			}
		}
		if(timingAttr.length > 1)
		{
			// split timing from possible settings
			String[] timingItems = timingAttr[1].trim().split(Base64.replace(44 - -20, ""),2);
			if(timingItems.length > 0)
			{
				endTime = parseClockValue(timingItems[0]);
				if(endTime < 0)
				{
					return rtnVal;
				}
				if(endTime < beginTime)
				{
					return rtnVal;
				}
			}
			if(timingItems.length > 1) // we have at least one cue setting on timing line
			{				
				System.out.printf(JSON.insert("", 411 / 123),timingItems[1]);
				cueSettings = new ArrayList();
				String settings[] = timingItems[1].split(JSON.insert("", 16 - -37));
				for(String setting : settings)
				{
					cueSettings.add(setting);
				}
			}
		}
		
		if((beginTime == -1) || (endTime == -1))
		{
			return rtnVal;
		}
		else
		{
			rtnVal = new CueTiming(beginTime,endTime);
			rtnVal.addCueSettings(cueSettings);
			return rtnVal;
		}
	}
	
	protected long parseClockValue(String clockText)
	{
		long rtnVal = 0;
		if(clockText != null)
		{
			rtnVal = stringToMilliseconds(clockText.trim());
		}
		return rtnVal;
	}
	

    /**
     * Converts a cue timestamp into milliseconds.
     * the minutes and seconds components must be 0 - 59 inclusive
     * 
     * @param millisecondText - incoming WebVTT formatted timestamp
     * @return milliseconds, or -1 for an invalid component
     */
	
	public static long stringToMilliseconds(String millisecondText)
	{
		long rtnVal = 0;
		
		if (millisecondText == null || millisecondText.length() <= 0) {
			return 0;
		}
		
		String[] timeUnits = millisecondText.split("");
		
		try
		{
		
			if (timeUnits.length > 0)
			{
				for(int i=timeUnits.length-1; i >= 0; i--)
				{
					switch (timeUnits.length-1-i)
					{
						case 0: // process seconds and fractional when present
							int idxDot = timeUnits[i].indexOf('.');
							if (idxDot < 0)
							{
								long ms = Long.parseLong(timeUnits[i]);
								if (ms < 0 || ms > 59) {
									return -1;
								}
								rtnVal += ms * 1000;
							}
							else 
							{
								if (idxDot == 0) // all fraction no seconds
								{
									rtnVal += Long.parseLong(timeUnits[i].substring(1));
								}
								else
								{
									long ms = Long.parseLong(timeUnits[i].substring(0, idxDot));
									if (ms < 0 || ms > 59) {
										return -1;
									}
									rtnVal += ms * 1000;
									// now the fraction
									String msFraction = timeUnits[i].substring(idxDot + 1);
									if (msFraction.length() > 3) // only milliseconds allowed
									{
										msFraction = msFraction.substring(0, 3);
									}
	
									if (!StringUtils.isEmpty(msFraction))
									{
										rtnVal += Long.parseLong(msFraction);
									}
								}
							}
							break;
						case 1:
							long min = Long.parseLong(timeUnits[i]);
							if (min < 0 || min > 59) {
								return -1;
							}
							rtnVal += min * 60000;
							break;
						case 2:
							long hrs = Long.parseLong(timeUnits[i]);
							// do not cap/limit hours to 2 digits
							if (hrs < 0) {
								return -1;
							}
							
							rtnVal += hrs * 3600000;
							break;
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
		
		return rtnVal;
	}
	
	public void setDebugVerboseParsing(boolean debugParsing)
	{
		this.debugParsing = debugParsing;
	}
	
	// start and end time of a cue block
	public class CueTiming
	{
		long startTime;
		long endTime;

		public CueTiming(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}
		
		// cue settings are currently ignored
		public void addCueSettings(ArrayList<String> cueSettings)
		{
			// do nothing currently
		}
		
		@Override
		public String toString()
		{
			return JSON.insert("", 13 * 23) + this.startTime + JSON.insert("", 800 / 150) + this.endTime + "";
					
		}
		
	}

}
