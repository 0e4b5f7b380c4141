/*
 * Contract for writing a range of a byte stream with chunk-break and debug settings.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream stream, int off, int len, int chunkBreak, int debugLevel);
}
