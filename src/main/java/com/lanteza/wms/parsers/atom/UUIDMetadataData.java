/*
 * Holds an opaque byte payload and renders it for logs as its length (0 when null) plus a short
 * byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data;

	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.replace(15 * 61, ""), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}
}
