/*
 * A character grid the converter draws into. moveCursor and preamble codes place the cursor, and
 * drawCharacter writes at the cursor and advances it. Every write widens a bounding box of the
 * rows and columns in use. getCaption reads that box back as text, and clearDisplay empties both
 * the grid and the box. The pen colors and styles are stored but do not change the stored
 * characters.
 */
package com.lanteza.wms.timedtext.cea608;

// the 15 rows (1 to 15) of 32 columns of one caption memory, its cursor and the current pen attributes
public class CEA608DisplayMemory
{
	/**
	 * Index 0 exists so rows can be addressed by their own number; moveCursor clamps the row to
	 * 0..15.
	 */
	private static final int ROWS = 16;
	private static final int COLUMNS = 32;

	private final char[][] cells = new char[ROWS][COLUMNS];
	private int row = 15;
	private int column = 0;
	private long foregroundColor = -1L;
	private int backgroundColor = 0xFF000000;
	private boolean underline = false;
	private boolean italics = false;
	/**
	 * A value of -1 in all four bounds means nothing has been drawn; hasCharacters checks only
	 * minRow.
	 */
	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;

	public CEA608DisplayMemory(short channel, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter owner)
	{
	}

	public void moveCursor(int row, int column)
	{
		this.row = Math.max(0, Math.min(row, ROWS - 1));
		this.column = Math.max(0, Math.min(column, COLUMNS - 1));
	}

	public void drawCharacter(Character character)
	{
		cells[row][column] = character.charValue();
		minRow = minRow == -1 ? row : Math.min(minRow, row);
		// No -1 check is needed here, since any row is at least 0.
		maxRow = Math.max(maxRow, row);
		minColumn = minColumn == -1 ? column : Math.min(minColumn, column);
		maxColumn = Math.max(maxColumn, column);
		// At the last column the cursor stays put, so further characters overwrite column 31.
		if (column < COLUMNS - 1)
			column++;
	}

	public void drawBackspace()
	{
		// The cursor moves left before clearing, so the previous character is erased; at column 0
		// it clears column 0 itself.
		if (column > 0)
			column--;
		cells[row][column] = 0;
	}

	public void handleTab(int columns)
	{
		// For example, column 30 with a tab of 3 stops at 31.
		column = Math.min(column + columns, COLUMNS - 1);
	}

	public void doCR()
	{
		column = 0;
	}

	public void clearDisplay()
	{
		for (char[] cellRow : cells)
			java.util.Arrays.fill(cellRow, (char)0);
		// The cursor and pen keep their current values.
		minRow = maxRow = minColumn = maxColumn = -1;
	}

	public boolean hasCharacters()
	{
		return minRow != -1;
	}

	// the rows that hold characters, top to bottom, each from its first to its last character, joined by line feeds
	public String getCaption()
	{
		if (!hasCharacters())
			return null;
		StringBuilder caption = new StringBuilder();
		// For example, "HI" drawn on row 15 from column 4 reads back as "HI", because empty cells
		// become spaces and each row is trimmed.
		for (int r = minRow; r <= maxRow; r++)
		{
			StringBuilder line = new StringBuilder();
			for (int c = 0; c < COLUMNS; c++)
				line.append(cells[r][c] == 0 ? ' ' : cells[r][c]);
			String text = line.toString().trim();
			if (text.length() == 0)
				continue;
			if (caption.length() > 0)
				caption.append('\n');
			caption.append(text);
		}
		return caption.toString();
	}

	public void handlePreambleControl(PreambleAddressCode preambleCode)
	{
		moveCursor(preambleCode.row, preambleCode.column);
		// A preamble sets position and pen together; its color, underline and italics replace the
		// current ones.
		handleForegroundControl(preambleCode.color, preambleCode.underline, preambleCode.italics);
	}

	public void handleForegroundControl(long color, boolean underline, boolean italics)
	{
		this.foregroundColor = color;
		this.underline = underline;
		this.italics = italics;
	}

	public void handleBackgroundControl(int color)
	{
		this.backgroundColor = color;
	}

	public int getMinRow()
	{
		return minRow;
	}

	public int getMaxRow()
	{
		return maxRow;
	}

	public int getMinColumn()
	{
		return minColumn;
	}

	public int getMaxColumn()
	{
		return maxColumn;
	}
}
