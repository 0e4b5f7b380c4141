/*
 * Parses the bytes read from one client connection into messages and dispatches them. It uses WOWZ
 * framing when the client's protocol is 4 and RTMP chunk framing otherwise. Each message is
 * reassembled per channel id in AMFObj containers kept on the client, so RTMP header compression
 * and multi-chunk messages work across calls. Leftover bytes and partial functions saved by the
 * previous call are stitched in first, and anything still incomplete is saved back on the client
 * at the end. Complete messages go to a media stream, to control handling, or become
 * RequestFunctions run through flushFunction.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window, in timecode units, on each side of the 24-bit timestamp wrap point. Inside it, a
	 * 12-byte RTMP header with a value just below the wrap, arriving after the channel has already
	 * wrapped, is treated as a late packet from before the rollover.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	
	/**
	 * Tears down a client after unparseable input, a disconnect reply from the WOWZ session, or
	 * too much pending data. The vhost removal by client id happens even when closing the socket
	 * throws, because that exception is swallowed.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.insert("",-42) + client.getClientId());

		if (vhost == null || client == null)
			return;

		IoSession ioSession = client.getIoSession();
		if (ioSession !=null)
		{
			try
			{
				ioSession.close();
			}
			catch (Exception e)
			{
			}
		}

		vhost.removeClient(client.getClientId());
	}

	/**
	 * Only acts on a function whose data is complete. It runs the function alone in a one-element
	 * queue and then removes it from functionList, so the sweep at the end of processNextRequest
	 * does not store it again as partial. A function that is still partial is left in the list
	 * untouched.
	 */
	public static void flushFunction(IVHost vhost, Client client, List functionList, RequestFunction reqFn)
	{
		if (!reqFn.isPartial())
		{
			List functionQueue = new ArrayList();
			functionQueue.add(reqFn);
			RequestProcessFunctions.processFunctions(vhost, client, functionQueue);
			functionList.remove(reqFn);
			client.touch();
		}
	}
	
	/**
	 * Describes one byte range to parse: myData is the array, index is the first unparsed byte,
	 * and myDataLen is the exclusive end offset, not a count from index.
	 */
	static public class ContentChunk
	{
		public byte[] myData = null;
		public int  myDataLen = 0;
		public int index = 0;
	}
	
	/**
	 * Consumes procLen bytes of readBuffer starting at currentIndex, appending request functions
	 * to processDataList. Exceptions are logged rather than thrown, and the buffer is released in
	 * every case.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer readBuffer, int currentIndex, int procLen, List processDataList)
	{
		boolean errorTriggered = false;

		try
		{

		// Takes the state the previous call saved: the unparsed bytes, how many more bytes the cut
		// RTMP chunk needed, and the WOWZ channel whose payload continues without a header. It is
		// cleared at once so only this call's end-of-chunk save remains.
		byte[] prevData=client.getLeftOverData();
		int prevLen=client.getLeftOverMissing();
		int prevCID=client.getLeftOverCID();
		client.clearLeftOverData();
		// Parsing works on offsets into the backing array, so the buffer position is only reset,
		// not used for reads.
		readBuffer.position(0);
		int i=currentIndex;				//points at beginning of header
		int j=procLen;					//is number of bytes in loop
		byte[] availData = readBuffer.array();

		ContentChunk[] contChunks;		
		// Builds the list of byte ranges to parse, so that saved bytes and new bytes read as one
		// contiguous stream.
		if (prevData != null)
		{
			
			// When this read supplies at least the missing bytes, the first range is the saved
			// bytes plus exactly prevLen new bytes, so the cut chunk parses on its own. The second
			// range continues in place in the read buffer. Example: 5 saved bytes, prevLen 3, i 0,
			// j 10 gives an 8-byte merged range, then a range from index 3 to end 10; with j 3
			// only the merged range exists.
			if (prevLen > 0 && prevLen <= j)
			{
				contChunks = new ContentChunk[prevLen < j?2:1];
				contChunks[0]=new ContentChunk();
				contChunks[0].myDataLen = prevLen+prevData.length;
				contChunks[0].myData=new byte[contChunks[0].myDataLen];
				System.arraycopy(prevData, 0, contChunks[0].myData, 0, prevData.length);
				System.arraycopy(availData, i, contChunks[0].myData, prevData.length, prevLen);
				if (contChunks.length > 1)
				{
					contChunks[1] = new ContentChunk();
					contChunks[1].myDataLen = i+j;
					contChunks[1].myData = availData;
					contChunks[1].index = i+prevLen;
				}
			}
			else
			{
				// Otherwise append all available data to the previous data in one buffer
				contChunks = new ContentChunk[1];						
				contChunks[0]=new ContentChunk();
				contChunks[0].myDataLen = prevData.length + j;
				contChunks[0].myData= new byte[contChunks[0].myDataLen];
				System.arraycopy(prevData, 0, contChunks[0].myData, 0, prevData.length);
				System.arraycopy(availData, i, contChunks[0].myData, prevData.length, j);
			}
		}
		else
		{
			// With nothing saved, the read buffer is parsed in place without copying.
			contChunks = new ContentChunk[1];
			contChunks[0]=new ContentChunk();
			contChunks[0].myDataLen = i+j;
			contChunks[0].myData=availData;
			contChunks[0].index = i;
		}

		// Reinsert any partial functions left over from the previous call
		Map partialFunctions = new HashMap();
		{
			// Partial functions from the last call are put back both in the channel-keyed map and
			// in processDataList, so the final sweep can store them again if they stay partial.
			Map prevPartialFunctions = client.getPartialFunctions();
			Set prevActions = prevPartialFunctions.keySet();
			Iterator pi = prevActions.iterator();

			while(pi.hasNext())
			{
				Integer key = (Integer)pi.next();
				partialFunctions.put(key, prevPartialFunctions.get(key));
				processDataList.add(prevPartialFunctions.get(key));
			}
		}
		client.clearPartialFunctions();	// Since we use these now, clear out our copy.
		
		// Per-channel containers live on the client, so a short RTMP header can reuse the size,
		// type, source and timecode of the channel's last full header even across reads.
		List reqAMFObjs = client.getReqAMFObjs();
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streamsMap = null;
		if (appInstance != null)
			streamsMap = appInstance.getStreams();

		// Local copy of the receive chunk size; a type 1 message in this same read changes it for
		// the following chunks.
		int maxRecieveChunkSize = client.getReceiveChunkSize();
		IMediaStream toStream = null;
		// Source number of the last media message routed, so consecutive messages from the same
		// source skip the stream lookup.
		int lastMediaSrcNumber = -1;
		AMFObj currAMFObj = null;
		int  currAMFObj_cid = -1;
		int  leftOverMissing = 0;
		// A non-negative value means the next bytes are the rest of a WOWZ payload on this
		// channel, with no header in front.
		int  leftOverCID     = prevCID;
		int  currCID = -1;
		int  currDataOffset = 0;
		int  headerLen = 0;
		int wowzaProtocol;
		WOWZSession wowzSession;
		
		wowzaProtocol = client.getProtocol();
		wowzSession = client.getWowzSession();

		for (int c = 0; c < contChunks.length; c++)
		{
			// Each range has its own array, start and end, so the parse cursors are reloaded from
			// it.
			i = contChunks[c].index;
			availData = contChunks[c].myData;
			j = contChunks[c].myDataLen;
					
			while (true)
			{
				// Start of this message, used to rewind when it is incomplete and as the start of
				// the hex dump in error logs.
				int startIndex = i;
				leftOverMissing = 0;
				headerLen = 0;

				int currSrc;
				int currType;
				int currSize;

				if (wowzaProtocol == 4) // WOWZ protocol
				{
					WOWZHeader wowzHeader = null;
					
					// For a continuation, no header is parsed, so wowzHeader stays null and the
					// channel's size, type, source and timecode are not overwritten below.
					if (leftOverCID >= 0)
					{
						currCID =  leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						// A null header means too few bytes for a header; breaking leaves i at the
						// message start so the tail is saved for the next read.
						wowzHeader = wowzSession.parseHeader(availData, i, j-i);
						if (wowzHeader == null)
							break;
						
						// The readiness test below counts at most 0x200 payload bytes per message.
						// Example: a header announcing 1000 bytes needs headerLen plus 512 bytes
						// present before it is handled.
						headerLen = wowzSession.getHeaderSize(wowzHeader.flags);

						// Test to see if entire header plus content is available
						if ((i + headerLen + Math.min(wowzHeader.size, 0x200)) > j)						
							break;
							
						// Here we have enough data to process
						i += headerLen;
						// A reply action of 2 closes the connection and removes the client, but
						// parsing of the remaining bytes carries on.
						WOWZProtocolMsgResponse wowzReply = wowzSession.handleMessage(wowzHeader, availData, i, Math.min(wowzHeader.size, 0x200));
						if (wowzReply.action == 2) // disconnect
						{
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace(14,"")+wowzReply.description);
							killConnection(vhost, client);						
						}
						
						// Protocol messages are handled by the session, skipped over, and never
						// reach a channel container.
						if (wowzHeader.isProtocol)
						{
							if (wowzSession.handleProtocolMessage(wowzHeader, availData, i, Math.min(wowzHeader.size, 0x200)).action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace(275,"") + wowzReply.description);
								killConnection(vhost, client);						
							}							
							
							i += Math.min(wowzHeader.size, 0x200);
							continue;
						}
						
						currCID = wowzHeader.cid;
					}
					
					// Finds or creates the channel's container, padding the list with nulls up to
					// the channel id. Example: a list of size 3 and channel 5 adds entries 3, 4
					// and 5, then sets 5.
					if (currCID != currAMFObj_cid)
					{
						currAMFObj = currCID<reqAMFObjs.size()?(AMFObj)reqAMFObjs.get(currCID):null;
						if (currAMFObj == null)
						{
							currAMFObj = new AMFObj(currCID, client.getObjectEncoding());
							while (reqAMFObjs.size() <= currCID)
							{
								reqAMFObjs.add(null);
							}
							reqAMFObjs.set(currCID, currAMFObj);
						}
						
						currAMFObj_cid = currCID;
					}

					// Only a freshly parsed header updates the container; its timecode is either
					// absolute or a delta added to the running absolute timecode.
					if (wowzHeader != null)
					{
						currAMFObj.setSize(wowzHeader.size);
						currAMFObj.setType(wowzHeader.type);
						currAMFObj.setSrc(wowzHeader.src);
							
					    if (wowzHeader.isTimecodeAbs)
							currAMFObj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							currAMFObj.incAbsTimecode(wowzHeader.timecode);
					}
						
					currSrc = currAMFObj.getSrc();
					currType = currAMFObj.getType();
					// Bytes still owed to the current message: declared size minus bytes already
					// buffered.
					currSize = currAMFObj.getSize()-currAMFObj.getByteContainerLevel();
					
					// TODO - How is this possible?
					if (currSize < 0)
					{
						// A negative remainder means more was buffered than the message declares.
						// The error log includes up to 128 bytes (2*64) hex-dumped from the
						// message start, and currSize becomes 0 so no payload is consumed.
						String flashVer  = client.getFlashVer();
						if (flashVer == null)
							flashVer = JSON.insert("",1395);
						String buff = "";
						if (startIndex >= 0)
						{
							int outputCount = 2*64;
							if (outputCount > (j-startIndex))
								outputCount = (j-startIndex);
							if (outputCount > 0)
								buff = BufferUtils.encodeHexString(availData, startIndex, outputCount);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("",2537) + client.getClientId() + "" + flashVer + Base64.replace(119,"") + headerLen + "" + currAMFObj.getByteContainerLevel() + "" + buff);						
						
						if (!errorTriggered)
						{
							errorTriggered = true;
						}
						killConnection(vhost, client);
						currSize = 0;
					}
					// Unlike RTMP, a WOWZ payload cut by the end of data is consumed in part, and
					// leftOverCID marks that the next bytes continue it.
					if (currSize > (j-i))
					{
						currSize = (j-i);
						leftOverCID = currCID;
					}
				}
				else
				{ //PROTOCOL_RTMP

					int currEnd;
					headerLen = 1;
					// The top two bits of the first byte select the RTMP header length, counting
					// that byte: 12, 8, 4 or 1.
					switch(availData[i]&0xc0)
					{
						case 0x00: headerLen = 12;break;
						case 0x40: headerLen = 8;break;
						case 0x80: headerLen = 4;break;
						case 0xc0: headerLen = 1;break;
						default:
						{	
							String flashVer  = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.insert("",4);
							String buff = "";
							if (startIndex >= 0)
							{
								int outputCount = 2*64;
								if (outputCount > (j-startIndex))
									outputCount = (j-startIndex);
								if (outputCount > 0)
									buff = BufferUtils.encodeHexString(availData, startIndex, outputCount);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace(3,"") + client.getClientId() + "" + flashVer + JSON.insert("",399) + (availData[i]&0xc0) + Base64.replace(0xcb,"") + buff);							
							if (!errorTriggered)
							{
								errorTriggered = true;
							}
							killConnection(vhost, client);
							break;
						}
					}

					// Get the CID out of the header
					int dataIndex = 0;
					// The low six bits carry the channel id; 0 and 1 mean one or two further id
					// bytes follow, offset by 0x40. Example: first byte 0x00 followed by 0x05
					// gives channel 69. Afterwards i rests on the last id byte, so the shared i++
					// below steps past the basic header.
					currCID = availData[i]&0x3f;
					if (currCID <= 1)
					{
						i += 1; // skip over first byte of cid
						dataIndex += (currCID+1);
						if ((i+dataIndex) <= j)
						{
							currCID = 0x40 + BufferUtils.byteArrayToInt(availData, i, dataIndex, true);
							i += dataIndex - 1; // skip over rest of cid
						}						
						else
						{
							// Set i such that the next call redoes this iteration
							i = startIndex;
							break;
						}
					}

					// Same find-or-create of the channel container as the WOWZ path.
					if (currCID != currAMFObj_cid)
					{
						currAMFObj = currCID<reqAMFObjs.size()?(AMFObj)reqAMFObjs.get(currCID):null;
						if (currAMFObj == null)
						{
							currAMFObj = new AMFObj(currCID, client.getObjectEncoding());
							while (reqAMFObjs.size() <= currCID)
							{
								reqAMFObjs.add(null);
							}
							reqAMFObjs.set(currCID, currAMFObj);
						}
						
						currAMFObj_cid = currCID;
					}
					
					// All the headers except for the control are between 1 and 12 bytes depending on the first byte
					currEnd = i + headerLen + dataIndex;
					// Not all header bytes are present: rewind to the message start so the whole
					// header is saved and reparsed next time.
					if (currEnd > j)
					{
						// Set i such that the next call redoes this iteration
						i = startIndex;
						break;
					}

					i++;

					long currTimecode = -1;
					if (headerLen >= 4)
					{
						// Three-byte timestamp; the value 0x00FFFFFF flags that a four-byte
						// extended timestamp follows. The flag stays on the container, so one-byte
						// headers on the channel read the extended field too.
						currTimecode = BufferUtils.byteArrayToInt(availData, i, 3, false);
						currAMFObj.setLongTimecode(currTimecode == 0x00FFFFFF);//** AMF uses 0x00FFFFFF for extended timecode 3 bytes max
						i += 3;
					}

					if (headerLen >= 8)
					{
						// Headers of 8 bytes or more carry a three-byte message length and a
						// one-byte type.
						int eSize = BufferUtils.byteArrayToInt(availData, i, 3, false);
						i += 3;
						currAMFObj.setSize(eSize);
						currAMFObj.setType(0xFF&availData[i]);
						i++;
					}

					if (headerLen == 12)
					{
						// Only the 12-byte header carries the four-byte source id.
						int eSrcID = BufferUtils.byteArrayToInt(availData, i, 4, true);
						i += 4;
						currAMFObj.setSrc(eSrcID);
					}

					// The extended timestamp must be fully present, otherwise the whole chunk is
					// rewound.
					if (currAMFObj.isLongTimecode())
					{
						if (i+4 > j)
						{
							i = startIndex;
							break;
						}
						currTimecode = BufferUtils.byteArrayToLong(availData, i, 4, false);
						i += 4;
					}
					
					currSrc =       currAMFObj.getSrc();
					currType =      currAMFObj.getType();
					currSize =      maxRecieveChunkSize;
					// A header with a timestamp starts a new message on the channel, so any bytes
					// buffered for an earlier one are dropped.
					if (headerLen >= 4)
						currAMFObj.clearByteContainer();
					currSize = currAMFObj.getSize()-currAMFObj.getByteContainerLevel();

					// TODO - How is this possible?
					if (currSize < 0)
					{
						String flashVer  = client.getFlashVer();
						if (flashVer == null)
							flashVer = JSON.insert("",3);
						String buff = "";
						if (startIndex >= 0)
						{
							int outputCount = 2*64;
							if (outputCount > (j-startIndex))
								outputCount = (j-startIndex);
							if (outputCount > 0)
								buff = BufferUtils.encodeHexString(availData, startIndex, outputCount);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("",193) + client.getClientId() + "" + flashVer + Base64.replace(1517,"") + headerLen + "" + currAMFObj.getByteContainerLevel() + "" + buff);						
						if (!errorTriggered)
						{
							errorTriggered = true;
						}
						killConnection(vhost, client);
						currSize = 0;
					}
					// A message longer than the chunk size arrives as several chunks. Example:
					// chunk size 128 and a 300-byte message are read as 128, 128 and 44.
					if (currSize > maxRecieveChunkSize)
					{
						currSize = maxRecieveChunkSize;
					}
					// RTMP rewinds the whole chunk, header included, and records how many payload
					// bytes are short. Example: 128 needed and 100 present stores 28, so the next
					// call builds a merged range holding exactly this chunk.
					if (currSize > (j-i))
					{
						leftOverMissing = currSize - (j-i);
						i = startIndex;
						break;
					}
										
					// -1 means a one-byte header with no timestamp field, so the channel's stored
					// delta is reused. A 4- or 8-byte header stores its value as the new delta.
					if (currTimecode == -1)
					{
						currTimecode = currAMFObj.getTimecode();
					}
					else if (headerLen < 12 && !currAMFObj.isLongTimecode())
					{
						currAMFObj.setTimecode(currTimecode); // Needed for a delta calc either upstream or downstream
					}
					String buff;
					// The absolute timecode is updated only on a message's first chunk. An
					// extended timestamp is taken as absolute, a 12-byte header as absolute with
					// rollover correction, and anything else as a delta.
					if (currAMFObj.isByteContainerEmpty())
					{
						long prevAbsTimecode  = currAMFObj.getAbsTimecode();
						buff = "";
						if (currAMFObj.isLongTimecode())
						{
							currAMFObj.setAbsTimecodeLong(currTimecode);
							buff=JSON.insert("",1007);
						}
						else if (headerLen == 12)
						{
							// Split the previous absolute timecode into its 24 bit rollover base and remainder
							long prevAbsTimecodeBase  = prevAbsTimecode&~0xffffffL;
							long prevTimecodeRemain  = prevAbsTimecode&0x000000ffffffL;
	
							// Example: the previous absolute timecode 0x1000064 has base 0x1000000
							// and remainder 100, which is at most 250. An incoming 0xFFFFA0 is at
							// least 0xFFFF06, so the result is 0x1000000 - 0x1000000 + 0xFFFFA0 =
							// 0xFFFFA0.
							if (prevAbsTimecodeBase > 0 && prevTimecodeRemain <= TIMEROLLOVERSLOP && currTimecode >= (0x1000000L-TIMEROLLOVERSLOP))
							{
								// Timecode from just before a 24 bit rollover arrived after the rollover: use the previous base
								long rolledTimecode = prevAbsTimecodeBase - 0x1000000 + currTimecode;
								currAMFObj.setAbsTimecodeLong(rolledTimecode);
	
								buff=Base64.replace(38,"");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.replace(45,"") + prevAbsTimecodeBase + JSON.insert("",114) + prevTimecodeRemain + Base64.replace(-29,"") + currTimecode + JSON.insert("",-61) + rolledTimecode);						
							}
							else
							{
								// The header carries the absolute timecode, not a delta
								currAMFObj.setAbsTimecodeShort(currTimecode);
								
								// Zero previous absolute timecode is taken as the channel's first
								// packet.
								if (prevAbsTimecode == 0)
								{
									// First packet on this channel: also use it as the timecode delta
									currAMFObj.setTimecode(currTimecode);
								}
								buff=JSON.insert("",64);
							}
						}
						else
						{
							currAMFObj.incAbsTimecode(currTimecode);
							buff=JSON.insert("",2537);
						}
					}
					
				}

				// Payload bytes of this chunk; the cursor advances by this amount at the end of
				// the loop.
				int currCurrSize = currSize;

				List AMFContent = null;
				// Always add the data to the containers but only process when full
				long lastReqChunkCounter = client.incAndGetLastReqChunkCounter();
				AMFObjChunk currChunk = null;
				currAMFObj.addChunk(availData, i, currCurrSize);
				currAMFObj.incByteContainerLevel(currCurrSize);
				currAMFObj.setChunkCounter(lastReqChunkCounter);
				// The container is full once its level reaches the declared size. Its chunk list
				// is captured before clearing, and the long-timecode flag is reset so the next
				// message's header decides it. currChunk is the first chunk, and control messages
				// read their fields from it.
				boolean isContentComplete = currAMFObj.isByteContainerFull();
				if (isContentComplete)
				{
					AMFContent = currAMFObj.getChunks();
					int AMFChunkLen = AMFContent.size();
					if (AMFChunkLen > 0)
						currChunk = (AMFObjChunk)(AMFContent.get(0));
					currAMFObj.clearByteContainer();
					currAMFObj.setLongTimecode(false);							
				}

				// Check to see if client has too much data pending. If so, drop the connection
				if ((lastReqChunkCounter % 100) == 0 )
				{
					long byteCount = 0;
					long oldByteCount = 0;
					long oldChunkAge = 0;
					for (Object element : reqAMFObjs) {
						AMFObj amfobj = (AMFObj)element;
						if (amfobj == null)
							continue;
						long byteContainerCount = amfobj.getByteContainerLevel();
						if (byteContainerCount <= 0)
							continue;
						byteCount += byteContainerCount;
						
						if (amfobj.getChunkCounter() == lastReqChunkCounter)
							continue;

						if (amfobj.getId() <= 63)
							continue;
						
						long chunkAge = lastReqChunkCounter - amfobj.getChunkCounter();
						if (chunkAge > oldChunkAge)
							oldChunkAge = chunkAge;
						oldByteCount += byteContainerCount;							
					}					
					
					long maxPendingReadCount = client.getMaximumPendingReadBytes();
					if (maxPendingReadCount > 0 && oldByteCount > maxPendingReadCount)
					{
						String flashVer  = client.getFlashVer();
						if (flashVer == null)
							flashVer = JSON.insert("",6);
				
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace(95,"") + client.getClientId() + "" + flashVer + Base64.replace(115,"") + currType + Base64.replace(74,"") + currAMFObj.getSize() + JSON.insert("",101) + oldByteCount + "" + maxPendingReadCount);						
						killConnection(vhost, client);							
					}
				}
				
				if (isContentComplete)
				{
					// 8 = audio, 9 = video, 15 and 18 = data
					if ((currType == 9 || currType == 8 || currType == 15 || currType == 18) && currSrc > 0)
					{
						if (currSrc != lastMediaSrcNumber)
						{
							toStream = streamsMap.getStream(client, currSrc);
						}
						if (toStream != null)
						{
							IClient toStreamClient = toStream.getClient();
							if (toStreamClient != null && toStreamClient.getClientId()!=client.getClientId())
								toStream=null;
						}
						if (toStream != null)
						{
							lastMediaSrcNumber = currSrc;	
							int size = currAMFObj.getSize();					
							if (currType == 8)
							{
								toStream.setAudioSize(size);
								toStream.setAudioTC(currAMFObj.getAbsTimecode());
								toStream.setHeaderSize(headerLen);
								toStream.startAudioPacket();									
								for(Iterator chunkIterator=AMFContent.iterator() ; chunkIterator.hasNext();)
								{
									AMFObjChunk chunk=(AMFObjChunk)chunkIterator.next();
									toStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
								}									
							}	
							else if (currType == 9)
							{
								toStream.setVideoSize(size);
								toStream.setVideoTC(currAMFObj.getAbsTimecode());
								toStream.setHeaderSize(headerLen);
								toStream.startVideoPacket();									
								for(Iterator chunkIterator=AMFContent.iterator() ; chunkIterator.hasNext();)
								{
									AMFObjChunk chunk=(AMFObjChunk)chunkIterator.next();
									toStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
								}
							}
							else if (currType == 18 || currType == 15)
							{
								toStream.setDataType(currType);
								toStream.setDataSize(size);
								toStream.setDataTC(currAMFObj.getAbsTimecode());
								toStream.setHeaderSize(headerLen);
								toStream.startDataPacket();									
								for(Iterator chunkIterator=AMFContent.iterator() ; chunkIterator.hasNext();)
								{
									AMFObjChunk chunk=(AMFObjChunk)chunkIterator.next();
									toStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
								}
							}
							// Approximates the bytes on the wire as payload plus header plus one
							// byte per full chunk-size multiple. Example: 300 bytes, header 12 and
							// chunk size 128 give 300 + 12 + 2 = 314.
							int amfChunksLength = size+headerLen+(size/maxRecieveChunkSize);
							client.incrementMediaInBytes(amfChunksLength);
							toStream.incrementMediaInBytes(amfChunksLength);							
						}
						else
						{
							lastMediaSrcNumber = -1;
						}
					}

					// Audio and video need nothing beyond the routing above.
					if (currType == 9 || currType == 8)
					{
						// Skip Data
					}
					else if (currType == 1) // set chunk size
					{
						// The new size is read from the start of the payload; a non-positive value
						// keeps the current one. Either way the size is stored on the client so
						// later reads use it.
						if( currChunk != null )
						{
							int newChunkSize = BufferUtils.byteArrayToInt(currChunk.buffer, currChunk.offset);
							if (newChunkSize > 0)
								maxRecieveChunkSize = newChunkSize;
						}
						client.setReceiveChunkSize(maxRecieveChunkSize);
					}
					else if (currType == 3) // acknowledgement
					{
						if( currChunk != null )
						{
							BufferUtils.byteArrayToInt(currChunk.buffer, currChunk.offset);
						}
					}
					else if (currType == 4) // user control
					{
						// A user control payload starts with a two-byte event type, followed by
						// event data at offset 2.
						int eventType = 0;
						if (currChunk != null)						
							eventType = BufferUtils.byteArrayToInt(currChunk.buffer, currChunk.offset, 2);

						// SetBufferLength
						if (eventType == 3)
						{
							// SetBufferLength carries a four-byte stream id at offset 2 and a
							// four-byte buffer length at offset 6.
							int streamId = 0;
							int bufferSize = 0;
							if( currChunk != null )
							{
								streamId = BufferUtils.byteArrayToInt(currChunk.buffer, currChunk.offset+2, 4);
								bufferSize = BufferUtils.byteArrayToInt(currChunk.buffer, currChunk.offset+6, 4);
							}
							
							// Stream 0 sets the client-wide buffer time.
							if (streamId == 0)
							{
								client.setBufferTime(bufferSize);
							}
							else 
							{
								// For any other stream, an AMF command message of type 20
								// addressed to that stream id is built, with the buffer length as
								// its fourth item. It is queued and run at once through
								// flushFunction.
								AMFDataList amfData = new AMFDataList();
								amfData.add(new AMFDataItem(Base64.replace(47,"")));
								amfData.add(new AMFDataItem(0.0));
								amfData.add(new AMFDataItem());	
								amfData.add(new AMFDataItem((double)bufferSize));
								byte[] amfDataBytes = amfData.serialize();
								
								RequestFunction currRequestFn = new RequestFunction();	
								currRequestFn.setSize(amfDataBytes.length);
								currRequestFn.setSrc(streamId);
								currRequestFn.setType(20);
								currRequestFn.setTimecode(currAMFObj.getAbsTimecode());
								currRequestFn.setWmsNumber(currCID);												

								currRequestFn.addData(amfDataBytes, 0, amfDataBytes.length);								
								processDataList.add(currRequestFn);
								flushFunction(vhost, client, processDataList, currRequestFn);
							}
						}
						// Ping Request
						else if (eventType == 6)
						{
							int pingValue = 0;
							if( currChunk != null )
							{
								pingValue = BufferUtils.byteArrayToInt(currChunk.buffer, currChunk.offset+2, 4);
							}

							byte[] outBuff = new byte[]{};
							// A ping request queues a response function on the client.
							ResponseFunction respFn = new ResponseFunction(client);
							respFn.addBytes(outBuff);
							client.getRespFunctions().add(respFn);
						}
						// Pong Response
						else if (eventType == 7)
						{
							int pongValue = 0;
							if( currChunk != null )
							{
								pongValue = BufferUtils.byteArrayToInt(currChunk.buffer, currChunk.offset+2, 4);
							}
							// The pong value is handed back to the client's ping tracking.
							client.handlePingResult(pongValue, true);
						}
					}
					else if (currType == 20 || currType == 17 || currType == 18 || currType == 15 || currType == 19 || currType == 16)
					{
						// Command, data and shared-object types become request functions keyed by
						// channel id. Types 15 and 18 may also have been routed to a media stream
						// above.
						Integer inCID = new Integer(currCID);
						RequestFunction currRequestFn = (RequestFunction)partialFunctions.get(inCID);

						// A message of these types with no declared size is logged and drops the
						// connection.
						if (currAMFObj.getSize() <= 0)
						{
							String flashVer  = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.insert("",1419);
							String buff = "";
							if (startIndex >= 0 && currChunk != null)
								buff = BufferUtils.encodeHexString(currChunk.buffer, currChunk.offset, currChunk.len);
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace(4,"") + client.getClientId() + "" + flashVer + Base64.replace(212,"") + currType + JSON.insert("",47) + currAMFObj.getSize() + "" + buff);
							if (!errorTriggered)
							{
								errorTriggered = true;
							}
							killConnection(vhost, client);
						}
						boolean isPartial = false;
						if (currRequestFn == null)
						{
							isPartial = true;
						}
						if (!isPartial)
						{
							isPartial = true;
						}

						if (isPartial)
						{
							// A new function copies the message's size, source, type, absolute
							// timecode, channel and header length.
							currRequestFn = new RequestFunction();
							currRequestFn.setSize(currAMFObj.getSize());
							currRequestFn.setSrc(currAMFObj.getSrc());
							currRequestFn.setType(currType);
							currRequestFn.setTimecode(currAMFObj.getAbsTimecode());
							currRequestFn.setWmsNumber(currCID);
							currRequestFn.setHeaderSize(headerLen);

							// Add this partial function to the list
							partialFunctions.put(inCID, currRequestFn);

							// Only queue functions that carry data
							if (currAMFObj.getSize()>0)
							{
								// Add to the original queue
								processDataList.add(currRequestFn);
							}
						}
						if (currRequestFn != null)
						{
							// The full message is appended, and its map entry is removed because
							// the content is complete. flushFunction runs it once it reports
							// complete.
							for(Iterator chunkIterator=AMFContent.iterator() ; chunkIterator.hasNext();)
							{
								AMFObjChunk chunk=(AMFObjChunk)chunkIterator.next();
								currRequestFn.addData(chunk.buffer, chunk.offset, chunk.len);
							}
							if (isContentComplete)
							{
								partialFunctions.remove(inCID);
							}
							
							flushFunction(vhost, client, processDataList, currRequestFn);							
						}
						else
						{
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace(2475,""));
							if (!errorTriggered)
							{
								errorTriggered = true;
							}
						}
					}
				}

				// cleanup at end of loop add pointer to first non processed byte
				i += currCurrSize;
				// The end of the range stops the loop.
				if ( i >= j  )
				{
					break;
				}
			} //end while

			// If the loop didn't process all the data then save the left over
			if (i < j)
			{
				// Saves the unparsed tail of this range with the RTMP missing-byte count and the
				// WOWZ continuation channel, for the merge at the top of the next call.
				client.setLeftOverData(availData, i, j-i, leftOverMissing, leftOverCID);
			}
			else if (leftOverCID >= 0)
			{
				// A WOWZ payload consumed up to the exact end still continues, so only its channel
				// is saved.
				client.setLeftOverData(null, 0, 0, 0, leftOverCID);
			}
		}

		// Functions still partial move from processDataList to the client, keyed by channel, so
		// the next call can put them back.
		Iterator fni = processDataList.iterator();
		while (fni.hasNext())
		{
			RequestFunction currRequestFn = (RequestFunction) fni.next();
			if (currRequestFn.isPartial())
			{
				Integer keyInt = new Integer(currRequestFn.getWmsNumber());
				client.addPartialFunction(keyInt, currRequestFn);
				fni.remove();
			}
		}
		}
		catch(Exception e)
		{
			// Any failure during parsing is logged with its stack trace and not rethrown to the
			// caller.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("",435)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// The read buffer is released on every path, so the caller must not use it after this
			// call.
			readBuffer.release();
		}
	}
}
