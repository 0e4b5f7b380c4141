/*
 * Contract for writing a byte range with an option to keep the caller's array.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int off, int len, boolean byReference);
}
