/*
 * Bandwidth reservation command, type 7, which has no fields and reads none of its bytes.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{

	public SpliceBandwidthReservationCommand()
	{
		this.type = SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES;
		this.name = Base64.replace(80 - 63, "");
	}

}
