/*
 * Reassembles incoming chunked messages from a connection's byte stream and dispatches each one
 * once it is complete. processNextRequest puts any bytes left over from the previous call in front
 * of the new ones. It then reads one chunk at a time, using WOWZSession framing when the protocol
 * is 4 and a one-byte-prefixed chunk header otherwise. Payload is appended to an AMFObj kept per
 * chunk-stream ID in the connection's reqAMFObjs list. Complete audio, video and data messages go
 * to a media stream, control types update the chunk size or answer user control events, and
 * command and data types become RequestFunctions handed to NetConnectionProcessFunctions. Unparsed
 * trailing bytes, a mid-message CID and unfinished functions are saved on the connection for the
 * next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Closes the connection and logs any exception from close instead of propagating it, so the
	 * parse loop can still reach its own break.
	 */
	private static void closeConnection(INetConnection netConnection)
	{
    	WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.insert("", 3)+netConnection.getClientId());
 		try
		{
 			if (netConnection != null)
 				netConnection.close();
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace(43, "")+e.toString());
		}
	}
	
    /**
     * len is the count of new bytes at the end of packetBuf (limit-len up to limit); off is not
     * read. functions is both input and output: completed functions are removed, and any still
     * partial at the end are moved into the connection's partial set.
     */
    public static void processNextRequest(INetConnection inetConnection, ByteBuffer packetBuf, int off, int len, List functions)
    {
		try
		{
	    	byte[] buffer = null;
		
	    	int inOffset = 0;
	    	int inLen = len;
	    	
	        // Leftover bytes and CID are read before clearing because the connection holds only
	        // one leftover block; they are saved again at the end if needed.
	        byte[] leftOverData = inetConnection.getLeftOverData();
	        int leftOverCID = inetConnection.getLeftOverCID();
	
	        inetConnection.clearLeftOverData();
	       
	        // Leftovers force a copy: e.g. 10 leftover bytes and 30 new ones give a 40-byte array,
	        // with inOffset 0 and inLen 40.
	        if (leftOverData != null)
	        {
	            inOffset = 0;
                inLen = leftOverData.length+len;
	        	buffer = new byte[inLen];
	        	System.arraycopy(leftOverData, 0, buffer, 0, leftOverData.length);
	        	packetBuf.position(packetBuf.limit()-len);
                packetBuf.get(buffer, leftOverData.length, len);
	        }
	        else
	        {
	            try
	            {
	            	// Using the backing array avoids a copy, but inLen then becomes an absolute
	            	// end index: limit 100 and len 30 give inOffset 70 and inLen 100.
	            	buffer = packetBuf.array();
	            	inOffset = packetBuf.limit()-len;
	            	inLen =  inOffset+len;
	            }
	            catch(Exception e)
	            {
	            	
	            }
                // Reached when array() threw or gave nothing; the new bytes are copied into a
                // fresh array whose indexes start at 0.
                if (buffer == null)
                {
		            buffer = new byte[len];
	            	packetBuf.position(packetBuf.limit()-len);
                    packetBuf.get(buffer);
                }
	        }

	        // Earlier partial functions are copied to a local map keyed by CID and added to
	        // functions, so finishing one removes it and the end-of-call sweep can store any that
	        // stay partial.
	        Map partialFunctions = new HashMap();
	    	Map inetConnPartialFunctions = inetConnection.getPartialFunctions();
	    	for(Integer id : (Set<Integer>)inetConnPartialFunctions.keySet())
	    	{
	    		partialFunctions.put(id, inetConnPartialFunctions.get(id));
	    		functions.add(inetConnPartialFunctions.get(id));
	    	}
	        inetConnection.clearPartialFunctions();

	    	List reqAMFObjs = inetConnection.getReqAMFObjs();
			MediaStreamMap streams = inetConnection.getStreams();
	        IMediaStream stream = null;
	
	        // Caps the payload of one chunk in the non-4 path; it is updated in place when a
	        // set-chunk-size message arrives within this same buffer.
	        int receiveChunckSize = inetConnection.getReceiveChunkSize();
	        
			AMFObj amfObj = null;
	                
			int headerSize = 12;
			// Starting at leftOverCID lets a protocol-4 message that was cut mid-payload resume
			// without a header.
			int cid = leftOverCID;
			
			// lastCID avoids a reqAMFObjs lookup for consecutive chunks on one CID; lastSrc avoids
			// a repeated stream lookup.
			int lastCID = -1;
			int lastSrc = -1;
			
			// Ensures the connection is closed only once; most error sites also break out of the
			// loop on the first error.
			boolean haveErrors = false;
			
			int connectionProtocol = inetConnection.getProtocol();
			WOWZSession wowzSession = inetConnection.getWowzSession();
			
	        while(true)
			{
				// Lets a header that does not fit in the remaining bytes roll back, so the whole
				// chunk is kept as leftover data.
				int startByteOffset = inOffset;
				long timecode = -1L; 
				int src = -1;
				int type = -1;
				int size = -1;
				int cidBytes = 0;
				int bytesToProcess = 0;
				
				if (connectionProtocol == 4)
				{
					WOWZHeader wowzHeader = null;
					// A CID of 0 or more means the previous call stopped mid-payload, so the next
					// bytes are payload for that CID and have no header.
					if (leftOverCID >= 0)	// header already processed
					{
						cid = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						// A null header means there are too few bytes to parse; the loop stops and
						// the rest is saved for the next call.
						wowzHeader = wowzSession.parseHeader(buffer, inOffset, inLen-inOffset);
						if (wowzHeader == null)
							break;
						
						headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
						
						// Waits until the header and up to 512 bytes of payload are present: e.g.
						// a 1000-byte message needs headerSize+512 bytes before parsing goes on.
						int chunkLen = Math.min(wowzHeader.size, 512);
						if (inOffset+headerSize+chunkLen > inLen)
							break;
						inOffset += headerSize;
						
						WOWZProtocolMsgResponse wowzResponse = wowzSession.handleMessage(wowzHeader, buffer, inOffset, chunkLen);
						// Action 2 closes the connection, but this chunk is still processed below.
						if (wowzResponse.action == 2)
						{
		        			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.insert("", 5)+wowzResponse.description);
		        			closeConnection(inetConnection);
						}
						
						// Protocol messages are consumed whole here and never reach the AMFObj
						// path.
						if (wowzHeader.isProtocol)
						{
							wowzResponse = wowzSession.handleProtocolMessage(wowzHeader, buffer, inOffset, chunkLen);
							if (wowzResponse.action == 2)
							{
			        			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.insert("", 2565)+wowzResponse.description);
			        			closeConnection(inetConnection);
							}
							inOffset += chunkLen;
							continue;
						}
						
						cid = wowzHeader.cid;
					}
					
					// reqAMFObjs is indexed by CID and padded with nulls: a list of size 3 and cid
					// 5 gets three nulls added so index 5 can be set.
					if (lastCID != cid)
					{
						amfObj = null;
				        if (cid < reqAMFObjs.size())
				        	amfObj = (AMFObj)reqAMFObjs.get(cid);
			            if (amfObj == null)
				        {
				            amfObj = new AMFObj(cid, inetConnection.getObjectEncoding());
				            while (reqAMFObjs.size() <= cid)
				                reqAMFObjs.add(null);
				            reqAMFObjs.set(cid, amfObj);
				        }
						
						lastCID = cid;
					}


					// A fresh header resets the message's size, type, source and timecode and
					// empties its byte container; a resumed payload keeps them.
					if (wowzHeader != null)
					{
						amfObj.setSize(wowzHeader.size);
						amfObj.setType(wowzHeader.type);
						amfObj.setSrc(wowzHeader.src);
						if (wowzHeader.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							amfObj.incAbsTimecode(wowzHeader.timecode);
						
						amfObj.clearByteContainer();
					}
					
					src = amfObj.getSrc();
					type = amfObj.getType();	
					// Bytes still missing for the current message; a negative value means more was
					// stored than the declared size.
					int objLeftOverLen = amfObj.getSize() - amfObj.getByteContainerLevel();
					
					if (objLeftOverLen < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace(3, "")+objLeftOverLen);
                        if (!haveErrors)
                        {
                            closeConnection(inetConnection);
                            haveErrors = true;
                            break;
                        }
                        objLeftOverLen = 0;
					}
					
					bytesToProcess = objLeftOverLen;
	
					// process chunks
					if (bytesToProcess > inLen-inOffset)
					{
						bytesToProcess = inLen-inOffset;
						leftOverCID = cid;		// mark this CID in mid of the chunk processing
					}
				}
				else
				{
					// The top two bits of the first byte give the header length, counting that
					// byte: 0x00 gives 12, 0x40 gives 8, 0x80 gives 4 and 0xc0 gives 1.
					switch (buffer[inOffset] & 0xc0)
					{
						case 0xc0:
							headerSize = 1;
							break;
						case 0x80: 
							headerSize = 4;
							break;
						case 0x40:  
							headerSize = 8;
							break;
						case 0x00:  
							headerSize = 12;
							break;
						default:
	            			String hexType = Integer.toHexString(0x00FF & buffer[inOffset]);
	                		WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.insert("", 75)+hexType+Base64.replace(105, "")+inOffset);
	                        if (!haveErrors)
	                        {
	                            closeConnection(inetConnection);
	                            haveErrors = true;
	                        }
							break;
					}
							
					// The low six bits are the CID; the values 0 and 1 mean that one or two more
					// bytes carry CID minus 64.
					cid = buffer[inOffset] & 0x0000003F;
					
					if (cid <= 1)  // two or three byte CID format
					{
						inOffset+=1;
						// Gives 1 extra byte for cid 0 and 2 for cid 1; e.g. 0x00 followed by 0x05
						// yields cid 69.
						cidBytes += cid + 1;
						
						if (inOffset+cidBytes > inLen)
						{
							inOffset = startByteOffset;
							break;
						}
						
						if (cid == 0)
							cid = BufferUtils.byteArrayToInt(buffer, inOffset, cidBytes, true) + 64;
						else if (cid == 1)
							cid = BufferUtils.byteArrayToInt(buffer, inOffset, cidBytes, true) + 64;
						
						// Leaves inOffset on the last CID byte so that the shared inOffset+=1
						// below lands on the message header, as it does for one-byte CIDs.
						inOffset+=cidBytes-1;
					}
					
					if (lastCID != cid)
					{
						amfObj = null;
				        if (cid < reqAMFObjs.size())
				        {
				        	amfObj = (AMFObj)reqAMFObjs.get(cid);
				        }
			            if (amfObj == null)
				        {
				            amfObj = new AMFObj(cid, inetConnection.getObjectEncoding());
				            while (reqAMFObjs.size() <= cid)
				                reqAMFObjs.add(null);
				            reqAMFObjs.set(cid, amfObj);
				        }
					
						lastCID = cid;
					}
										
					// Checks that the whole message header is present before any field is read;
					// otherwise the loop rolls back to the chunk start.
					if (inOffset+headerSize+cidBytes > inLen)
					{
						inOffset = startByteOffset;
						break;
					}
					
					inOffset+=1;
				
					// 3 bytes: Timer
					timecode = -1L;
					// A 3-byte value of 0xffffff means a 4-byte timestamp follows the header. The
					// flag stays on the AMFObj, so later 1-byte-header chunks on this CID read one
					// too.
					if (headerSize >= 4)
					{
						timecode = (long)BufferUtils.byteArrayToInt(buffer, inOffset, 3, false);
						if (timecode == 0xffffff)
							amfObj.setLongTimecode(true);
						else
							amfObj.setLongTimecode(false);
						
						inOffset+=3;
					}
		
					// 3 bytes: Body Size, 1 byte: Object Type
					if (headerSize >= 8)
					{
						size = BufferUtils.byteArrayToInt(buffer, inOffset, 3, false);
						inOffset+=3;
						
						amfObj.setSize(size);
						type = buffer[inOffset]&0x000000FF;
						amfObj.setType(type);
						
						inOffset+=1;
					}
					
					// 4 bytes: Destination Stream ID (Little Endian).
					if (headerSize == 12)
					{
						// The stream ID is read little-endian, unlike the big-endian timer and
						// size fields.
						src = BufferUtils.byteArrayToInt(buffer, inOffset, 4, true);
						amfObj.setSrc(src);
						inOffset+=4;
					}
				
					// 4 bytes: Timer
					if (amfObj.isLongTimecode())
					{
						if (inOffset+4 > inLen)
						{
							inOffset = startByteOffset;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(buffer, inOffset, 4, false);
						amfObj.setTimecode(timecode);
						inOffset+=4;
					}
					
					src = amfObj.getSrc();
					type = amfObj.getType();	
					// One chunk carries at most the receive chunk size, or less if the message
					// needs less: a 300-byte message with chunk size 128 arrives as 128, 128 and
					// 44 bytes.
					int objLeftOverLen = receiveChunckSize;
					// A header of 4 or more bytes starts a new message and discards any partial
					// body; 1-byte headers continue the current one.
					if (headerSize >= 4)
						amfObj.clearByteContainer();
			
					int objLeftOverLen2 = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (objLeftOverLen2 < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("", 1845)+objLeftOverLen2);
						if (!haveErrors)
						{
							closeConnection(inetConnection);
							haveErrors = true;
							break;
						}
						objLeftOverLen2 = 0;
					}
			        if (objLeftOverLen > objLeftOverLen2)
			        	objLeftOverLen = objLeftOverLen2;
					
					bytesToProcess = objLeftOverLen;
		
					// process chunks
					if (inOffset+bytesToProcess > inLen)
					{
						inOffset = startByteOffset;
						break;
					}
		
					// without a new timer value reuse the last one, otherwise store the delta
					if (timecode == -1L)
						timecode = amfObj.getTimecode();
					else if (headerSize < 12 && !amfObj.isLongTimecode())
					{
						amfObj.setTimecode(timecode);
					}
		
					// The absolute timecode is set only on the first chunk of a message, so
					// continuation chunks do not add the delta again.
					if (amfObj.isByteContainerEmpty())
					{
                        long originalAbsTimecode = amfObj.getAbsTimecode();
                        String traceText = "";
						
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(timecode);
							traceText = JSON.insert("", 3);
						}
						else
						{
		                    // Only a 12-byte header carries an absolute time; shorter headers add
		                    // their delta.
		                    if (headerSize == 12)
		                    {
								long absTimecode = amfObj.getAbsTimecode();
								// Wrap handling: when the stored time has bits above 24 and small
								// low bits while the new value is near the 24-bit maximum, the
								// value is placed in the previous span. E.g. stored 0x1000010 and
								// timecode 0xFFFFF0 give 0x1000000-0x1000000+0xFFFFF0 = 0xFFFFF0.
								long hi = (absTimecode & ~0xFFFFFFL);
								long lo = (absTimecode & 0x000000FFFFFFL);
								
								if (hi > 0 && lo <= 250 && timecode >= 0x00FFFF06) // we have a more then 3 bytes timecode
								{
									long newTimecode = (hi - 0x1000000L + timecode);
									amfObj.setAbsTimecodeLong(newTimecode);
									traceText = JSON.insert("", 6);
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.insert("", 3)+hi+JSON.insert("", 15)+lo+Base64.replace(53, "")+timecode+Base64.replace(961, "")+newTimecode);
								}
								else
								{	
									amfObj.setAbsTimecodeShort(timecode);
									// With no earlier absolute time, the value is also stored as
									// the delta for later 1-byte headers.
									if (originalAbsTimecode == 0)
										amfObj.setTimecode(timecode);
									traceText = Base64.replace(5, "");
								}
		                    }
		                    else
		                    {
								amfObj.incAbsTimecode(timecode);
								traceText = JSON.insert("", 5);
		                    }
						}
					}
				}

				List objChunks = null;
				AMFObjChunk objChunk = null;
		        amfObj.addChunk(buffer, inOffset, bytesToProcess);
		        amfObj.incByteContainerLevel(bytesToProcess);

		        // Once the declared size is reached, the chunk list is taken, its first entry is
		        // kept for control-message fields, and the container and extended-timer flag are
		        // reset for the next message.
		        boolean objectCompleted = amfObj.isByteContainerFull();
		        if (objectCompleted)
		        {
			        objChunks = amfObj.getChunks();
		            if (objChunks.size() > 0)
		            	objChunk = (AMFObjChunk) objChunks.get(0);
		            amfObj.clearByteContainer();
		            amfObj.setLongTimecode(false);
		        }

            	if (objectCompleted) 
		        {
		                // audio (8), video (9) and data (18, 15) messages
		                if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
		                {
		                	// The stream is looked up only when the source changes; a target
		                	// stream set on the connection takes precedence over the stream map.
		                	if (src != lastSrc)
		                	{
		                    	IMediaStream mediaStream = ((NetConnection)inetConnection).getTargetStream();	// if we have a target stream already set use it
		                    	if (mediaStream != null)
		                    	{
		                    		stream = mediaStream;
		                    	}
		                    	else
		                    	{
									stream = streams.getStream(inetConnection, src);
		                    	}
		                	}
		                	
		                    if (stream != null)
		                    {
		                        lastSrc = src;
		                        size = amfObj.getSize();
	
		                        // Each media type gets its size and absolute timecode, opens a
		                        // packet, then receives every chunk in order, and the bytes are
		                        // counted as media input.
		                        if (type == 8)
		                        {
		                            stream.setAudioSize(size);
		                        	stream.setAudioTC(amfObj.getAbsTimecode());
		                            stream.startAudioPacket();
		                            
		           					for (AMFObjChunk chunk : (List<AMFObjChunk>)objChunks)
		           					{
		           						stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
		           						((NetConnection)inetConnection).incrementMediaInBytes(chunk.len);
		           					}
		                        }
		                        else if (type == 9)
		                        {
		                            stream.setVideoSize(size);
		                            stream.setVideoTC(amfObj.getAbsTimecode());
		                            stream.startVideoPacket();
		           					for (AMFObjChunk chunk : (List<AMFObjChunk>)objChunks)
		           					{
		           						stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
		           						((NetConnection)inetConnection).incrementMediaInBytes(chunk.len);
		           					}
		                        }
		                        else if (type == 18 || type == 15)
		                        {
		                            stream.setDataType(type);
		                            stream.setDataSize(size);
		                            stream.setDataTC(amfObj.getAbsTimecode());
		                            stream.startDataPacket();
		           					for (AMFObjChunk chunk : (List<AMFObjChunk>)objChunks)
		           					{
		           						stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
		           						((NetConnection)inetConnection).incrementMediaInBytes(chunk.len);
		           					}
		                        }
		                    }
		                    else
		                    {
		                        // Clearing lastSrc makes the next media message repeat the lookup.
		                        lastSrc = -1;
		                    }
		                }
		
		                if (type == 8
		                    || type == 9)
		                {
		                }
		                else if (type == 1)	// set chunk size
		                {
		                	// The 4-byte value in the first chunk sets the chunk size, and a
		                	// non-positive value keeps the current one. The local copy is updated
		                	// too, so the rest of this buffer is split by the new size.
		                	int chunkSize = receiveChunckSize;
		       				if (objChunk != null)
		       					chunkSize = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset);
		       				if (chunkSize <= 0)
		       					chunkSize = receiveChunckSize;
		                    inetConnection.setReceiveChunkSize(chunkSize);
		                    receiveChunckSize = chunkSize;
		                    WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.replace(6, "")+chunkSize);
		                }
		                else if (type == 3)
		                {
		       				int windowACKSize = 0;
		       				if (objChunk != null)
		       					windowACKSize = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset);
		                }
		                else if (type == 4)	// user control message
		                {
				       		// The first 2 bytes of a user control message give the event type.
				       		int eventType = 0;
				       		if (objChunk != null)
				       			eventType = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset, 2);
				       		
				       		if (eventType == 0x03)
				       		{
					       		// Event 0x03 has a stream ID at offset 2 and a buffer length at
					       		// offset 6. The reply is a four-item AMF list run at once as a
					       		// type-20 function on that stream ID.
					       		int streamId = 0;
					       		int bufferLength = 0;
					       		if (objChunk != null)
					       		{
					       			streamId = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
					       			bufferLength = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+6, 4);
					       		}
					       		
					       		AMFDataList reply = new AMFDataList();
								reply.add(new AMFDataItem(JSON.insert("", 70)));
								reply.add(new AMFDataItem((double)0));
								reply.add(new AMFDataItem()); // null
								reply.add(new AMFDataItem((double)bufferLength));
					       		byte[] response = reply.serialize();
					       		
	                    		RequestFunction postBufferFunction = new RequestFunction();
	                    		postBufferFunction.setSize(response.length);
	                    		postBufferFunction.setSrc(streamId);
	                    		postBufferFunction.setType(20);
	                    		postBufferFunction.setTimecode(amfObj.getAbsTimecode());
	                    		postBufferFunction.setWmsNumber(cid);
	                    		postBufferFunction.addData(response, 0, response.length);
	                    		
	                    		List pBufferFunctionList = new ArrayList();
	                    		pBufferFunctionList.add(postBufferFunction);
	                    		
	                    		NetConnectionProcessFunctions.processFunctions(inetConnection, pBufferFunctionList);
				       		}
				       		else if (eventType == 0x06)
				       		{
				       			// Event 0x06 queues a response with an empty payload on the
				       			// connection's response list.
				       			int streamId = 0;
					       		if (objChunk != null)
					       		{
					       			streamId = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
					       		}

					       		byte[] data = new byte[0];
					        	ResponseFunction headerResponse = new ResponseFunction(inetConnection);
					        	headerResponse.addBytes(data);
					        	inetConnection.getRespFunctions().add(headerResponse);
					        }
				       		else if (eventType == 0x07)
				       		{
				       			// Event 0x07 passes the 4-byte timestamp at offset 2 to the
				       			// connection's ping handler.
				       			int timeStamp = 0;
					       		if (objChunk != null)
					       		{
					       			timeStamp = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
					       		}
					       		
				       			inetConnection.handlePingResult(timeStamp, true);
				       		}
		                }
		                else if (type == 20
		                    || type == 17
		                    || type == 18
		                    || type == 15
		                    || type == 19
		                    || type == 16)
		                {
		                	RequestFunction function = (RequestFunction)partialFunctions.get(new Integer(cid));
		                	
		                	// A message of size 0 or less closes the connection and stops the loop
		                	// on the first such error; later ones continue.
		                	if (amfObj.getSize() <= 0)
		                	{
	                        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.replace(3, "")+type+Base64.replace(155, "")+amfObj.getSize());
		                        if (!haveErrors)
		                        {
		                            closeConnection(inetConnection);
		                            haveErrors = true;
		                            break;
		                        }
		                	}
		                	
		                	boolean functionCreated = (function == null);
		                	if (!functionCreated)
		                		functionCreated = true;
		                	
		                	if (functionCreated)	
		                    {
		                    	// A new function is built from the message's size, source, type,
		                    	// absolute timecode and CID, and it replaces any entry for this
		                    	// CID in partialFunctions.
		                    	function = new RequestFunction();
		                    	function.setSize(amfObj.getSize());
		                    	function.setSrc(amfObj.getSrc());
		                    	function.setType(type);
		                    	function.setTimecode(amfObj.getAbsTimecode());
		                    	function.setWmsNumber(cid);
		                    	partialFunctions.put(new Integer(cid), function);
		                    	// Only functions with a positive size are added to the caller's
		                    	// list.
		                    	if (amfObj.getSize() > 0)
		                    		functions.add(function);
		                   }
		                   
			                if (function != null)
			                {
			                    for (AMFObjChunk chunk : (List<AMFObjChunk>)objChunks)
			    					function.addData(chunk.buffer, chunk.offset, chunk.len);
			                    
			            		if (objectCompleted) // we have the whole function parsed
			            		{
			            			// process the function
		            	        	List functionList = new ArrayList();
		            	        	functionList.add(function);
			                    	NetConnectionProcessFunctions.processFunctions(inetConnection, functionList);
			            			functions.remove(function);
					                partialFunctions.remove(new Integer(cid));
			            		}
			                }
			                else
			                {
					        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.replace(120, ""));
			                }
		                }
		        }
				
				// Skips the payload just consumed; a header-only iteration moves only past its
				// header.
				inOffset+=bytesToProcess;
				
				if (inOffset >= inLen)
					break;
			}
	        
	        // save leftovers
	        if (inOffset < inLen)
	        {
		        inetConnection.setLeftOverData(buffer, inOffset, inLen-inOffset, leftOverCID);
	        }
	        else if (leftOverCID >= 0)
	        {
	        	inetConnection.setLeftOverData(null, 0, 0, leftOverCID);
	        }
	        
			// Any function still marked partial is stored on the connection under its CID and
			// removed from the caller's list.
			Iterator<RequestFunction> i = functions.iterator();
			while (i.hasNext())
			{
				RequestFunction function = i.next();
				
				if (function.isPartial())
				{
					inetConnection.addPartialFunction(new Integer(function.getWmsNumber()), function);
					i.remove();
				}
			}
        }
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.replace(713, "")+e.toString());
            e.printStackTrace();
		}
		finally
		{
			// Releases the packet buffer on every path, including after an exception is logged.
			packetBuf.release();
		}
    }

}
