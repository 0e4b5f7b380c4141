/*
 * Caption entry that carries raw CEA-608 command pairs instead of text. The text passed to the
 * base entry is always null, so getText returns null for these.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

// the CEA-608 commands that show (or clear) a caption at its start time
public class TimedTextCEA608 extends TimedTextEntry
{
	public CEA608Command[] ccCommands;

	public TimedTextCEA608(long startTime, long endTime, CEA608Command[] ccCommands)
	{
		super(startTime, endTime, null);
		this.ccCommands = ccCommands;
	}

	public CEA608Command[] getCEA608Commands()
	{
		return ccCommands;
	}
}
