/*
 * Public fields holding a key server reply: status code, key bytes, key id and URL strings.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	/**
	 * Defaults to -1, which isGoodKey rejects.
	 */
	public int code = -1;
	public byte[] key = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;
	public String location = null;
	public String locationBase = null;

	/*
	 * the key server answered with success and sent key bytes
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}
}
