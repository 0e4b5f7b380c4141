/*
 * Mutable holder pairing a numeric action code with its description text.
 */
package com.lanteza.wms.protocol.wowz;

public class WOWZProtocolMsgResponse
{
	public int action = 0;
	public String description = null;
}
