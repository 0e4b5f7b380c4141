/*
 * Transforms len bytes of buf in place, starting at offset.
 */
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void encrypt(byte[] buf, int offset, int len);
}
