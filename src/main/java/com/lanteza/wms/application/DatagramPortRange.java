/*
 * Inclusive port range test; createAllPorts spans 0 to 65535, so isValid(0) and isValid(65535) are
 * both true.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int start = 0;
	private int end = 0;

	public DatagramPortRange(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= start && port <= end;
	}
}
