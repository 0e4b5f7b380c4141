/*
 * Queues RTSP response messages and, on serialize, writes each one in insertion order to the
 * wrapped RTMP response's output stream. The close flag is passed straight to the wrapped
 * response. toString renders only the messages that are still queued.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// The RTSP responses to one request, written into the connection's response when serialized
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		responseMessage.setDidClose(didClose);
	}

	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
		// Clearing the queue after writing means a second serialize writes nothing, and later
		// messages start a fresh batch.
		messages.clear();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
