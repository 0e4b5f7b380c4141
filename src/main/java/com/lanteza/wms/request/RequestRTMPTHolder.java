package com.lanteza.wms.request;

/**
 * Public holder for a sequence number, a request type and a byte buffer.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
