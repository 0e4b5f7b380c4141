/*
 * Holds a PlayReady system id and extra data, and formats the id as a GUID string.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}

	/*
	 * system id as a GUID string (8-4-4-4-12 hex digits); null when there is none
	 */
	public String getSystemIdAsString()
	{
		// Any length other than exactly 16 bytes yields null.
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < 16; i++)
		{
			// Dashes go before bytes 4, 6, 8 and 10, giving groups of 4, 2, 2, 2 and 6 bytes; a
			// single hex digit is zero-padded, e.g. byte 0x0a becomes 0A.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				ret.append('-');
			String hex = Integer.toHexString(systemId[i] & 0xff).toUpperCase();
			if (hex.length() < 2)
				ret.append('0');
			ret.append(hex);
		}
		return ret.toString();
	}
}
