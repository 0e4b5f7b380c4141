/*
 * Public, mutable holder for a slice of a byte array: the buffer, a starting offset and a length.
 */
package com.lanteza.wms.server;

public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
