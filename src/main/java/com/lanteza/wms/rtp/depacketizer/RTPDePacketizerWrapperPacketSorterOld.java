/*
 * Delays RTP packets on the stream's own timestamp clock and forwards them to a wrapped
 * de-packetizer from a daemon thread. handleRTPPacket converts each packet's RTP timestamp to
 * milliseconds and stores it in a sorted map keyed by the RTPSequence counter; that map's monitor
 * is shared with PacketSender. The sender maps wall-clock time onto the stream timeline through
 * startWallTime and startTimecode, then releases the lowest-key packet once its timestamp plus
 * delayMs has passed. When a packet drifts beyond resyncThresholdMs, the sender re-anchors the
 * timeline and drops the packets that are still far off. setDePacketizer must precede all other
 * calls.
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
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	
	
	/**
	 * Static, so shared by every instance; it is added to each raw timestamp before the
	 * millisecond conversion.
	 */
	public static long debugTSOffset = 0;

	
	private IRTPDePacketizer dePacketizer = null;
	
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	private SortedMap<Long,PacketItem> packetsBySeq = new TreeMap<Long,PacketItem>();
	
	private long startWallTime = -1;
	private long startTimecode = -1;
	private int delayMs = 500;
	private int sleepMs = 10;
	private int resyncThresholdMs = 2000;
	private boolean logSeqGaps = false;
	
	private WMSProperties properties = new WMSProperties();
	private String streamKey = "";
	private boolean needsStreamInfo = true;
	
	
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(JSON.insert("", 12 - -5)+offset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = offset;
	}
	
	
	public WMSProperties getProperties()
	{
		// Returns the wrapped de-packetizer's properties, not this wrapper's copy that init reads.
		return dePacketizer.getProperties();
	}

	/**
	 * Timestamp span in ms between the lowest-key and highest-key entries; it is -1 when the map
	 * is empty and can be negative if timestamps fall as keys rise.
	 */
	public long getPacketMapDuration()
	{
		long tcDelta = -1;
		
		synchronized(packetsBySeq)
		{
			if (packetsBySeq.size() > 0)
			{
				PacketItem packetItem1 = packetsBySeq.get(packetsBySeq.firstKey());
				PacketItem packetItem2 = packetsBySeq.get(packetsBySeq.lastKey());
				tcDelta = packetItem2.adjTimecode - packetItem1.adjTimecode;
			}
		}
		
		return tcDelta;
	}
	
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}
	
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] packet, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, packet, offset, length);
	}
	
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte packet[], int offset, int length)
	{
		sequence.handleRTPPacket(rtpTrack, packet, offset, length);
		long timecode = BufferUtils.byteArrayToLong(packet, offset+4, 4);
		// The timestamp is header bytes 4 to 7; e.g. 180000 at timescale 90000 with no offset
		// gives 2000 ms.
		long timecodeMs = Math.round((timecode + debugTSOffset) * 1000.0 / rtpTrack.getTimescale());
		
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
		}			
			
		// The first packet anchors the timeline to now, so with delayMs 500 it becomes due about
		// 500 ms later; the sender is started only here.
		if (startWallTime == -1)
		{
			startWallTime = System.currentTimeMillis();
			startTimecode = timecodeMs;

			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(JSON.insert("", 245 / 62));
			packetSender.start();
		}
		
		PacketItem item = new PacketItem();
		item.socketAddr = socketAddr;
		item.rtpTrack = rtpTrack;
		item.bytes = packet;
		item.offset = offset;
		item.len = length;
		item.adjTimecode = timecodeMs;
		// Read after the counter has seen this packet. The same value is the map key, so a
		// repeated value replaces the earlier entry.
		item.seq = sequence.longValue();
		
		
		synchronized(packetsBySeq)
		{
			packetsBySeq.put(new Long(sequence.longValue()), item);
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);
		
		// Read from this wrapper's copy, filled by setProperties.
		delayMs = properties.getPropertyInt(Base64.replace(43 - 6, ""), delayMs);
		sleepMs = properties.getPropertyInt(JSON.insert("", 67 + 56), sleepMs);
		resyncThresholdMs = properties.getPropertyInt(Base64.replace(63 - 3, ""), resyncThresholdMs);
		logSeqGaps = properties.getPropertyBoolean(Base64.replace(230 / 57, ""), logSeqGaps);

		
		WMSLoggerFactory.getLogger(null).info(Base64.replace(28 + 51, "") + delayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.replace(59 * 15, "") + sleepMs);
		WMSLoggerFactory.getLogger(null).info(JSON.insert("", 59 * 25) + logSeqGaps);
	}
	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (packetSender != null)
		{
			packetSender.quit();
		}
		packetSender = null;
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		
		/**
		 * Updated only while logSeqGaps is on.
		 */
		private long lastSeq = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		public void run()
		{
			while(true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					// Current position on the stream timeline: elapsed wall time added to the
					// anchoring timestamp.
					long timecodeTime = startTimecode + (currentTime - startWallTime);
					
					
					boolean resync = false;
					String track = null;
					
					while(true)
					{
						PacketItem item = null;
						Long key = null;
						synchronized(packetsBySeq)
						{
							if (packetsBySeq.size() != 0)
							{
								key = packetsBySeq.firstKey();
								item = packetsBySeq.get(key);
								// The default limit is 2500 ms. E.g. adjTimecode 10000 against
								// timeline 4000 gives 6500, which re-anchors the timeline to 10500
								// so this packet becomes due as the clock advances.
								long tcDelta = Math.abs(item.adjTimecode + delayMs - timecodeTime);
								if (tcDelta > resyncThresholdMs + delayMs)
								{
									
									WMSLoggerFactory.getLogger(null).warn(Base64.replace(65 + 12, "")+streamKey+""+item.rtpTrack.getTrackId()+Base64.replace(25 * 7, "")+tcDelta);
									
									
									startWallTime = System.currentTimeMillis();
									startTimecode = item.adjTimecode + delayMs;
									resync = true;
									track = item.rtpTrack.getTrackId();
									item = null;
									
								}
								else if (item.adjTimecode + delayMs >= timecodeTime)
								{
									item = null;
								}
								else
								{
									packetsBySeq.remove(key);
								}
							}
						}
						
						if (item == null)
							break;
						
						item.rtpTrack.getRTPStream().touch();
						
						// The de-packetizer runs under the stream's lock after touch() is called
						// on the stream.
						synchronized(item.rtpTrack.getRTPStream().getStreamLock())
						{
							dePacketizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
							if (logSeqGaps)
							{
								// A gap is logged when a key is not exactly one past the previous
								// forwarded key.
								if (lastSeq != -1 && item.seq != lastSeq+1)
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(11 * 11, "")+streamKey+""+item.rtpTrack.getTrackId()+JSON.insert("", 456 / 75)+lastSeq+Base64.replace(-20 - -36, "")+item.seq);
								lastSeq = item.seq;
							}
						}

						
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								// This break leaves only the drain loop; the quit check later in
								// the pass ends the thread.
								break;
							}
						}
					}
					
					if (resync == true)
					{
						
						// After a re-anchor, every packet at least threshold plus delayMs from the
						// new timeline is discarded. Keys are copied under the lock first, so
						// removal can proceed one entry at a time.
						int droppedCnt = 0;
						
						List<Long> seqList = new ArrayList<Long>();
						synchronized(packetsBySeq)
						{
							seqList.addAll(packetsBySeq.keySet());
						}
						
						// The new anchor evaluated at this pass's start time.
						long adjTime = startTimecode + (currentTime - startWallTime);

						Iterator<Long> seqIter = seqList.iterator();
						while(seqIter.hasNext())
						{
							Long seq = seqIter.next();

							PacketItem item = packetsBySeq.get(seq);
							if (item != null)
							{
								long tcDelta = Math.abs(item.adjTimecode + delayMs - adjTime);
								if (tcDelta >= resyncThresholdMs + delayMs)
								{
									synchronized(packetsBySeq)
									{
										packetsBySeq.remove(seq);
										droppedCnt++;
									}
								}
							}
						}
						
						if (droppedCnt > 0)
						{
						
							// The remaining count is read under the lock after the removals, for
							// the log line.
							int remainingCnt = 0;
							synchronized(packetsBySeq)
							{
								remainingCnt = packetsBySeq.size();
							}
						
							WMSLoggerFactory.getLogger(null).warn(Base64.replace(-17 - 61, "")+streamKey+""+track+JSON.insert("", 61 - -33)+droppedCnt+JSON.insert("", 934 / 190)+remainingCnt);
						}
					}
					
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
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
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 1028 / 201)+streamKey+JSON.insert("", 186 / 52)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	
}
