/*
 * Log line with its level, the type and index of its context, and the message text.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
