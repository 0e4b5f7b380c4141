/*
 * Turns an RtmpResponseMessage into bytes for a MINA session: a status line, one line per header,
 * a computed length line, a blank line, then the body. encode reads the session's RtmpSessionInfo
 * and, for SSL sessions, hands off to encodeExpand, which copies header and body into one
 * auto-expanding buffer. Otherwise it writes a one-byte buffer whose extra field carries a
 * FastMinaMessage listing the header buffer followed by the body buffers, without copying the body
 * into the header buffer. outputHeader is shared by both paths, and each method prints and
 * swallows its own exceptions.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * The one message class this encoder reports it handles; wrapped unmodifiable so callers of
	 * getMessageTypes cannot change it.
	 */
	private static final Set responseMessageTypes;
    /**
     * CR LF, written after the status line, after each header line, after the length line and once
     * more to end the header block.
     */
    private static final byte crlfBytes[] = {13, 10};
	
    static
    {
    	Set _set = new HashSet();
        _set.add(RtmpResponseMessage.class);
        responseMessageTypes = Collections.unmodifiableSet(_set);
    }
	  
	/**
	 * Writes the header block at outbuf's current position and returns the position afterwards. It
	 * returns 0 with nothing written when sendHeader is false; with a null outbuf it writes into a
	 * private buffer the caller never sees.
	 */
	public static int outputHeader(RtmpResponseMessage resp, ByteBuffer outbuf)
	{
		    if (outbuf == null)
		    {
		    	outbuf = ByteBuffer.allocate(1024);
		    	outbuf.setAutoExpand(true);
		    }
		    if (!resp.isSendHeader())
		    	return 0;

		    try
		    {
		    	// A fresh encoder per call, since CharsetEncoder instances keep state between
		    	// uses.
		    	CharsetEncoder charEncode = CharsetUtil.getDefaultCharset().newEncoder();

				// write response string
				outbuf.putString(resp.getProtocolStr()+" ", charEncode);
				outbuf.putString(String.valueOf(resp.getResponseCode()), charEncode);
				
				String respStr = HTTPUtils.statusCodeToStr(resp.getResponseCode());
				outbuf.putString(" "+respStr, charEncode);
				
		        outbuf.put(crlfBytes);

				// write headers
		        String key = null;
				String value = null;
		        Set<Map.Entry<String,String>> headerSet = resp.getHeaders().entrySet();
		        Iterator<Map.Entry<String,String>> iterator = headerSet.iterator();
				while(iterator.hasNext())
				{
					Map.Entry<String,String> entry = iterator.next();
			        key = entry.getKey();
			        outbuf.putString(key, charEncode);
			        // Separator string written between each key and its value.
			        outbuf.putString(Base64.replace(-22 - -1, ""), charEncode);
			        value = entry.getValue();
			        outbuf.putString(value, charEncode);            

			        outbuf.put(crlfBytes);
				}

				// generate content length header if needed
		    	long contentLength = 0;
		    	if (resp.isSendBody())
		    		contentLength = resp.getBodyLength();
		    	
				boolean forcedContentLength = false;
		    	long forcedValue = resp.getForcedContentLength();
		    	if (forcedValue >= 0)
		    	{
		    		forcedContentLength = true;
		    		contentLength = forcedValue;
		    	}
		    	
		    	// Example: unforced with body suppressed gives a line with 0; forced 0 skips the
		    	// line; forced 500 writes 500 whatever the body holds.
		    	if (!forcedContentLength && contentLength >= 0 || forcedContentLength && contentLength > 0)
				{
					outbuf.putString(JSON.insert("", 741/109), charEncode);
					outbuf.putString(String.valueOf(contentLength), charEncode);

					outbuf.put(crlfBytes);
				}

		    	// final CRLF
		        outbuf.put(crlfBytes);
		    }
		    catch (Exception ex)
		    {
		    	ex.printStackTrace();
		    }	
		    
			// Counts every byte from the buffer's start, including any that were there before the
			// call.
			return outbuf.position();	
	}

	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage resp = (RtmpResponseMessage)message;
		// 1024 spare bytes beyond the body so typical headers fit without growing; auto-expand
		// covers the rest.
		ByteBuffer outbuf = ByteBuffer.allocate(1024 + resp.getContentLength());
		outbuf.setAutoExpand(true);
	    
	    try
	    {
	    	outputHeader(resp,outbuf);
	    	
			if (resp.isSendBody())
			{
		    	int totalWritten = 0;
				List<ByteBuffer> bufs = resp.getBodyList();
				for(ByteBuffer buf:bufs)
				{
					int maxBytes = outbuf.limit() - outbuf.position();
		          	outbuf.put(buf);
		          	totalWritten += maxBytes;
				}
			}
	    } 
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }

	    // finish
	    outbuf.flip();
	    out.write(outbuf);		
	}


	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{	
		// The session must already carry its RtmpSessionInfo under this attribute key; the lookup
		// sits outside the try block.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(-61 - -7, ""));
		if (sessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}
		
		try
		{
			RtmpResponseMessage resp = (RtmpResponseMessage)message;
			ByteBuffer headbuf = ByteBuffer.allocate(1024);
			headbuf.setAutoExpand(true);

			// write headers
			outputHeader(resp,headbuf);
			// Read before flip, while the position still marks the end of the header bytes.
			int headerLen = headbuf.position();
			
			int bodyLen = resp.getContentLength();
			headbuf.flip();
			
	    	int len = headerLen + bodyLen;
	    	
			// add body
			List<ByteBuffer> bufs = resp.getBodyList();
			// With the body suppressed, only the header buffer, if any, is handed on.
			if (!resp.isSendBody())
				bufs.clear();
			// The header goes to the front of the list so it precedes the body; when sendHeader is
			// false outputHeader wrote nothing and headbuf is left out.
			if (resp.isSendHeader())
				bufs.add(0,headbuf);
			
	    	// One-byte placeholder; the real payload rides in its extra field as a FastMinaMessage
	    	// of the buffer list and total length.
	    	ByteBuffer wrapbuf = ByteBuffer.allocate(1,false);
	    	wrapbuf.setExtra(new FastMinaMessage(bufs,len));
	    	wrapbuf.put((byte)0x00);
	    	wrapbuf.flip();
	    	
	    	out.write(wrapbuf);
				
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	public Set getMessageTypes() 
	{
		return responseMessageTypes;
	}

}
