/*
 * Holder for one byte array message, which is null until set.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
