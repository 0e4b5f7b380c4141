/*
 * Holds one XDS command code with the data bytes appended to it in order; getBytes returns the
 * live list, and toString shows the command's name, looked up through CEA608XDSUtils, with the
 * bytes.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class XDSCommand
{
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;
	
	public XDSCommand(short command)
	{
		this.command = command;
	}
	
	public void add(byte b)
	{
		bytes.add(b);
	}
	
	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}
	
	public String getBytesAsString()
	{
		String ret = "";
		
		for(byte b : bytes)
			ret += (char)b;
		return ret;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.replace(99 + 41, ""), CEA608XDSUtils.getXDSCommandString(this.command), bytes);
	}
	
	public short getCommand()
	{
		return command;
	}
}
