/*
 * Records a slice of a byte array as buffer, offset and length in public fields.
 */
package com.lanteza.wms.amf;

public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
