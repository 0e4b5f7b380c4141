/*
 * Plain holder for the fields of a text sample entry: display and justification settings,
 * background color, text box, the default style record, and a font table keyed by font id that
 * TreeMap keeps sorted.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.Map;
import java.util.TreeMap;

public class QTTX3GData
{
	public int reserved1 = 0;
	public int reserved2 = 0;
	public int dataRefIndex = 0;
	public int displayFlags = 0;
	public int justificationHoriz = 0;
	public int justificationVert = 0;
	public long backgroundColor = 0;
	public int[] textBox = new int[4];	// top, left, bottom, right
	public int startChar = 0;
	public int endChar = 0;
	public int fontId = 0;
	public int faceStyleFlags = 0;
	public int fontSize = 0;
	public long textColor = 0;
	public Map<Integer, QTTX3GFont> fonts = new TreeMap<Integer, QTTX3GFont>();
}
