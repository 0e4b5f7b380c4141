/*
 * Holds one caption byte pair, parity bits included, with the field it came from, and derives the
 * channel bit and the parity-free pair or bytes from it.
 */
package com.lanteza.wms.timedtext.cea608;

// one CEA-608 byte pair (first byte high) of a field (0 or 1)
public class CEA608Command
{
	public short field = 0;
	public short command = 0;

	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}

	// data channel within the field (0 for CC1/CC3, 1 for CC2/CC4), from the channel bit of the first byte
	public short getCCChannel()
	{
		// For example, the high byte 0x1C has bit 3 set, giving 1, while 0x14 gives 0.
		return (short)((command >> 11) & 0x01);
	}

	public short getCommandNoParity()
	{
		// Masking with 0x7F7F clears bit 7 of both bytes, so 0x9420 becomes 0x1420.
		return (short)(command & 0x7F7F);
	}

	public byte getHighByteNoParity()
	{
		return (byte)((command >> 8) & 0x7F);
	}

	public byte getLowByteNoParity()
	{
		return (byte)(command & 0x7F);
	}

	@Override
	public String toString()
	{
		// Masking to 16 bits prints pairs above 0x7FFF, which are stored as negative shorts, as
		// four hex digits.
		return String.format("field %d: %04x", field, command & 0xFFFF);
	}
}
