/*
 * Keeps per-connection state for a framed protocol: it reads and writes variable-width headers,
 * splits a byte stream of 12-byte-headed records into framed messages, and exchanges start and
 * info control messages. Outgoing data goes through wrapWrite or writeData, which serialize a
 * header whose flags updateFlags has set. sendStart and sendStop bracket each write to emit the
 * one-time start message and the interval-driven receive and send info messages. Incoming frames
 * go to parseHeader and then to handleMessage for data or handleProtocolMessage for control. Those
 * update the receive totals, record the peer's intervals or store the last totals the peer
 * reported.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	public int version = 0;
	public int type = 0;
	public long startTime = -1;
	
	/**
	 * These stay -1 until a start message from the peer has been parsed.
	 */
	public int otherSideSendMsgInterval = -1;
	public int otherSideSendTimeInterval = -1;
	public int otherSideRecvMsgInterval = -1;
	public int otherSideRecvTimeInterval = -1;

	/**
	 * Local thresholds: an info message is due after this many messages or this many milliseconds.
	 * They are also announced in the start message.
	 */
	public int sendMsgInterval = 250;
	public int sendTimeInterval = 2500;
	/**
	 * -1 means no send-side cycle has begun. The first sendStop only records the time.
	 */
	public long sendLastSentTime = -1;
	public long sendLastSentCount = 0;
	/**
	 * Last send-direction totals the peer reported in an info message with direction 1. They stay
	 * -1 until one arrives.
	 */
	public long sendLastProtocolIndex = -1;
	public long sendLastProtocolTime = -1;
	public long sendLastProtocolCount = -1;
	public long sendLastProtocolBytes = -1;
	/**
	 * Running send totals. sendTotalIndex is pre-incremented for each send-side info message, so
	 * the first one carries 1.
	 */
	public long sendTotalIndex = 0;
	public long sendTotalCount = 0;
	public long sendTotalBytes = 0;

	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;
	public long recvLastSentTime = -1;
	public long recvLastSentCount = 0;
	public long recvLastProtocolIndex = -1;
	public long recvLastProtocolTime = -1;
	public long recvLastProtocolCount = -1;
	public long recvLastProtocolBytes = -1;
	public long recvTotalIndex = 0;
	public long recvTotalCount = 0;
	public long recvTotalBytes = 0;

	/**
	 * Cleared by the first sendStart so the start message goes out at most once.
	 */
	public boolean sendStartMessage = true;
	
	public WOWZSession(int version, int type)
	{
		this.type = type;
		this.version = version;
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns null when len cannot hold the flags byte or the full header that the flags describe.
	 * Offsets are kept relative to pos and compared with len. For example, flags 0x09 need 12
	 * bytes: 1 flags, 1 type, 3 cid, 2 size, 4 timecode and 1 src.
	 */
	public WOWZHeader parseHeader(byte[] buffer, int pos, int len)
	{
		WOWZHeader header = null;
		int startPos = 0;
		int limit = len;

		// need at least the flags byte
		if (startPos + 1 <= limit)
		{
			byte flags = (byte)(buffer[pos + startPos] & 0xFF);
			
			// The full size is computed from flags before any other field is read, so no read goes
			// past len.
			int headerSize = this.getHeaderSize(flags);
			if (startPos + headerSize <= limit)
			{
				header = new WOWZHeader();
				header.flags = flags;
				startPos += 1;

				header.type = (byte)(buffer[pos + startPos] & 0xFF);
				startPos += 1;

				if ((flags & 0x01) == 0x01)
				{
					// 3 byte cid
					header.cid = BufferUtils.byteArrayToInt(buffer, pos + startPos, 3);
					startPos += 3;
				}
				else
				{
					// 1 byte cid
					header.cid = buffer[pos + startPos] & 0xFF;
					startPos += 1;
				}
				
				if (((flags >> 1) & 0x01) == 0x01)
				{
					// 3 byte size
					header.size = BufferUtils.byteArrayToInt(buffer, pos + startPos, 3);
					startPos += 3;
				}
				else
				{
					// 2 byte size
					header.size = BufferUtils.byteArrayToInt(buffer, pos + startPos, 2);
					startPos += 2;
				}

				// Widths by value: 0 gives a 1-byte relative timecode, 1 a 3-byte relative one, 2
				// a 4-byte absolute one and 3 an 8-byte absolute one. These mirror updateFlags.
				switch((flags >> 2) & 0x03)
				{
				case 0:
					header.isTimecodeAbs = false;
					header.timecode = buffer[pos + startPos] & 0xFF;
					startPos += 1;
					break;
				case 1:
					header.isTimecodeAbs = false;
					header.timecode = BufferUtils.byteArrayToLong(buffer, pos + startPos, 3);
					startPos += 3;
					break;
				case 2:
					header.isTimecodeAbs = true;
					header.timecode = BufferUtils.byteArrayToLong(buffer, pos + startPos, 4);
					startPos += 4;
					break;
				case 3:
					header.isTimecodeAbs = true;
					header.timecode = BufferUtils.byteArrayToLong(buffer, pos + startPos, 8);
					startPos += 8;
					break;
				}

				if (((flags >> 4) & 0x01) == 0x01)
				{
					// 4 byte src
					header.src = BufferUtils.byteArrayToInt(buffer, pos + startPos, 4);
					startPos += 4;
				}
				else
				{
					// 1 byte src
					header.src = buffer[pos + startPos] & 0xFF;
					startPos += 1;
				}
				
				
				
				// Only bit 5 of the flags is read here. Bits 6 and 7 are ignored.
				if (((flags >> 5) & 0x01) == 0x01)
				{
					header.isProtocol = true;
				}
				
			}
			
		}
		
		return header;
	}
	
	/**
	 * The result is 7 plus the extra width of each widened field. The largest is 7 + 2 + 1 + 7 + 3
	 * = 20, the size of the scratch arrays used when writing. Flags 0x28 give 7 + 3 = 10.
	 */
	public int getHeaderSize(int flags)
	{
		// minimal header: flags, type, cid, size (2), timecode, src
		int startPos = 7;
				
		// cid
		if ((flags & 0x01) == 0x01)
		{
			// 3 byte cid
			startPos += 2;
		}
		
		// size
		if (((flags >> 1) & 0x01) == 0x01)
		{
			// 3 byte size
			startPos += 1;
		}

		// timecode
		switch((flags >> 2) & 0x03)
		{
		case 1:
			startPos += 2;
			break;
		case 2:
			startPos += 3;
			break;
		case 3:
			startPos += 7;
			break;
		}

		// src
		if (((flags >> 4) & 0x01) == 0x01)
		{
			// 4 byte src
			startPos += 3;
		}

		return startPos;		

	}
	
	/**
	 * Writes the header and then len payload bytes, and returns how many bytes it wrote. Only data
	 * messages add to the send totals, and they add header.size, not len.
	 */
	public int writeData(OutputStream out, WOWZHeader header, byte[] buffer, int pos, int len) throws IOException
	{
		byte[] hdr = new byte[20];
		
		if (!header.isProtocol)
		{
			sendTotalCount += 1;
			sendTotalBytes += header.size;
		}

		// header.flags must already match the values, usually via updateFlags, because
		// serializeHeader takes its widths from flags alone.
		int hdrLen = serializeHeader(header, hdr, 0);
		out.write(hdr, 0, hdrLen);
		out.write(buffer, pos, len);
		
		return hdrLen + len;
	}

	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		byte[] hdr = new byte[20];

		if (!header.isProtocol)
		{
			sendTotalCount += 1;
			sendTotalBytes += header.size;
		}
		
		int hdrLen = this.serializeHeader(header, hdr, 0);
		out.write(hdr, 0, hdrLen);
		return hdrLen;

	}

	/**
	 * Reads input records made of a 12-byte prefix (1 cid, 3 timecode, 3 size, 1 type, 4 src)
	 * followed by size payload bytes. It re-frames each record and returns the total bytes
	 * written, not the bytes consumed.
	 */
	public int wrapWrite(OutputStream out, byte[] buffer, int pos, int len) throws IOException
	{
		
		int ret = 0;
		int startPos = 0;
		int limit = len;
		
		while (startPos + 12 <= limit)
		{
			WOWZHeader header = new WOWZHeader();
			
			// Only the low 6 bits of the first byte form the cid.
			header.cid = buffer[pos + startPos] & 0x3F;
			startPos += 1;

			// timecode
			header.timecode = BufferUtils.byteArrayToLong(buffer, pos + startPos, 3);
			// A 3-byte value is at most 0xFFFFFF, so updateFlags picks the 4-byte absolute form.
			header.isTimecodeAbs = true;
			startPos += 3;

			// size
			header.size = BufferUtils.byteArrayToInt(buffer, pos + startPos, 3);
			startPos += 3;
			
			// type
			header.type = buffer[pos + startPos] & 0xFF;
			startPos += 1;

			// src
			header.src = BufferUtils.byteArrayToInt(buffer, pos + startPos, 4);
			startPos += 4;
			
			// A record whose payload extends past len ends the loop. Its bytes and any later bytes
			// are neither written nor reported to the caller.
			if (startPos + header.size > limit)
				break;

			header.updateFlags();
			
			// sendStop runs after writeData, so the send count it checks already includes this
			// message.
			ret += sendStart(out);
			ret += writeData(out, header, buffer, pos + startPos, header.size);
			ret += sendStop(out);
			startPos += header.size;
			
			if (startPos >= limit)
				break;
			
		}
		
		return ret;
	}


	/**
	 * Mirrors parseHeader field by field. Widths come from header.flags, so a value wider than its
	 * field is cut to that many bytes. Returns the header length.
	 */
	private final int serializeHeader(WOWZHeader header, byte[] dest, int pos)
	{
		int startPos = 0;
		
		dest[pos + startPos] = (byte)(header.flags & 0xFF);
		startPos += 1;
		dest[pos + startPos] = (byte)(header.type & 0xFF);
		startPos += 1;

		
		if ((header.flags & 0x01) == 0x01)
		{
			// 3 byte cid
			BufferUtils.intToByteArray(header.cid, dest, pos + startPos, 3);
			startPos += 3;
		}
		else
		{
			// 1 byte cid
			dest[pos + startPos] = (byte)(header.cid & 0xFF);
			startPos += 1;
		}
		
		
		if (((header.flags >> 1) & 0x01) == 0x01)
		{
			// 3 byte size
			BufferUtils.intToByteArray(header.size, dest, pos + startPos, 3);
			startPos += 3;
		}
		else
		{
			// 2 byte size
			BufferUtils.intToByteArray(header.size, dest, pos + startPos, 2);
			startPos += 2;
		}

		switch((header.flags >> 2) & 0x03)
		{
		case 1:
			BufferUtils.longToByteArray(header.timecode, dest, pos + startPos, 3);
			startPos += 3;
			break;
		case 2:
			BufferUtils.longToByteArray(header.timecode, dest, pos + startPos, 4);
			startPos += 4;
			break;
		case 3:
			BufferUtils.longToByteArray(header.timecode, dest, pos + startPos, 8);
			startPos += 8;
			break;
		// This also covers value 0, the 1-byte relative timecode.
		default:
			dest[pos + startPos] = (byte)(header.timecode & 0xFF);
			startPos += 1;
			break;
		}
		
		if (((header.flags >> 4) & 0x01) == 0x01)
		{
			// 4 byte src
			BufferUtils.intToByteArray(header.src, dest, pos + startPos, 4);
			startPos += 4;
		}
		else
		{
			// 1 byte src
			dest[pos + startPos] = (byte)(header.src & 0xFF);
			startPos += 1;
		}

		return startPos;
	}
	
	/**
	 * Parses the 6-byte prefix only to learn msgId, then parses the whole message again from the
	 * same offset. Unknown ids and short input change nothing. A fresh response is returned in
	 * every case.
	 */
	public WOWZProtocolMsgResponse parseProtocolMsg(byte[] buf, int off, int len)
	{
		WOWZProtocolMsgResponse response = new WOWZProtocolMsgResponse();

		WOWZProtocolMsgBase base = WOWZProtocolMsgBase.parse(buf, off, len);
		if (base != null)
		{
			switch (base.msgId)
			{
			case 1:
				WOWZProtocolMsgStart msgStart = WOWZProtocolMsgStart.parse(buf, off, len);
				if (msgStart != null)
				{
					otherSideSendMsgInterval = msgStart.sendMsgInterval;
					otherSideSendTimeInterval = msgStart.sendTimeInterval;
					otherSideRecvMsgInterval = msgStart.recvMsgInterval;
					otherSideRecvTimeInterval = msgStart.recvTimeInterval;
				}
				break;
			case 2:
				WOWZProtocolMsgInfo msgInfo = WOWZProtocolMsgInfo.parse(buf, off, len);
				if (msgInfo != null)
				{
					// Direction 1 updates the send-side fields and direction 2 the receive-side
					// fields. Any other value is ignored.
					if (msgInfo.direction == 1)
					{
						sendLastProtocolIndex = msgInfo.index;
						sendLastProtocolTime = msgInfo.time;
						sendLastProtocolCount = msgInfo.count;
						sendLastProtocolBytes = msgInfo.bytes;
					}
					else if (msgInfo.direction == 2)
					{
						recvLastProtocolIndex = msgInfo.index;
						recvLastProtocolTime = msgInfo.time;
						recvLastProtocolCount = msgInfo.count;
						recvLastProtocolBytes = msgInfo.bytes;
					}
					
				}
				break;
			default:
			}
		}
		
		return response;
	}
	
	/**
	 * Counts one received data message and adds header.size to recvTotalBytes. The payload
	 * arguments are not read.
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		WOWZProtocolMsgResponse response = new WOWZProtocolMsgResponse();

		recvTotalCount += 1;
		recvTotalBytes += header.size;

		return response;
	}

	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		WOWZProtocolMsgResponse response = parseProtocolMsg(data, offset, len);
		return response;
	}
	
	/**
	 * Sends the start message on the first call only, then sends a receive-side info message when
	 * one is due. Returns the bytes written. Exceptions are logged and not thrown.
	 */
	public int sendStart(OutputStream out) 
	{
		long timeNow = System.currentTimeMillis();
		int ret = 0;
		
		if (sendStartMessage)
		{
			// The flag is cleared before the write, so a failed start message is not sent again.
			sendStartMessage = false;
			
			try
			{
				WOWZProtocolMsgStart msgStart = new WOWZProtocolMsgStart();
				msgStart.sendMsgInterval = sendMsgInterval;
				msgStart.sendTimeInterval = sendTimeInterval;
				msgStart.recvMsgInterval = recvMsgInterval;
				msgStart.recvTimeInterval = recvTimeInterval;
				
				byte[] buf = new byte[WOWZProtocolMsgStart.SIZE];
				msgStart.serialize(buf, 0);
				
				WOWZHeader header = new WOWZHeader();
				header.cid = 0;
				header.timecode = 0;
				header.isTimecodeAbs = true;
				header.size = buf.length;
				header.type = 0;
				header.src = 0;
				header.isProtocol = true;
				header.updateFlags();
				
				// The 22-byte message gets a 10-byte header (flags 0x28), so 32 bytes are written.
				ret += this.writeData(out, header, buf, 0, buf.length);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.replace(57 * 43, "") + e.toString());
			}
		}
		
		try
		{
			// The first call only starts the timer. No info message is sent.
			if (recvLastSentTime < 0)
			{
				recvLastSentTime = timeNow;
			}
			else
			{
				// With the defaults, a message is sent once 2500 ms have passed or 250 messages
				// have arrived since the last report, whichever comes first.
				if (((timeNow - recvLastSentTime) >= recvTimeInterval)
					|| ((recvTotalCount - recvLastSentCount) >= recvMsgInterval))
				{
					recvLastSentTime = timeNow;
					// Both baselines are reset before writing, so a failed write still waits for
					// the next interval.
					recvLastSentCount = recvTotalCount;
					WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
					msg.direction = 2;
					msg.index = ++recvTotalIndex;
					msg.time = timeNow;
					msg.bytes = recvTotalBytes;
					msg.count = recvTotalCount;
					byte[] buf = new byte[WOWZProtocolMsgInfo.SIZE];
					msg.serialize(buf, 0);
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = buf.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					header.updateFlags();
												
					// The header is marked as protocol, so writeData leaves the send totals
					// unchanged. 10 + 39 = 49 bytes are written.
					ret += this.writeData(out, header, buf, 0, buf.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.replace(51 * 43, "") + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * This is the send-side counterpart of the info block in sendStart. It reports sendTotal
	 * values with direction 1 once sendTimeInterval or sendMsgInterval has been reached.
	 */
	public int sendStop(OutputStream out) 
	{
		long timeNow = System.currentTimeMillis();
		int ret = 0;
		
		try
		{
			if (sendLastSentTime < 0)
			{
				sendLastSentTime = timeNow;
			}
			else
			{
				// sendTotalCount includes the data message just written by wrapWrite.
				if (((timeNow - sendLastSentTime) >= sendTimeInterval)
					|| ((sendTotalCount - sendLastSentCount) >= sendMsgInterval)
						)
				{
					sendLastSentTime = timeNow;
					sendLastSentCount = sendTotalCount;
					WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
					msg.direction = 1;
					// The index increments only when a message is actually built, so gaps would
					// appear only if a write throws afterward.
					msg.index = ++sendTotalIndex;
					msg.time = timeNow;
					msg.bytes = sendTotalBytes;
					msg.count = sendTotalCount;
					byte[] buf = new byte[WOWZProtocolMsgInfo.SIZE];
					msg.serialize(buf, 0);
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = buf.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					header.updateFlags();
										
					ret += this.writeData(out, header, buf, 0, buf.length);
				}
			}
		}
		catch(Exception e)
		{
			// Bytes written before an exception are not included in the returned count.
			WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.replace(15 - 20, "") + e.toString());
		}
		
		return ret;
	}

}
