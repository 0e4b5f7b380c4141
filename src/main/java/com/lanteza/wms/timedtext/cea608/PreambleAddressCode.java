/*
 * Parses a CEA-608 control pair into a preamble address code. The row comes from the low three
 * bits of the first byte and is raised by one when bit 0x20 of the second byte is set. The low
 * five bits of the second byte then give either a color with italics or a column indent, and their
 * lowest bit is the underline flag.
 */
package com.lanteza.wms.timedtext.cea608;

// a preamble address code: the row (1 to 15) and column a caption row starts at, with its color and style
public class PreambleAddressCode
{
	private static final int[] ROW_BY_FIRSTBYTE = { 11, 1, 3, 12, 14, 5, 7, 9 };
	private static final int[] COLORS = { 0xFFFFFFFF, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF, 0xFFFF0000, 0xFFFFFF00, 0xFFFF00FF, 0xFFFFFFFF };

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public long color = -1L;
	public boolean underline = false;
	public boolean italics = false;

	// the code held by the command, or null when the command is no preamble address code
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command cmd)
	{
		int first = cmd.getHighByteNoParity();
		int second = cmd.getLowByteNoParity();
		// Only pairs whose first byte has 0x10 in bits 0x70 and whose second byte is at least 0x40
		// are address codes; anything else returns null.
		if ((first & 0x70) != 0x10 || second < 0x40)
			return null;
		int row = ROW_BY_FIRSTBYTE[first & 0x07];
		if ((second & 0x20) != 0)
		{
			// Row 11 has no following row, so a set 0x20 bit here is rejected.
			if (row == 11)
				return null;
			row++;
		}
		PreambleAddressCode code = new PreambleAddressCode();
		code.channel = cmd.getCCChannel();
		code.row = row;
		int attribute = second & 0x1F;
		code.underline = (attribute & 0x01) != 0;
		// Example: second byte 0x54 gives attribute 0x14, so the code is an indent, column ((0x14
		// & 0x0E) >> 1) * 4 = 8, color stays -1 and underline is off.
		if (attribute < 0x10)
		{
			code.color = COLORS[attribute >> 1];
			// Attributes 0x0E and 0x0F select italics, with COLORS[7] as the color.
			code.italics = (attribute >> 1) == 7;
		}
		else
			code.column = ((attribute & 0x0E) >> 1) * 4;
		return code;
	}
}
