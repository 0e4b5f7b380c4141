/*
 * Lookup tables and conversions between CEA-608 codes and Unicode text. Decoding maps a basic
 * byte, or a special or extended pair, to a character through fixed strings. Encoding goes the
 * other way, trying the context mappings first, then the basic, special and extended strings in
 * that order. The parity helpers add or check the odd-parity bit, and a static block fills the
 * preamble code tables from per-row byte arrays.
 */
package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;

// CEA-608 codes and characters. Commands are byte pairs without parity; the channel arrays are indexed by
// caption channel (CC1, CC2, CC3, CC4), PAC rows by row 1 to 15 less one, PAC colors by the attribute index
// (white, green, blue, cyan, red, yellow, magenta, italics).
public class ClosedCaptionCEA608Utils
{
	// user_data_registered_itu_t_t35 header of an ATSC caption SEI message: country, provider and "GA94"
	public static final byte[] SEI_STARTCODE = { (byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34 };

	/**
	 * These four sets differ in bits 0x08 and 0x01 of the high byte, so each caption channel gets
	 * a distinct value.
	 */
	public static final short[] CONTROLCODES_RCL = { 0x1420, 0x1C20, 0x1520, 0x1D20 };
	public static final short[] CONTROLCODES_EDM = { 0x142C, 0x1C2C, 0x152C, 0x1D2C };
	public static final short[] CONTROLCODES_ENM = { 0x142E, 0x1C2E, 0x152E, 0x1D2E };
	public static final short[] CONTROLCODES_EOC = { 0x142F, 0x1C2F, 0x152F, 0x1D2F };

	/**
	 * From here on the arrays differ only in bit 0x08, so the CC3 entries equal CC1 and the CC4
	 * entries equal CC2.
	 */
	public static final short[] CONTROLCODES_BWO = { 0x1020, 0x1820, 0x1020, 0x1820 };
	public static final short[] CONTROLCODES_BWS = { 0x1021, 0x1821, 0x1021, 0x1821 };
	public static final short[] CONTROLCODES_BGO = { 0x1022, 0x1822, 0x1022, 0x1822 };
	public static final short[] CONTROLCODES_BGS = { 0x1023, 0x1823, 0x1023, 0x1823 };
	public static final short[] CONTROLCODES_BBO = { 0x1024, 0x1824, 0x1024, 0x1824 };
	public static final short[] CONTROLCODES_BBS = { 0x1025, 0x1825, 0x1025, 0x1825 };
	public static final short[] CONTROLCODES_BCO = { 0x1026, 0x1826, 0x1026, 0x1826 };
	public static final short[] CONTROLCODES_BCS = { 0x1027, 0x1827, 0x1027, 0x1827 };
	public static final short[] CONTROLCODES_BRO = { 0x1028, 0x1828, 0x1028, 0x1828 };
	public static final short[] CONTROLCODES_BRS = { 0x1029, 0x1829, 0x1029, 0x1829 };
	public static final short[] CONTROLCODES_BYO = { 0x102A, 0x182A, 0x102A, 0x182A };
	public static final short[] CONTROLCODES_BYS = { 0x102B, 0x182B, 0x102B, 0x182B };
	public static final short[] CONTROLCODES_BMO = { 0x102C, 0x182C, 0x102C, 0x182C };
	public static final short[] CONTROLCODES_BMS = { 0x102D, 0x182D, 0x102D, 0x182D };
	public static final short[] CONTROLCODES_BAO = { 0x102E, 0x182E, 0x102E, 0x182E };
	public static final short[] CONTROLCODES_BAS = { 0x102F, 0x182F, 0x102F, 0x182F };
	public static final short[] CONTROLCODES_BT = { 0x172D, 0x1F2D, 0x172D, 0x1F2D };
	public static final short[] CONTROLCODES_FA = { 0x172E, 0x1F2E, 0x172E, 0x1F2E };
	public static final short[] CONTROLCODES_FAU = { 0x172F, 0x1F2F, 0x172F, 0x1F2F };

	/**
	 * First and second preamble bytes, indexed by row less one.
	 */
	private static final int[] PAC_FIRSTBYTE = { 0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14 };
	private static final int[] PAC_SECONDBYTE = { 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60 };

	/**
	 * These hold the high halves, already shifted into the top byte, and the low halves of the
	 * preamble codes; OR-ing a channel entry with a color entry for the same row gives the whole
	 * pair.
	 */
	public static final short[][] COL0_HIBYTE = new short[4][15];
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	static
	{
		for (int row = 0; row < 15; row++)
		{
			for (int channel = 0; channel < 4; channel++)
				COL0_HIBYTE[channel][row] = (short)((PAC_FIRSTBYTE[row] | ((channel & 1) << 3)) << 8);
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)(PAC_SECONDBYTE[row] | (color << 1));
		}
	}

	// the basic character set from 0x20 to 0x7f
	private static final String BASIC = " !\"#$%&'()\u00e1+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\u00e9]\u00ed\u00f3\u00faabcdefghijklmnopqrstuvwxyz\u00e7\u00f7\u00d1\u00f1\u2588";
	// special characters, second byte 0x30 to 0x3f after 0x11
	private static final String SPECIAL = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0 \u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	// extended characters, second byte 0x20 to 0x3f after 0x12 and after 0x13
	private static final String EXTENDED_12 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*\u2019\u2500\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	private static final String EXTENDED_13 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u2502\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

	public static byte calcParity(byte b)
	{
		int value = b & 0x7F;
		// The high bit is set when the seven data bits hold an even count of ones, which gives odd
		// parity; for example, 0x41 has two ones and becomes 0xC1.
		return (byte)(Integer.bitCount(value) % 2 == 0 ? value | 0x80 : value);
	}

	public static boolean checkParity(short command)
	{
		// Both bytes must have an odd count of ones; the high-byte mask also drops the sign bits
		// from the int promotion.
		return Integer.bitCount(command & 0xFF00) % 2 == 1 && Integer.bitCount(command & 0x00FF) % 2 == 1;
	}

	public static Character cea608CharToCharUTF8(short ch)
	{
		// Parity is stripped, and codes below 0x20 are control bytes that give null; for example,
		// 0xC1 becomes 0x41, index 0x21 of BASIC, which is 'A'.
		int value = ch & 0x7F;
		if (value < 0x20)
			return null;
		return Character.valueOf(BASIC.charAt(value - 0x20));
	}

	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// The 0x77 mask drops both parity and the channel bit, so first bytes 0x19, 0x1A and 0x1B
		// match as 0x11, 0x12 and 0x13.
		int first = (command >> 8) & 0x77;
		int second = command & 0x7F;
		if (first == 0x11 && second >= 0x30 && second <= 0x3F)
			return Character.valueOf(SPECIAL.charAt(second - 0x30));
		if (first == 0x12 && second >= 0x20 && second <= 0x3F)
			return Character.valueOf(EXTENDED_12.charAt(second - 0x20));
		if (first == 0x13 && second >= 0x20 && second <= 0x3F)
			return Character.valueOf(EXTENDED_13.charAt(second - 0x20));
		return null;
	}

	/**
	 * The CEA-608 bytes for the character at index: one basic byte, a control pair for a special character, or for an
	 * extended character a basic fallback followed by its control pair (decoders replace the fallback). Characters of the
	 * context's mappings come first; characters that have no code give no bytes.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String text, int index, String characterSet, int channel)
	{
		char ch = text.charAt(index);
		// Only the first byte of a pair carries the channel bit; single basic bytes have none.
		int channelBit = (channel & 1) << 3;
		if (context != null)
		{
			// The first matching mapping wins; if two mappings share a UTF-8 value, the HashMap's
			// iteration order decides which one.
			for (CEAUTF8CharacterMapping mapping : context.getCharacterMapping().values())
			{
				if (mapping.getUTF8Value().charValue() != ch)
					continue;
				int code = mapping.getDeviceValue().charValue();
				// Device values above 0xFF are pairs, and the channel bit goes into their first
				// byte; for example, 0x1130 on channel 1 gives 0x19, 0x30.
				if (code > 0xFF)
					return new byte[] { (byte)((code >> 8) | channelBit), (byte)code };
				return new byte[] { (byte)code };
			}
		}
		// Basic is tried before special, so a character found in both, such as the space, is
		// always encoded as a single basic byte.
		int pos = BASIC.indexOf(ch);
		if (pos >= 0)
			return new byte[] { (byte)(0x20 + pos) };
		pos = SPECIAL.indexOf(ch);
		if (pos >= 0)
			return new byte[] { (byte)(0x11 | channelBit), (byte)(0x30 + pos) };
		int first = 0x12;
		pos = EXTENDED_12.indexOf(ch);
		if (pos < 0)
		{
			first = 0x13;
			pos = EXTENDED_13.indexOf(ch);
		}
		if (pos >= 0)
		{
			// Canonical decomposition puts the base letter first; for example, Á yields A, so on
			// channel 0 the bytes are 0x41, 0x12, 0x20.
			char base = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD).charAt(0);
			// A character with no basic base letter falls back to a space; for example, '{' gives
			// 0x20, 0x13, 0x29.
			int fallback = base < 0x80 && BASIC.indexOf(base) >= 0 ? 0x20 + BASIC.indexOf(base) : 0x20;
			return new byte[] { (byte)fallback, (byte)(first | channelBit), (byte)(0x20 + pos) };
		}
		return new byte[0];
	}
}
