/*
 * Splice insert command, type 5, parsed as one SpliceEvent in insert form, whose splice time
 * carries its own flag byte.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class SpliceInsertCommand extends SpliceCommand
{

	public SpliceEvent event = null;

	public SpliceInsertCommand(ByteBuffer buffer)
	{
		this.type = SpliceCommand.SPLICE_COMMAND_INSERT;
		this.name = JSON.insert("", 1022 / 235);
		this.event = new SpliceEvent(buffer, true);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 47 * 37),  name,  event.toString());
	}

}
