/*
 * Holds incoming RTP packets for a fixed delay and then hands them to a wrapped de-packetizer in
 * sequence-number order, using a daemon thread. handleRTPPacket runs on the receiving thread. It
 * stamps each packet with its arrival time and, under a shared lock, stores it in an arrival-order
 * queue and a sequence-keyed sorted map. Every sleepMs, PacketSender releases packets once the
 * oldest arrival is maxDelay old. It records skipped sequence numbers as lost so that late copies
 * of them are discarded. Every other interface method delegates, so setDePacketizer must come
 * first, and setProperties must come before init for its values to be read.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Milliseconds a packet waits after arrival before it can be released; init also derives the
	 * default lostTimeout from it.
	 */
	private int maxDelay = 500;
	private int sleepMs = 10;
	private int lostTimeout = -1;
	/**
	 * Caps the lost entries recorded per gap: the loop runs while the count is at most this value,
	 * so up to 31 entries with the default of 30.
	 */
	private int maxLostPackets = 30;
	private boolean logLostPackets = false;
	private String streamKey = "";
	private boolean needsStreamInfo = true;
	
	private PacketSender packetSender = null;
	/**
	 * Guards the four collections below, which the receiving thread and PacketSender both use.
	 */
	private Object lock = new Object();
	
	/**
	 * Arrival order decides when draining may start; the sequence-keyed map decides which packet
	 * goes next.
	 */
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer,SortedRTPPacket> packetsBySeq = new TreeMap<Integer,SortedRTPPacket>();
	
	/**
	 * Kept in recording order so that expiry can pop from the head; the map gives lookup by
	 * sequence number for incoming packets.
	 */
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer,LostPacket> lostBySeq = new TreeMap<Integer,LostPacket>();
	
	private boolean firstWarning = true;
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}
	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);
		// Each setting keeps its current value as the default. lostTimeout is derived after
		// maxDelay so that it follows the configured delay, e.g. 200 gives 600 unless it is set
		// directly.
		maxDelay = properties.getPropertyInt(JSON.insert("", 41 * 59), maxDelay);
		sleepMs = properties.getPropertyInt(JSON.insert("", 45 - -4), sleepMs);
		logLostPackets = properties.getPropertyBoolean(Base64.replace(-53 - 51, ""), logLostPackets);
		lostTimeout = maxDelay*3;
		lostTimeout = properties.getPropertyInt(Base64.replace(148 / 33, ""), lostTimeout);
		maxLostPackets = properties.getPropertyInt(JSON.insert("", 17 * 47), maxLostPackets);

		WMSLoggerFactory.getLogger(null).info(JSON.insert("", 30 + 3) + maxDelay);
		WMSLoggerFactory.getLogger(null).info(JSON.insert("", 21 * 55) + sleepMs);
		WMSLoggerFactory.getLogger(null).info(Base64.replace(5 * 43, "") + logLostPackets);
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		// quit only sets a flag, so the thread stops at its next check, up to one pass plus
		// sleepMs later.
		if (packetSender != null)
		{
			packetSender.quit();
		}
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] packet, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, packet, offset, length);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte packet[], int offset, int length)
	{
		long arrivalTime = System.currentTimeMillis();
	
		// Packets whose first byte is 71 skip the sorter and are passed straight through on the
		// caller's thread; a warning is logged once per wrapper.
		if (packet[offset] == 71)
		{
			dePacketizer.handleRTPPacket(socketAddr, rtpTrack, packet, offset, length);
			if (firstWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 760 / 189)+streamKey+""+rtpTrack.getTrackId()+JSON.insert("", 55 - 11));
				firstWarning = false;
			}
			return;
		}			
		
		// The stream key is retried on each packet until an application instance is available; the
		// sender thread is created lazily on the first sorted packet.
		if (needsStreamInfo)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamKey = appInstance.getContextStr() + "" + stream.getStreamName();
					needsStreamInfo = false;
				}
			}
			
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.replace(35 * 23, ""));
				packetSender.start();
			}
		}			
			
		SortedRTPPacket item = new SortedRTPPacket();
		// The RTP sequence number, read from header bytes 2 and 3.
		item.seq = BufferUtils.byteArrayToInt(packet, offset + 2, 2);
		item.socketAddr = socketAddr;
		item.rtpTrack = rtpTrack;
		// The caller's buffer is stored by reference, so any reuse of it by the caller changes the
		// queued packet's bytes.
		item.bytes = packet;
		item.offset = offset;
		item.len = length;
		item.arrivalTime = arrivalTime;
		
		Integer seqInt = new Integer(item.seq);
		
		synchronized(lock)
		{
			// A packet already marked lost is dropped and its lost entry is consumed; a duplicate
			// of a pending sequence number is also dropped.
			if (lostBySeq.remove(seqInt) == null && !packetsBySeq.containsKey(seqInt))
			{
				packetQueue.add(item);
				packetsBySeq.put(seqInt, item);
			}
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		
		/**
		 * Next expected sequence number, or -1 before the first release; it wraps at 65536.
		 */
		private int lastSeq = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		public void run()
		{
			
			// Reused across passes so that de-packetizer calls and logging happen outside the
			// lock.
			List<SortedRTPPacket> packetList = new ArrayList<SortedRTPPacket>();
			List<String> messageList = new ArrayList<String>();
			
			while(true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					long timecodeTime = currentTime - maxDelay;
					long lostTime = currentTime - lostTimeout;
					
					// check queue and move packets to output queue
					synchronized(lock)
					{
						SortedMap<Integer,SortedRTPPacket> tempPacketsBySeq;
						// Searching starts at the expected number. If nothing lies at or above it,
						// for example after a wrap from 65535 to low numbers, the whole map is
						// used.
						if (lastSeq < 0)
						{
							tempPacketsBySeq = packetsBySeq;
						}
						else
						{
							tempPacketsBySeq = packetsBySeq.tailMap(lastSeq);
							if (tempPacketsBySeq.size() <= 0)
								tempPacketsBySeq = packetsBySeq;
						}
						
						// check and remove old lost packet entries
						if (lostQueue.size() > 0)
						{
							// Lost entries older than lostTimeout expire; because entries are in
							// recording order, the loop stops at the first fresh one.
							while(lostQueue.size() > 0)
							{
								LostPacket lostItem = lostQueue.peek();
								if (lostItem.recordedAt > lostTime)
									break;
								
								lostItem = lostQueue.remove();
								lostBySeq.remove(new Integer(lostItem.seq));
							}
						}
						
						// Each step is gated on the oldest arrival but releases the lowest
						// sequence in the view, so younger lower-numbered packets go out with it.
						while(packetQueue.size() > 0 && packetQueue.peek().arrivalTime <= timecodeTime && tempPacketsBySeq.size() > 0)
						{
							SortedRTPPacket item = tempPacketsBySeq.remove(tempPacketsBySeq.firstKey());
							// SortedRTPPacket does not override equals, so this removes exactly
							// this object from the arrival queue.
							packetQueue.remove(item);
							packetList.add(item);
							
							if (lastSeq < 0)
							{
								lastSeq = item.seq;
							}
							else if (lastSeq != item.seq)
							{
								if (logLostPackets)
									messageList.add(Base64.replace(797 / 229, "")+streamKey+""+item.rtpTrack.getTrackId()+Base64.replace(-41 - -42, "")+lastSeq+Base64.replace(25 * 13, "")+item.seq);

								// save in the lost items map
								int nextSeq = lastSeq;
								// Records lastSeq up to item.seq-1 as lost; e.g. expected 100 and
								// released 103 records 100, 101 and 102.
								int loopCnt = 0;
								do
								{
									LostPacket lostItem = new LostPacket(nextSeq, currentTime);
									lostBySeq.put(new Integer(nextSeq), lostItem);
									lostQueue.add(lostItem);
									
									nextSeq = (nextSeq + 1) % 0x10000;
									loopCnt++;
								}while(nextSeq != item.seq && loopCnt <= maxLostPackets);
							}
							
							// The next expected number, so 65535 is followed by 0.
							lastSeq = (item.seq + 1) % 0x10000;
							
							
							// tailMap(0) spans every key, so after a wrap the view again covers
							// the whole map.
							if (lastSeq == 0)
								tempPacketsBySeq = packetsBySeq.tailMap(lastSeq);
						}
					}

					// send packets
					if (packetList.size() > 0)
					{
						for(SortedRTPPacket item : packetList)
						{
							// Forwarded outside the lock so that the receiving thread is not
							// blocked by de-packetizer work.
							dePacketizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
						}
						packetList.clear();
					}
					
					// log messages outside sync block
					if (messageList.size() > 0)
					{
						for(String message : messageList)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(message);
						}
						messageList.clear();
					}
					
					// check quit flag
					synchronized(this)
					{
						// Checked both before and after sleeping, so a quit that arrives during
						// sleep ends the thread without another drain pass.
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					
					// sleep and check quit flag again
					sleep(sleepMs);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					
				}
				catch (Exception e)
				{
					// Errors are logged and the loop continues; only a quit request ends the
					// thread.
					WMSLoggerFactory.getLogger(null).error(Base64.replace(127 + 13, "")+streamKey+Base64.replace(40 - 63, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A skipped sequence number and the time it was recorded, used for expiry after lostTimeout.
	 */
	class LostPacket
	{
		int seq = 0;
		long recordedAt = 0;
		
		public LostPacket(int seq, long recordedAt)
		{
			this.seq = seq;
			this.recordedAt = recordedAt;
		}
		
	}
	
	/**
	 * One buffered packet, with everything needed to forward it and to order and age it.
	 */
	class SortedRTPPacket
	{
		int seq = 0;
		SocketAddress socketAddr = null;
		RTPTrack rtpTrack = null;
		byte[] bytes = null;
		int offset = 0;
		int len = 0;
		long arrivalTime = 0;
	}
	
}
