/*
 * Contract for a byte-array window given by buffer, offset and length.
 */
package com.lanteza.util;

public interface IPacketFragment
{
	public byte[] getBuffer();

	public void setBuffer(byte[] buffer);

	public int getOffset();

	public void setOffset(int offset);

	public int getLen();

	public void setLen(int len);
}
