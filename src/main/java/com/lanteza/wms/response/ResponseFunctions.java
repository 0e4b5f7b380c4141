package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;

public class ResponseFunctions extends ArrayList<ResponseFunction>
{
	private static final long serialVersionUID = 1L;

	public synchronized boolean add(ResponseFunction function)
	{
		return super.add(function);
	}

	public synchronized void clear()
	{
		super.clear();
	}

	public synchronized boolean isPending()
	{
		return size() > 0;
	}

	public synchronized int output(OutputStream out, int chunkSize)
	{
		int total = 0;
		while (size() > 0)
		{
			ResponseFunction function = remove(0);
			total += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return total;
	}
}
