package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public synchronized int output(OutputStream out, Client client)
	{
		int total = 0;
		long[] sendCounts = new long[3];
		for (Iterator<IMediaStream> iter = streams.iterator(); iter.hasNext();)
		{
			IMediaStream stream = iter.next();
			iter.remove();
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			int len = player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), sendCounts);
			if (len > 0)
				total += len;
		}
		return total;
	}
}
