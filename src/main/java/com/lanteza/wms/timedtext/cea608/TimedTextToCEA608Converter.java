/*
 * Converts timed-text caption entries into CEA-608 two-byte commands. init takes the color, line
 * width and character set from the application's timed-text properties.
 * convertTextCaptionsToCEA608 walks the entries in order. For each entry it wraps the text into
 * lines and encodes them with buildCommands, and it adds a zero-length clear caption in each gap
 * between entries and after the last one. buildCommands sizes its array in advance with
 * countCommandBytes, so both methods must pack bytes into pairs by the same rules.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> loggerClass = TimedTextToCEA608Converter.class;

	/**
	 * Index into the per-channel control-code tables of ClosedCaptionCEA608Utils.
	 */
	protected int channel = 0;
	/**
	 * Maximum characters per wrapped line, passed to breakTextIntoLines.
	 */
	protected int charsPerLine = 31; 
	protected int color = 0; 			// index into color array
	protected String characterSet = JSON.insert("", 223 / 44);	// built-in character set, may be overridden from config
	
	protected ITimedTextContext timedTextReaderContext = null;

	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
		this.timedTextReaderContext = timedTextReaderContext;
		
		try
		{
			// Without a context or application instance the field defaults stay, and each property
			// read passes the current field value as its default.
			if (timedTextReaderContext != null && timedTextReaderContext.getAppInstance() != null)
			{
				WMSProperties props = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				this.color = props.getPropertyInt(Base64.replace(5 - -24, ""), color);
				this.charsPerLine = props.getPropertyInt(Base64.replace(781 / 171, ""), charsPerLine);
				this.characterSet = props.getPropertyStr(Base64.replace(-58 - -42, ""), characterSet);
			}
		}
		catch (Exception e)
		{
			// A failure partway leaves any fields not yet assigned at their previous values.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(63 - 2, ""), JSON.insert("", 21 + 40), e.getMessage()), e);
		}
	}
	
	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String language, List<TimedTextEntry> entries)
	{
		List<TimedTextCEA608> entries608 = new ArrayList<TimedTextCEA608>();
		// Null or empty input yields an empty list with no clear caption at all.
		if (entries == null || entries.isEmpty())
			return entries608;
    	
    	// -1 means no entry seen yet, so no gap check happens before the first entry.
    	long lastEndTime = -1;
    	for(TimedTextEntry entry : entries)
    	{
   			// Example: an entry ending at 5000 followed by one starting at 6000 gets a clear
   			// caption stamped 5000 between them; touching or overlapping entries get none.
   			if (lastEndTime != -1 && lastEndTime < entry.getStartTime())
				entries608.add(createClearCaption(lastEndTime));
    		// The conversion context is looked up again for each entry and is null when any link
    		// from context to vhost is missing.
    		TimedTextCEA608 entry608 = buildCaption(getConversionContext(timedTextReaderContext), entry);
    		entries608.add(entry608);
    		lastEndTime = entry.getEndTime();
    	}
    	// Trailing clear caption at the last end time, so the final caption is erased when it
    	// ends.
    	entries608.add(createClearCaption(lastEndTime));
    	
    	return entries608;
	}


	private final CEACaptionConversionContext getConversionContext(ITimedTextContext context)
	{
		if (context == null)
			return null;
		IApplicationInstance appInstance = context.getAppInstance();
		if (appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		return vhost.getCEACaptionConversionContext();
	}
	/**
	 * Creates a CEA-608 caption
	 */
	private final TimedTextCEA608 buildCaption(CEACaptionConversionContext conversionContext, TimedTextEntry entry)
    {
		// Wrap the text into lines
		List<String> lines = wrapText(entry.getText());
		CEA608Command[] cl = buildCommands(conversionContext, lines, characterSet, channel, (short) 0);
		if (ArrayUtils.isEmpty(cl))
			return null;

		return new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), cl);
    }

	/**
	 * Wraps the given text into an array of lines.
	 */
	private final List<String> wrapText(String text)
	{
		List<String> lines = new ArrayList<String>();
		// Splits at HTML line breaks first, then strips HTML from each piece and wraps it to
		// charsPerLine, so a forced break always starts a new line.
		for (String line : TimedTextConversionUtils.breakOnHtmlBreaks(text))
			for (String wrappedLine : TimedTextConversionUtils.breakTextIntoLines(TimedTextConversionUtils.removeHtml(line), charsPerLine))
				lines.add(wrappedLine);
		return lines;
	}

	
	/**
	 * Creates an empty caption: only erase non-displayed memory and erase displayed memory commands
	 */
	private final TimedTextCEA608 createClearCaption(long startTime)
    {
		CEA608Command[] commands = new CEA608Command[2];
		commands[0] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
    	
    	// Start and end are equal, giving a zero-length caption at the moment the previous entry
    	// ended.
    	return new TimedTextCEA608(startTime, startTime, commands);
    }
    
    private final CEA608Command[] buildCommands(CEACaptionConversionContext conversionContext, final List<String> lines, final String characterSet, final int channel, final short packetId)
    {
		// Example: two lines whose characters encode to 3 and 2 bytes count 4 and 2 bytes, giving
		// 7 preamble, 3 character and 2 closing commands, 12 in all.
		final int headerCommandCount = 3;
		final int lineCommandCount = 2;
		final int footerCommandCount = 2;
		
		// desired text placement: bottom left
		final int preambleCommandCount = headerCommandCount + lines.size() * lineCommandCount;
		final int charactersCommandCount = countCommandBytes(conversionContext, lines, characterSet, channel) / 2;
		final int commandCount = preambleCommandCount + charactersCommandCount + footerCommandCount;
		final CEA608Command[] commands = new CEA608Command[commandCount];
    	
    	int row = 0;
    	int iCommand = 0;
    	commands[iCommand++] = new CEA608Command(packetId, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]); // erase non-displayed memory 
    	commands[iCommand++] = new CEA608Command(packetId, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]); // resume caption loading
    	// This first position command always uses table row 0; the rows for text are set per line
    	// below.
    	commands[iCommand++] = new CEA608Command(packetId, (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][row] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][row])); // set initial row position and color 
    	
    	// Bottom-aligns the text: with 2 lines the start row is 13, so the lines use rows 13 and
    	// 14.
    	row = 15 - lines.size();
    	if (row < 0) row = 0; // clamp to the top row when there are too many lines
		for (int j = 0; j < Math.min(lines.size(), 15); ++j)
		{
			commands[iCommand++] = new CEA608Command(packetId, (short)(0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][row + j] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][row + j])));		// PAC row & attributes command
			commands[iCommand++] = new CEA608Command(packetId, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);		// Background attribute
			
			final String sOut = lines.get(j);
			
			int nCharCount = 0;
			for (int k = 0; k < sOut.length(); ++k )
			{
				byte[] strRetBytes = charToCea608Bytes(conversionContext, sOut, k, characterSet, channel); 
				
				for (int i = 0; i < strRetBytes.length; ++i)
				{
					// A control byte below 0x20 may not share a command with a preceding byte. The
					// open command's low byte is padded with 0x80, and the control byte then
					// starts a new command, matching the extra count in countCommandBytes.
					if ((((int)strRetBytes[i]) & 0xFF) < 0x20 && nCharCount % 2 > 0)
					{
						commands[iCommand].command = (short)(commands[iCommand].command | 0x80); // null out the second byte & increment
						++nCharCount; ++iCommand;
					}
					// An even count starts a new command with the byte in the high half; an odd
					// count fills the low half and advances. Example: bytes 0x48 and 0x69 give one
					// command 0x4869.
					if ((nCharCount % 2) <= 0)
					{
						commands[iCommand] = new CEA608Command((short)0, (short) strRetBytes[i]);
						++nCharCount;
						commands[iCommand].command = (short)(commands[iCommand].command << 8);
					}
					else
					{
						commands[iCommand].command = (short)(commands[iCommand].command | strRetBytes[i]);
						++nCharCount; ++iCommand;
					}
				}
			}
			
			// An odd total leaves a half-filled command, padded with 0x80 so each line ends on a
			// command boundary.
			if (nCharCount % 2 > 0)
			{
				commands[iCommand].command = (short)(commands[iCommand].command | 0x80);
				++iCommand;
			}
		}
    	
    	// Close the caption
    	commands[iCommand++] = new CEA608Command(packetId, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);		// Erase displayed memory
    	commands[iCommand++] = new CEA608Command(packetId, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);		// End of caption
    	
    	return commands;
    }

	private final byte[] charToCea608Bytes(CEACaptionConversionContext conversionContext, String sOut, int index, final String characterSet, final int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(conversionContext, sOut, index, characterSet, channel);
	}
	
    /**
     * Counts each line's bytes exactly as buildCommands packs them, including control-byte and
     * final odd-byte padding, so the total divided by 2 is the number of character commands.
     * Example: three one-byte characters count 3, padded to 4, giving 2 commands.
     */
    private final int countCommandBytes(CEACaptionConversionContext conversionContext, final List<String> lines, final String characterSet, final int channel)
    {
    	int result = 0;
    	for (String sOut : lines)
    	{
			int nCharCount = 0;
			for (int k = 0; k < sOut.length(); ++k )
			{
				byte[] strRetBytes = charToCea608Bytes(conversionContext, sOut, k, characterSet, channel); 
				for (int i = 0; i < strRetBytes.length; ++i)
				{
					if ((((int)strRetBytes[i]) & 0xFF) < 0x20 && nCharCount % 2 > 0)
						++nCharCount;
					++nCharCount;
				}
			}
			if (nCharCount % 2 > 0)
				++nCharCount;
			result += nCharCount;
    	}
    	return result;
    }
}
