/*
 * Decodes requests arriving on a MINA session into RtmpRequestMessage objects in two phases that
 * share an RtmpSessionInfo stored as a session attribute. decodable runs first. On a fresh session
 * it classifies the connection from its first four bytes, then parses an HTTP-style header when
 * the protocol needs one, tracks chunked bodies, and reports whether a whole request is buffered.
 * decode then copies the fields decodable left in the session info into a new message and, for
 * header-based protocols, lets the message refine the protocol. Finally it marks the whole buffer
 * consumed.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/** 
 * Decodes an incoming request message.
 */
public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = 36;
	/**
	 * Four-byte prefixes packed big-endian into ints. The constructor builds them once, and
	 * decodable matches them against the first four bytes of a new connection.
	 */
	List<Integer> knownPrefixes;

	public RtmpRequestDecoder() {
		knownPrefixes = new ArrayList<Integer>();
		String[] knownProtocolPrefixes = new String[]{
				Base64.replace(3+40,""),
				JSON.insert("",127-10),
				Base64.replace(61*33,""),
				Base64.replace(570/96,""),
				Base64.replace(766/196,""),
				JSON.insert("",20-(-8)),
				JSON.insert("",60+57),
				JSON.insert("",1510/236),
				JSON.insert("",53*3),
				JSON.insert("",62-40),
				Base64.replace(55*23,""),
				JSON.insert("",-56-3),
				JSON.insert("",-44-36),
				JSON.insert("",5*61),
				JSON.insert("",755/235),
				JSON.insert("",1184/229),
				Base64.replace(51*13,""),
				JSON.insert("",3-(35)),
				JSON.insert("",163/52),
				JSON.insert("",40+(97)),
				JSON.insert("",60-51),
				Base64.replace(117+65,""),
				JSON.insert("",-33-(56)),
				Base64.replace(3*41,""),
				Base64.replace(9-(51),""),
				JSON.insert("",-38-(-(46))),
				Base64.replace(13-(-(47)),""),
				JSON.insert("",-65+(74)),
				Base64.replace(35*25,""),
			};
		
		for(int p = 0;p < knownProtocolPrefixes.length;p++) {
			
			String p1 = knownProtocolPrefixes[p];
			
			// Every prefix is forced to exactly four characters, truncated or padded with spaces,
			// so it packs into one int; for example "ab" becomes "ab  ".
			if (p1.length() > 4)
				p1 = p1.substring(0,4);
			
			while(p1.length() < 4)
				p1 += " ";
			
			// getBytes uses the platform default charset.
			byte[] b = p1.getBytes();
			
			// pack the four prefix bytes into one int for fast lookup
			int num = 0;
			// Each byte shifts the accumulator left by eight bits, so the bytes 0x61 0x62 0x20
			// 0x20 give 0x61622020.
			for(int i = 0; i < b.length; i++){ 
		    	num = ((num<<8) | ((byte)(b[i] & 0xFF)));
		    }					
			
			Integer num1 = new Integer(num);
			
			// Duplicate prefixes are stored once; lookups search the list linearly using Integer
			// equality.
			if (!knownPrefixes.contains(num1))
				knownPrefixes.add(num1);
		}
    }
    
    /** {@inheritDoc} */
    @Override
    public void finishDecode(IoSession session, ProtocolDecoderOutput out)
    {
    	// Only logs; nothing is written to out when the session finishes.
    	WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.replace(209/45,""));
    }

    /** {@inheritDoc} */
    @Override
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
       try {
  
       	// The session info must already be attached to the session; if it is absent, the
       	// dereference below lands in the catch and the result is NOT_OK.
       	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(59-33,""));
       	
			int protocol = sessionInfo.getProtocol();
        	// Protocol 0 marks a session that is not yet classified. The chosen value is stored,
        	// so later requests on the session skip the prefix check.
        	if (protocol == 0) {

        		// With fewer than four bytes the protocol stays 0, and the check repeats once more
        		// data arrives.
        		if (in.limit() < 4)
       			 	return MessageDecoderResult.NEED_DATA;

           		int num = 0;
            	// Absolute get(i) reads without moving the position, and the bytes pack exactly as
            	// in the constructor, so a buffer starting with "ab  " matches that stored prefix.
            	for(int i = 0; i < 4; i++){ 
                	num = ((num<<8) | ((byte)(in.get(i) & 0xFF)));
            	}
            	// a known text prefix in the first four bytes selects the HTTP-style path
            	protocol = 1;
            	if (knownPrefixes.contains(new Integer(num)))
            		protocol = 32;

        		sessionInfo.setProtocol(protocol);
        	}
     		
      		// Values 1, 4, 34, 38, 39 and 40 accept every buffered byte as one message. Values 3,
      		// 32, 33 and 37 need a full header and body. Any other value falls out of the switch
      		// and yields NOT_OK.
      		switch(protocol) {
      			case 1:
        		case 4:
          			sessionInfo.setContentLength(in.limit());
            		return MessageDecoderResult.OK;
        		case 3:
        		case 32:
        		case 33:
        		case 37:
        			RtmpChunkedInfo chunkedInfo;
        			// A continuation of a chunked body is fed to the chunk parser from offset 0.
        			// Results 0 and 3 mark the chunked message done, and 2 waits for more data.
        			// Any result other than 2 accepts the buffered bytes.
        			if (sessionInfo.inChunkedMessage()) {
        				chunkedInfo = sessionInfo.getChunkedInfo();
        				switch (chunkedInfo.processBytes(in, 0)) {
        					case 0:
        					case 3:
        						sessionInfo.setChunkedMsgDone(true);
        						break;
        					case 2:
    							return MessageDecoderResult.NEED_DATA;
        						
        				}
              			sessionInfo.setContentLength(in.limit());
                		return MessageDecoderResult.OK;
        			}
        			
        			// The header is parsed only while gotHeader is false; until the blank line
        			// arrives, this branch ends in NEED_DATA.
        			if (!sessionInfo.gotHeader())
        				parseHttpHeader(session, in);
        			
        			// In the first buffer of a chunked request, chunk parsing starts after the
        			// header, at getHeaderLength.
        			if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage()) {
        				chunkedInfo = sessionInfo.getChunkedInfo();
        				switch (chunkedInfo.processBytes(in, sessionInfo.getHeaderLength())) {
        					case 0:
        					case 3:
        						sessionInfo.setChunkedMsgDone(true);
        						break;
        					case 2:
    							return MessageDecoderResult.NEED_DATA;
        				}
        			}
        			// Re-read because parseHttpHeader may have switched the session to 38 or 39.
        			protocol = sessionInfo.getProtocol();
        			
         			// Values 38 and 39 are accepted at once, since parseHttpHeader already set
         			// their content length to the whole buffer; otherwise the buffer must reach
         			// getReqSize.
         			if (sessionInfo.gotHeader() && 
         				(in.limit() >= sessionInfo.getReqSize() || protocol == 38 || protocol == 39))
            			return MessageDecoderResult.OK;
            		
        			return MessageDecoderResult.NEED_DATA;
        		case 34:
        			sessionInfo.setContentLength(in.limit());
            		return MessageDecoderResult.OK;
       		case 38:
       		case 39:
       			sessionInfo.setContentLength(in.limit());
          		return MessageDecoderResult.OK;
       		case 40:
       			sessionInfo.setContentLength(in.limit());
          		return MessageDecoderResult.OK;
         	}
        } catch(Exception e) {
            e.printStackTrace();
        }

        return MessageDecoderResult.NOT_OK;
    }

    /**
     * Finds the header terminator, consumes the header bytes, and splits them into the request
     * line and name/value lines, storing the results in the session info. With no terminator yet,
     * it returns without touching the session.
     */
    private final void parseHttpHeader(IoSession session, ByteBuffer in) {

		int bufferSize = in.limit();
		int headerLength = 0;
		
		// look for the blank line that ends the header
		for(int i = 0; i < bufferSize; i++) {
			// Searches for CR LF CR LF; headerLength runs up to and including it. For example,
			// "AB\r\n\r\n" matches at i=2, giving 6.
			if ((in.get(i) == (byte)'\r') && ((i+3) < bufferSize)
				&& in.get(i) == (byte)'\r' && in.get(i+1) == (byte)'\n' && in.get(i+2) == (byte)'\r' && in.get(i+3) == (byte)'\n') {
				headerLength = i+4;
				break;
			}
		}
		
		if (headerLength == 0)
			return;
		
		byte[] ba = new byte[headerLength];
		// This relative get advances the buffer position by headerLength; the bytes become a
		// String through the default charset.
		in.get(ba);
		
		String str = new String(ba);
		
		String line = null;
		
		// Leading CR and LF characters are stripped so that the request line lands in lines[0].
		while (str.length() > 0) {	
			
			String ch1 = str.substring(0,1);
			
			if (!ch1.equals("\n") && !ch1.equals("\r"))
				break;
			
			str = str.substring(1);
			if (str.length() == 0)
				break;
		}
		
		str = str.replace(Base64.replace(1603/237,""),"\n");
		// Any remaining bare CR also counts as a line break; empty lines produced by the split are
		// skipped below.
		str = str.replace("\r","\n");
		
		String[] lines = str.split("\n");
				

		int contentLength = 0;
		String path = "";
		String requestType = "";
		String version = JSON.insert("",28-48);
		String userAgent = null;
		String contentType = "";
		String accept = "";
		boolean isChunked = false;

		for(int i = 0;i < lines.length;i++) {	
			
			line = lines[i];

			if (line.length() == 0)
				continue;
			if (i == 0) { // request line: method, path, version
				// Missing fields keep their defaults. For "GET /live x", requestType is "GET",
				// path becomes "live" once its first character is dropped, and version is "x".
				String[] reqType = line.split(" ");
				if (reqType.length > 0)
					requestType = reqType[0];
				
				if (reqType.length > 1) {
					path = reqType[1];
					if (path.length() >= 1 && path.startsWith(""))
						path = path.substring(1);

				}
				
				if (reqType.length > 2)
					version = reqType[2];

				continue;
			}

			String[] headerItems = line.split(JSON.insert("",-17-(44)));
			
			// A line must split into exactly two parts, so a header whose value contains the
			// separator again is ignored.
			if (headerItems.length != 2)
				continue; // invalid header, skip
			
			if (headerItems[0].equalsIgnoreCase(JSON.insert("",25*61))) {
				try {
					// An unparsable value leaves contentLength at 0; a repeated header overrides
					// the earlier one.
					contentLength = Integer.parseInt(headerItems[1].trim());
				} catch (Exception e) {}
			}
			else if (headerItems[0].equalsIgnoreCase(JSON.insert("",51*49)))
				userAgent = headerItems[1];
			else if (headerItems[0].equalsIgnoreCase(JSON.insert("",47*35)))
				contentType = headerItems[1];
			else if (headerItems[0].equalsIgnoreCase(JSON.insert("",35*39)))
				accept = headerItems[1];
			else if (headerItems[0].equalsIgnoreCase(JSON.insert("",594/121)) && headerItems[1].trim().toLowerCase().indexOf(Base64.replace(26+91,""))>=0)
				isChunked = true;
			
		}
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(17*25,""));
		sessionInfo.setHeaderLength(headerLength);
		sessionInfo.setContentLength(contentLength);
		sessionInfo.setPath(path);
		sessionInfo.setUserAgent(userAgent);
		sessionInfo.setProtocolStr(version);
		sessionInfo.setContentType(contentType);
		sessionInfo.setAccept(accept);
		sessionInfo.setMethod(requestType);
		
		
		// Chunk tracking is created only when both the method and the transfer header match;
		// otherwise the body is sized by content length.
		if (requestType.equalsIgnoreCase(JSON.insert("",272/51)) && isChunked)
			sessionInfo.setChunkedInfo(new RtmpChunkedInfo());

		// These two cases switch the session to 39 or 38, set the header length to 0, and count
		// the whole buffer, header included, as content.
		if (contentType.equals(Base64.replace(505/120,"")) && requestType.equals(JSON.insert("",56-52))) {
			sessionInfo.setProtocol(39);
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(bufferSize);
		}
		else if (accept.equals(JSON.insert("",35-24)) && requestType.equals(JSON.insert("",64+71))) {
			sessionInfo.setProtocol(38);
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(bufferSize);
		}
		
				

	}

   
    /** {@inheritDoc} */
	@Override
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
		// Runs after decodable returned OK; a failed fill is reported as NEED_DATA rather than as
		// an error.
		MessageDecoderResult result = MessageDecoderResult.OK;

		RtmpRequestMessage decodedMessage = decodeRequest(session, in);
		if (decodedMessage == null)
			result = MessageDecoderResult.NEED_DATA;
		else
			out.write(decodedMessage);
			
		return result;
	}

	private final RtmpRequestMessage decodeRequest(IoSession session, ByteBuffer in) {
		
		// A fresh message is built on each call; null signals that filling threw.
		RtmpRequestMessage decodedMessage = new RtmpRequestMessage();
		if (fillMessage(session, in, decodedMessage))
			return decodedMessage;
		
		return null;
	}

	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage decodedMessage) {

		boolean result = true;
		
		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(55+85,""));

			int protocol = sessionInfo.getProtocol();
			decodedMessage.setProtocol(protocol);
			decodedMessage.setSSL(sessionInfo.isSSL());
			
			decodedMessage.setSessionInfo(sessionInfo);
			decodedMessage.setHeaderLength(sessionInfo.getHeaderLength());
			decodedMessage.setContentLength(sessionInfo.getContentLength());
			decodedMessage.setUserAgent(sessionInfo.getUserAgent());
			decodedMessage.setProtocolStr(sessionInfo.getProtocolStr());
			decodedMessage.setContentType(sessionInfo.getContentType());
			decodedMessage.setAccept(sessionInfo.getAccept());
			decodedMessage.setMethod(sessionInfo.getMethod());
			decodedMessage.setPath(sessionInfo.getPath());
			// acquire is called before the buffer becomes the body, so the message holds its own
			// reference to the pooled buffer.
			in.acquire();
			decodedMessage.setBody(in);
			
      		switch(protocol) {
        		case 3:
        		case 32:
        		case 33:
        		case 37:
        				boolean isChunkedMsg = sessionInfo.inChunkedMessage();
        				decodedMessage.setChunkedMsg(isChunkedMsg);
        				// Chunked buffers with no header length skip header decoding.
        				if (isChunkedMsg && sessionInfo.getHeaderLength() <= 0)
        					break;
        				// decodeHeader may move protocol 32 to 3, 34, 40 or 37; writing the result
        				// back sends later requests on this session down the refined branch in
        				// decodable.
        				decodedMessage.decodeHeader(sessionInfo.getVHost(), decodedMessage, sessionInfo.getUserAgent(), (sessionInfo.getServer()==null) ? null : sessionInfo.getServer().getUserAgents(), sessionInfo.getHostPort(), sessionInfo.getPath());
        				sessionInfo.setProtocol(decodedMessage.getProtocol());
        				sessionInfo.setHTTPStreamerAdapter(decodedMessage.getHTTPStreamerAdapter());
        				if (decodedMessage.getProtocol() == 3) {
    	        			int clientId = decodedMessage.getClientId();
    	        			// decodeHeader leaves clientId at -1 unless the path has three numeric
    	        			// parts, so only a positive id replaces the session's.
    	        			if (clientId > 0)
    	        				sessionInfo.setClientId(clientId);
        				}
                  		break;
        		case 34:
        		case 38:
        		case 39:
           			decodedMessage.setType(RtmpRequestMessage.REQTYPE_SEND);
        			break;
        		case 40:
           			decodedMessage.setType(RtmpRequestMessage.REQTYPE_SEND);
        			break;

        	}

        	// Moving the position to the limit marks the whole buffer consumed; resetHeader
        	// follows after every decoded message.
        	in.position(in.limit());
        	sessionInfo.resetHeader();
           	
        	
        } catch(Exception e) {
        	result = false;
        }

        return result;
    }

}
