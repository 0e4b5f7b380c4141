/*
 * Buffers SIPResponseMessage objects in insertion order until serialize flushes them into the
 * single RtmpResponseMessage given at construction.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// The SIP responses to one request, written into the connection's response when serialized
public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes every message in insertion order to the response's output stream, then empties the
	 * list. A second call writes nothing and getMessageCount drops to 0.
	 */
	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
		messages.clear();
	}

	/**
	 * Concatenates the text of the pending messages only, so after serialize it returns an empty
	 * string.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
