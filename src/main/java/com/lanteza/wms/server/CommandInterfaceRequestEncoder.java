/*
 * Turns a CommandInterfaceResponseMessage into bytes. It writes a status line, one line per
 * header, a length header when there is a body, a blank line and then the raw body, all into one
 * auto-expanding buffer handed to MINA. getMessageTypes registers the response class as the only
 * type this encoder handles.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{

	private static final Set messageTypes;
	private static final byte lineEnd[] = {0x0d, 0x0a};

	public CommandInterfaceRequestEncoder()
	{
	}
	static 
	{
		Set tmp = new HashSet();
		tmp.add(CommandInterfaceResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(tmp);		
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}

	/**
	 * The status line is the protocol string, the numeric code and the text HTTPUtils gives for
	 * that code, ending in CRLF. Each header becomes name, separator, value and CRLF.
	 */
	public void encode(IoSession session, Object msg, ProtocolEncoderOutput out)
	throws Exception
	{
		CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();
		ByteBuffer buf = ByteBuffer.allocate(1024);
		buf.setAutoExpand(true);
		CommandInterfaceResponseMessage message = (CommandInterfaceResponseMessage)msg;
		
		buf.putString(message.getProtocolStr()+" ", ce);
		buf.putString(String.valueOf(message.getResponseCode()),ce);
		buf.putString(" " + HTTPUtils.statusCodeToStr(message.getResponseCode()), ce);
		buf.put(lineEnd);
		
		Iterator<String> keys = message.getHeaderNames().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			String value = message.getHeader(key);
			buf.putString(key, ce);
			buf.putString(Base64.replace(20 - 13, "=("), ce);
			buf.putString(value, ce);
			buf.put(lineEnd);
			
		}
		
		
		byte[] body = message.getBody();		
		int contentLength = 0;
		if (body == null)
			contentLength = 0;
		else
			contentLength = body.length;
		
		// The length header is written only for a non-empty body, so a null or zero-length body
		// produces none.
		if (contentLength > 0)
		{
			buf.putString(JSON.insert("", 61 * 15), ce);
			buf.putString(JSON.insert("", -52 - -24), ce);
			String contentLenStr = contentLength+"";
			buf.putString(contentLenStr, ce);
			buf.put(lineEnd);
		}
		
		// This CRLF ends the header block even when there are no headers. flip sets the limit to
		// the bytes written before the buffer goes out.
		buf.put(lineEnd);
		if (body != null)
			buf.put(body);

		buf.flip();

		out.write(buf);

	}
}
