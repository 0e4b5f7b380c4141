/*
 * Tells whether a literal address or host name resolves to a multicast address; any lookup
 * failure, such as an unknown host, gives false.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		try
		{
			return InetAddress.getByName(address).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
