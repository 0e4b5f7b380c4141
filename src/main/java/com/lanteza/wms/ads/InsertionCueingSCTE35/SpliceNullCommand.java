/*
 * Splice null command, type 0, which has no fields; toString prints only its name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceNullCommand extends SpliceCommand
{
	public SpliceNullCommand()
	{
		this.type = SpliceCommand.SPLICE_COMMAND_NULL;
		this.name = Base64.replace(977 / 216, "");
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
