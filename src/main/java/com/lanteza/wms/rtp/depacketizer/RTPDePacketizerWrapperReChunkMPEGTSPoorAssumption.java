/*
 * Holds incoming RTP payloads in a queue and forwards them so the inner depacketizer receives
 * MPEG-TS data in whole 188-byte packets with continuous counters. A TS packet starts with sync
 * byte 0x47, and its continuity counter is the low four bits of its fourth byte. Once the queue
 * holds more than maxQueueSize entries, each new arrival releases one entry. That entry is the
 * first queued packet that continues the expected counter and split offset, or else the oldest
 * packet, which must look like a fresh start. A TS packet cut off at the end of a forwarded
 * payload is kept in leftover and completed from the start of the next forwarded payload. All
 * other calls are forwarded unchanged.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;

	/**
	 * Queue in arrival order. Once it is over the limit, it stays at maxQueueSize entries after
	 * every call.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();

	/**
	 * The expected split offset and counter for the next payload, or null when no expectation is
	 * held.
	 */
	private NextContinuity continuity = null;
	private int maxQueueSize = 40;
	
	/**
	 * Holds one partial TS packet. leftoverPending counts the bytes still missing from it.
	 */
	private byte[] leftover = null;
	private int leftoverPending = 0;
	
	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(socketAddress, track, data, offset, length);
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(context, dePacketizerItem);	
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);	
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);	
	}

	
	/**
	 * A length of 188 or more that is an exact multiple of 188 passes without checking sync bytes.
	 * Other lengths need 0x47 at every 188-byte boundary, for example at offsets 0 and 188 for
	 * length 400.
	 */
	public boolean isStart(byte[] data, int offset, int length)
	{
		if(length < 188) return false;
		
		if(length % 188 == 0) return true;
		
		if(data[offset] != 0x47)
			return false;
		
		int mul = length / 188;
		if(mul == 0)
			return false;
		
		for(int a=0;a<mul;a++)
		{
			if(data[offset + a * 188] != 0x47)
				return false;
		}
		
		return true;
	}
	
	/**
	 * soffset is the number of leading bytes that complete the previous payload's partial TS
	 * packet. A payload holding only those bytes matches at once. Otherwise it needs a sync byte
	 * at soffset and, when more than 3 header bytes follow, a counter equal to c there.
	 */
	public boolean isNext(byte[] data, int offset, int length, int soffset, int c)
	{
		if(length == soffset) return true;
		
		if(length < (188 + soffset)) return false;
		
		if(data[offset + soffset] != 0x47)
			return false;
		
		int left = 188 - soffset;
		
		if(left > 3)
		{
			int nextC = data[offset + soffset + 3] & 0x0f;
			if(nextC != c)
				return false;
		}
		else
		{
			int newC = data[(offset - (left)) + 3] & 0x0f;
			if(newC != c)
				return false;
		}
		
		return true;

	}
	
	/**
	 * Example: length 1400 and soffset 0 give mul 7 and left 84. The counter is read from the
	 * partial packet's header at byte 1319, and the next split offset is 104. A counter of 15
	 * makes the next expected value 0. This returns null when the payload is too short for either
	 * case.
	 */
	public NextContinuity getNextContinuity(byte[] data, int offset, int length, int soffset, int c)
	{
		NextContinuity nc = null;
		
		if(length == soffset)
		{
			int newC = (c + 1) % 16;
			nc = new NextContinuity(0, newC);
		}
		else if(length >= (188 + soffset))
		{
			int mul = (length - soffset) / 188;
			int left = (length - soffset) % 188;
			
			int nsoffset = 188 - left;
			int newC;
			if(left > 3)
				newC = data[offset + soffset + (mul-0) * 188 + 3] & 0x0f;
			else
				newC = data[offset + soffset + (mul-1) * 188 + 3] & 0x0f;
			
			newC = (newC + 1) % 16;
			
			nc = new NextContinuity(nsoffset, newC);
		}
		
		return nc;
		
	}
	
	/**
	 * Looks at the TS packet that would begin left bytes before the payload's end, or one packet
	 * earlier when left is 3 or less, and reports whether its counter already equals c.
	 */
	public boolean isLookingForSame(byte[] data, int offset, int length, int soffset, int c)
	{
		int left = 188 - soffset;
		
		if(length < left) return false;
		
		int prevC = c - 1;
		int wantedC = c;
		if(wantedC < 0)
			wantedC = 15;
		
		if(left > 3)
		{
			if(data[offset + length - left] != 0x47)
				return false;
			
			int sameC = data[offset + length - left + 3] & 0x0f;
			if(sameC == wantedC)
				return true;
		}
		else
		{
			if(length < (left + 188))
				return false;
			
			if(data[offset + length - (188 + left)] != 0x47)
				return false;
			
			int sameC = data[offset + length - (188 + left) + 3] & 0x0f;
			if(sameC == wantedC)
				return true;
		}
		
		return false;
		
	}
	
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		packetHolders.add(new PacketHolder(data, offset, length));
		if(packetHolders.size() > maxQueueSize)
		{
			boolean newStart = true;
			PacketHolder pg = null;

			if(continuity != null)
			{
				Iterator<PacketHolder> it = packetHolders.iterator();
				int pos = 0;
				int nextPos = -1;
				System.out.println(JSON.insert("", 27 - -42));

				while(it.hasNext())
				{
					PacketHolder ph = it.next();
					
					// The search stops at the first continuing payload. A payload whose trailing
					// packet already carries the wanted counter also ends the search, with no
					// match.
					boolean nextB = isNext(ph.bytes, ph.offset, ph.len, continuity.soffset, continuity.continuity);
					System.out.println(Base64.replace(49 - -28, "") + pos + "" + nextB);
					if(nextB)
					{
						nextPos = pos;
						break;
					}
					else
					{
						boolean isSame = isLookingForSame(ph.bytes, ph.offset, ph.len, continuity.soffset, continuity.continuity);
						if(isSame)
						{
							break;
						}
					}
					pos++;
				}
				
				// With no match the expectation is dropped, and the oldest payload is taken as a
				// possible new start.
				if(nextPos < 0)
					continuity = null;		
				else
				{
					newStart = false;
					pg = packetHolders.remove(nextPos);
					continuity  = getNextContinuity(pg.bytes, pg.offset, pg.len, continuity.soffset, continuity.continuity);
				}
			}
			
			if(newStart)
			{
				pg = packetHolders.remove(0);
				// A payload that does not look like a start is dropped, and so is any pending
				// partial packet.
				if(isStart(pg.bytes, pg.offset, pg.len))
				{
					continuity  = getNextContinuity(pg.bytes, pg.offset, pg.len, 0, 0);
					leftover = null;
					leftoverPending = 0;
				}
				else
				{
					System.out.println(Base64.replace(1 + 55, ""));
					pg = null;
					leftover = null;
					leftoverPending = 0;
				}
			}

			if(pg != null)
			{
				if(leftover != null)
				{
					// The first leftoverPending bytes complete the saved partial packet, which is
					// forwarded as one 188-byte array before the rest.
					System.arraycopy(pg.bytes, pg.offset, leftover, leftover.length-leftoverPending, leftoverPending);
					dePacketizer.handleRTPPacket(socketAddress, track, leftover, 0, leftover.length);
					pg.offset+=leftoverPending;
					pg.len -= leftoverPending;
					leftover = null;
					leftoverPending = 0;
				}
				
				if(pg.len > 0)
				{
					// Example: a 1400-byte payload keeps 84 bytes in leftover with 104 pending and
					// forwards 1316 bytes, which is seven whole packets.
					int modulus = pg.len % 188;
					if(modulus > 0)
					{
						leftover = new byte[188];
						leftoverPending = 188 - modulus;
						System.arraycopy(pg.bytes, pg.offset+pg.len-modulus, leftover, 0, modulus);	
						pg.len-=modulus;

					}
					
					if(pg.len > 0)
					{
						dePacketizer.handleRTPPacket(socketAddress, track, pg.bytes, pg.offset, pg.len);
					}
				}	
			}
					
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	
	/**
	 * offset and len move forward as bytes are used up for leftover completion and trimming.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * A split offset and a counter value, used together as the match key for the next payload.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nc)
		{
			return (this.soffset == nc.soffset && this.continuity == nc.continuity);
		}
		
	}
	
}
