/*
 * Pairs a font id with its name as one entry of the QTTX3GData font table.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;
}
