/*
 * Contract for rewriting a data buffer of a given type with an updated timecode.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int type, long updateTC);
}
