/*
 * Frames HTTP-style requests (a request line, header lines, a blank line, then a body) out of a
 * MINA byte buffer. MINA calls decodable first. It rejects oversized buffers and reports OK once
 * the header terminator is found and enough bytes for the declared body are present. decode then
 * parses the same bytes again into a CommandInterfaceRequestMessage and writes it out. Both paths
 * go through parseHeaderLengths, which puts the buffer position back where it was, so decodable
 * leaves the buffer unconsumed. Only parseRequest moves the position past the header and body.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * The two caps are compared as a sum against the buffer limit, so decodable gives up on any
	 * buffer over 4194304 bytes.
	 */
	public static final int HEADERLENGTH_MAX = 1024 * 1024 * 2;
	public static final int CONTENTLENTH_MAX = 1024 * 1024 * 2;
		
	public CommandInterfaceRequestDecoder()
	{
	}

	/**
	 * Starts as NEED_DATA. The size check comes first, so an oversized buffer is NOT_OK even if it
	 * holds a complete message.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{   
		
		MessageDecoderResult result = NEED_DATA;
		
		if (in.limit() > HEADERLENGTH_MAX+CONTENTLENTH_MAX)
		{
			result = NOT_OK;
		}
		else if (hasCompleteMessage(session, in))
		{
			result = OK;
		}
		
		return result;
	}
	
	
	// get the length of the header and body content from a request message
	// returns null if request is not valid
	private final int[] parseHeaderLengths(IoSession session, ByteBuffer in)
	{
		// Stays null unless a CR LF CR LF terminator is found; headerLen 0 below also means no
		// terminator.
		int[] res = null;
		
		int headerLen = 0;
		int contentLength = 0;
		
		int maxSize = in.limit();
		int maxScan = maxSize;
		int offset = 0;
		
		int originalPos = in.position();
		
		try
		{
			// Scans byte by byte for 13,10,13,10. headerLen counts the terminator itself, so a
			// terminator starting at offset 40 gives headerLen 44.
			while(offset < maxScan)
			{
				if (in.get(offset+0) == 13) 
				{
					if (offset+3 < maxScan && in.get(offset+0) == 13 && in.get(offset+1) == 10 && in.get(offset+2) == 13 && in.get(offset+3) == 10)
					{
						headerLen = offset+4;
						
						byte[] header = new byte[headerLen];
						// This relative get advances the position, which is why the finally block
						// restores it.
						in.get(header);
						
						String headerStr = new String(header);
						// Strips leading CR/LF so the request line stays at index 0, which the
						// loop below treats specially.
						while(headerStr.length() > 0)
						{
							String tmp = headerStr.substring(0,1);
							if (tmp.equals("\n")|| tmp.equals("\r"))
							{
								headerStr = headerStr.substring(1);
								if (headerStr.length() == 0)
									break;
							}
							else
								break;
						}
						
						headerStr = headerStr.replace(Base64.replace(-33 - 58, ""), "\n");
						// After CR becomes newline, each CRLF yields an empty line; the loop skips
						// empty lines.
						headerStr = headerStr.replace("\r", "\n");;
		    			String[] lines = headerStr.split("\n");
		
			        	for(int i = 0; i < lines.length; i++)
		    			{
		    				if (lines[i].length() == 0)
		    					continue;
		    				if (i == 0)
		    				{
		    					String[] keys = lines[i].split(" ");
		    				}
		    				else
		    				{
		    					String[] hdr = lines[i].split(Base64.replace(-57 - 62, ""));
		    					// Only lines that split into exactly two parts count. A
		    					// non-numeric length value makes parseInt throw, which the catch
		    					// below logs.
		    					if (hdr.length == 2)
		    					{
		    						if (hdr[0].equalsIgnoreCase(JSON.insert("", 464 / 103)))
		    							contentLength = Integer.parseInt(hdr[1]);
		    					}
		    				}
		    			}
			        	// Stops the outer scan at the first terminator, so only the first header
			        	// block is read.
			        	break;
					}
				}
				offset++;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.replace(47 * 19, "")+ex.toString());
			res = null;
		}
		finally 
		{
			in.position(originalPos);
		}
		
		if (headerLen > 0)
		{
			res = new int[2];
			res[0] = headerLen;
			res[1] = contentLength; 
		}
		
		return res;
	}
	
	/**
	 * Complete when the limit covers header plus body. For example, headerLen 44 and contentLength
	 * 100 need a limit of at least 144.
	 */
	private final boolean hasCompleteMessage(IoSession session, ByteBuffer in)
	{
		boolean hasCompleteMsg = false;
		
		int[] hdrLens = parseHeaderLengths(session, in);
		if (hdrLens != null)
		{
			int headerLen = hdrLens[0];
			int contentLength = hdrLens[1];
						
			int maxSize = in.limit();

			hasCompleteMsg = headerLen > 0 && maxSize >= headerLen + contentLength;
		}
				
		return hasCompleteMsg;
	}
	
	/**
	 * Returns NEED_DATA only when parseRequest finds no header terminator; otherwise the message
	 * is written even if parts of it failed to parse.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in,
			ProtocolDecoderOutput out) throws Exception 
	{
		MessageDecoderResult res = OK;
		
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		
		
		if (parseRequest(session, in, request))
			out.write(request);
		else
			res = NEED_DATA;
		
		return res;
	}
	
	/**
	 * Reads the body at absolute index position+headerLen through the underlying NIO buffer
	 * without moving the position. It then reads the header and skips contentLength bytes, leaving
	 * the position just after the message.
	 */
	private final boolean parseRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage request)
	{
		boolean parsedRequest = false;
		
		int[] hdrLens = parseHeaderLengths(session, in);
		if (hdrLens != null)
		{
			int headerLen = hdrLens[0];
			int contentLength = hdrLens[1];
			
			if (headerLen > 0)
			{
				request.setContentLength(contentLength);
	
				try
				{
		        	if (contentLength > 0)
		        	{
		        		// An oversized body is logged and not copied, so the body stays null, but
		        		// the position below still advances by contentLength.
		        		if (contentLength > CONTENTLENTH_MAX)
		        		{
		        			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.replace(49 * 29, "")+contentLength+JSON.insert("", 53 - 46)+CONTENTLENTH_MAX);
		        		}
		        		else
		        		{
		        			byte[] body = new byte[contentLength];
		        			in.buf().get(in.position() + headerLen, body);
		        			request.setBody(body);
		        		}
		        	}
		        	
		        	byte[] header = new byte[headerLen];
		        	in.get(header).position(in.position() + contentLength);
		        	
		        	String headerStr = new String(header);
		        	
		        	while(headerStr.length() > 0)
		        	{
		        		String tmp = headerStr.substring(0,1);
		        		if (tmp.equals("\n")|| tmp.equals("\r"))
		        		{
		        			headerStr = headerStr.substring(1);
		        			if (headerStr.length() == 0)
		        				break;
		        		}
		        		else
		        			break;
		        	}
		        	
	    			headerStr = headerStr.replace(JSON.insert("", 13 * 25), "\n");
	    			headerStr = headerStr.replace("\r", "\n");;
	    			String[] lines = headerStr.split("\n");
	    			
	    			String path = "";
	    			String method = "";
	    			// This default is kept when the request line has fewer than three
	    			// space-separated tokens.
	    			String protocolStr = Base64.replace(1566 / 230, "");
	    			 
		        	for(int i = 0; i < lines.length; i++)
	    			{
	    				if (lines[i].length() == 0)
	    					continue;
	    				if (i == 0)
	    				{
	    					// For example, "GET /cmd?x=1 P" gives method GET, path /cmd?x=1 and
	    					// protocol P.
	    					String[] keys = lines[i].split(" ");
	    					if (keys.length > 0)
	    						method = keys[0].trim();
	    					if (keys.length > 1)
	    						path = keys[1].trim();	 
	    					if (keys.length > 2)
	    						protocolStr = keys[2].trim();
	    					request.setMethod(method);
	    					request.setPath(path);
	    					request.setProtocolStr(protocolStr);
	    					
	    				}
	    				else
	    				{
	    					String[] hdr = lines[i].split(JSON.insert("", 611 / 110));
	    					if (hdr.length == 2)
	    					{
	    						if (hdr[0].equalsIgnoreCase(JSON.insert("", 47 * 13)))
	    							contentLength = Integer.parseInt(hdr[1]);
	    						// Names and values are stored trimmed; a later header with the
	    						// same name overwrites the earlier one.
	    						request.setHeader(hdr[0].trim(), hdr[1].trim());
	    					}
	    				}
	    			}
		        	
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.replace(7 * 63, "")+ex.toString());
				}
				
				// Runs even after a caught exception, so query parameters are still extracted from
				// whatever path was set; any found terminator yields true.
				request.decodeMessage();
				
				parsedRequest = true;
	
			}
		}
		
		return parsedRequest;
	}
}
