/*
 * Encodes a caption into CEA-608 commands with TimedTextToCEA608Converter, adds parity, and
 * decodes the result with CEA608ToTimedTextConverter, checking that timing, line breaks and
 * special characters survive. A second test feeds single preamble address codes to
 * PreambleAddressCode.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TimedTextCEA608RoundTripTest
{
	// the byte pairs as the SEI writers send them: each byte with odd parity
	private static TimedTextCEA608 withParity(TimedTextCEA608 caption)
	{
		CEA608Command[] commands = new CEA608Command[caption.getCEA608Commands().length];
		for (int i = 0; i < commands.length; i++)
		{
			CEA608Command command = caption.getCEA608Commands()[i];
			// Each byte gets its parity separately; masking with 0xFF keeps a negative byte from
			// sign-extending into the high bits when the two halves are put back together.
			int high = ClosedCaptionCEA608Utils.calcParity((byte)(command.command >> 8)) & 0xFF;
			int low = ClosedCaptionCEA608Utils.calcParity((byte)command.command) & 0xFF;
			// The field is kept, and the rebuilt caption keeps the same start and end times.
			commands[i] = new CEA608Command(command.field, (short)((high << 8) | low));
		}
		return new TimedTextCEA608(caption.getStartTime(), caption.getEndTime(), commands);
	}

	@Test
	public void captionBecomesPopOnCommandsAndDecodesBack()
	{
		TimedTextToCEA608Converter encoder = new TimedTextToCEA608Converter();
		encoder.init(null);
		List<TimedTextCEA608> captions = encoder.convertTextCaptionsToCEA608(null, "eng", Arrays.asList(new TimedTextEntry(1000, 3000, "\u266a Hello<br/>world caf\u00e9")));

		// One caption gives two: the pop-on caption at 1000 and an erase at its end time, 3000.
		assertEquals(2, captions.size());
		CEA608Command[] shown = captions.get(0).getCEA608Commands();
		// The shown caption opens with the first ENM and RCL codes and closes with the first EOC
		// code.
		assertEquals(ClosedCaptionCEA608Utils.CONTROLCODES_ENM[0], shown[0].command);
		assertEquals(ClosedCaptionCEA608Utils.CONTROLCODES_RCL[0], shown[1].command);
		assertEquals(ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0], shown[shown.length - 1].command);
		assertEquals(3000, captions.get(1).getStartTime());

		CEA608ToTimedTextConverter decoder = new CEA608ToTimedTextConverter();
		for (TimedTextCEA608 caption : captions)
			decoder.processNext(withParity(caption));
		ArrayList<TimedTextEntry> decoded = decoder.getPendingCaptions();

		assertEquals(2, decoded.size());
		assertEquals(1000, decoded.get(0).getStartTime());
		// The <br/> becomes a newline, and the note and accented letter come back unchanged.
		assertEquals("\u266a Hello\nworld caf\u00e9", decoded.get(0).getText());
		assertEquals(3000, decoded.get(1).getStartTime());
		// The erase decodes as an empty caption at 3000.
		assertEquals("", decoded.get(1).getText());
	}

	@Test
	public void preambleCodesGiveRowIndentAndStyle()
	{
		PreambleAddressCode row15Indent8 = PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x1474));
		assertEquals(15, row15Indent8.row);
		assertEquals(8, row15Indent8.column);
		PreambleAddressCode row11Italics = PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x104F));
		assertEquals(11, row11Italics.row);
		assertEquals(true, row11Italics.italics);
		assertEquals(true, row11Italics.underline);
		// Codes that are not preamble address codes give null rather than a default row.
		assertNull(PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x1060)));
		assertNull(PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x142C)));
	}
}
