/*
 * Feeds a live stream's packets and timecode resets to its live stream packetizers on a thread
 * pool. handlePacket and resetTimecodes queue a PacketHolder under lock and submit this runner
 * only when scheduled is false. run drains up to maxCycleCount items per execution and resubmits
 * itself if items remain. Each item goes to every packetizer name captured by
 * setLiveStreamPacketizers, after the packetizer instance and its start stream are reconciled;
 * per-packetizer codec and config state lives in transcoderInfos.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	
	private ThreadPool threadPool = null;
	/**
	 * Cached packetizer per name; run writes replacements into this map, which is the map passed
	 * to setLiveStreamPacketizers.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Created lazily per packetizer name; holds codecs (-1 means unknown) and whether codec config
	 * still has to be checked.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, LiveStreamPacketizerRunner.TranscoderInfo>();

	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * Guarded by lock; true from submission until run decides to return, which keeps a single run
	 * active.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	private List<String> packetizerNames = new ArrayList<String>();
	
	class PacketHolder
	{
		AMFPacket packet = null;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}
	
	class TranscoderInfo
	{
		boolean sendAudioConfig = true;
		boolean sendVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			sendAudioConfig = true;
			sendVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;	
		}
	}
	
	public LiveStreamPacketizerRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	/**
	 * The name list is a snapshot of the keys at call time and fixes which packetizers run visits.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}

	/**
	 * The reset is ordered after packets already queued.
	 */
	public void resetTimecodes()
	{
		boolean doSchedule = false;
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (scheduled == false)
			{
				scheduled = true;
				doSchedule = true;
			}
		}
		if (doSchedule)
			threadPool.execute(this);
	}

	public void handlePacket(AMFPacket packet)
	{
		boolean doSchedule = false;
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(packet));
			if (scheduled == false)
			{
				scheduled = true;
				doSchedule = true;
			}
		}
		
		if (doSchedule)
			threadPool.execute(this);
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		// Iteration budget for this execution only.
		int cycleCount = 0;
		String streamName = mediaStream.getName();
		MediaStreamMap streams = mediaStream.getStreams();
		String streamStr = streams.getAppInstance().getContextStr() + "" + streamName;
		// Looked up once per execution. If the stream map does not hold this same instance under
		// the name, items dequeued in this run are discarded.
		IMediaStream mediaStreamTest = streams.getStream(streamName);
		
		while(true)
		{
			try
			{
				PacketHolder ph = null;
				boolean doSchedule = false;
				boolean doReturn = false;
				synchronized (lock)
				{
					cycleCount++;
					// After maxCycleCount items the run stops; remaining items lead to the
					// resubmission below.
					if (cycleCount > maxCycleCount)
					{
						doReturn = true;
					}
					else if (packetHolders.size() > 0)
					{
						ph = packetHolders.remove(0);
					}
					else
					{
						doReturn = true;
					}
					
					if (doReturn)
					{
						// Cleared under lock, so a producer adding an item concurrently either
						// sees false and schedules a run, or its item is seen here and
						// rescheduled.
						scheduled = false;
						if (packetHolders.size() > 0)
						{
							scheduled = true;
							doSchedule = true;
						}
					}
				}
				
				if (doSchedule)
					threadPool.execute(this);

				if (doReturn)
					return;
				
				try
				{
					if (mediaStream == mediaStreamTest && ph != null)
					{
						for (String packetizerName : packetizerNames)
						{
							ILiveStreamPacketizer packetizer = packetizers.get(packetizerName);
							
							// A null result means no packetizer exists for this name right now,
							// and the item is skipped for it.
							ILiveStreamPacketizer packetizerTest = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
							if (packetizerTest == null)
								continue;
							
							TranscoderInfo transcoderInfo = transcoderInfos.get(packetizerName);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(packetizerName, transcoderInfo);
							}
							
							// A non-null result other than this stream leads to a reset. Otherwise
							// a changed instance is started on this stream and cached, and codec
							// config is required again.
							IMediaStream tmpStream = packetizerTest.getAndSetStartStream(mediaStream);
							if (tmpStream != null && tmpStream != mediaStream)
							{
								// packetizer was started with a different stream
								resetPacketizer(packetizerTest,transcoderInfo);
							}
							else if (packetizerTest != packetizer)
							{
								// Start stream if the packetizer instance changes
								packetizerTest.startStream(mediaStream);
								packetizers.put(packetizerName, packetizerTest);
								transcoderInfo.sendAudioConfig = true;
								transcoderInfo.sendVideoConfig = true;
							}
							
							if (ph.command == COMMAND_PACKET)
							{
								// test if the codec has changed (8 = audio, 9 = video)
								boolean codecChanged = false;
								// Example: video codec 7 is recorded, then a non-empty video
								// packet with another codec arrives. The packetizer is reset, the
								// codecs return to -1, and the following video packet records the
								// new codec. Empty packets are not inspected.
								int packetType = ph.packet.getType();
								if (packetType == 8)
								{
									if (ph.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(ph.packet);
										if (transcoderInfo.audioCodec < 0)
										{
											transcoderInfo.audioCodec = audioCodec;
										}
										else if (transcoderInfo.audioCodec != audioCodec)
										{
											codecChanged = true;
										}
									}
								}
								else if (packetType == 9)
								{
									if (ph.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(ph.packet);
										if (transcoderInfo.videoCodec < 0)
										{
											transcoderInfo.videoCodec = videoCodec;
										}
										else if (transcoderInfo.videoCodec != videoCodec)
										{	
											codecChanged = true;
										}
									}
								}

								if (codecChanged)
								{
									resetPacketizer(packetizerTest,transcoderInfo);
								}

								AMFPacket codecConfigPacket = null;
								// Only the flag that matches the packet type is handled. It stays
								// set when the packet is empty or no stored config exists at the
								// packet's timecode, so the next packet of that type tries again.
								if (transcoderInfo.sendAudioConfig || transcoderInfo.sendVideoConfig)
								{
									if (transcoderInfo.sendAudioConfig && packetType == 8)
									{
										transcoderInfo.sendAudioConfig = false;
										if (ph.packet.getSize() <= 0)
										{
											// empty packet: check again on the next one
											transcoderInfo.sendAudioConfig = true;
										}
										else if (FLVUtils.getAudioCodec(ph.packet) == 10)
										{
											// AAC: send the codec config packet first
											if (!FLVUtils.isAudioCodecConfig(ph.packet))
											{
												codecConfigPacket = mediaStream.getAudioCodecConfigPacket(ph.packet.getAbsTimecode());
												if (codecConfigPacket == null)
													transcoderInfo.sendAudioConfig = true;
											}
										}
									}
									else if (transcoderInfo.sendVideoConfig && packetType == 9)
									{
										transcoderInfo.sendVideoConfig = false;
										if (ph.packet.getSize() <= 0)
										{
											// empty packet: check again on the next one
											transcoderInfo.sendVideoConfig = true;
										}
										else if (FLVUtils.getVideoCodec(ph.packet) == 7)
										{
											// H264: send the codec config packet first
											if (!FLVUtils.isVideoCodecConfig(ph.packet))
											{
												codecConfigPacket = mediaStream.getVideoCodecConfigPacket(ph.packet.getAbsTimecode());
												if (codecConfigPacket == null)
													transcoderInfo.sendVideoConfig = true;
											}
										}
									}
								}
								
								if (codecConfigPacket != null)
								{
									// A copy stamped with the current timecode goes to the
									// packetizer just before the media packet.
									AMFPacket newPacket = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
									newPacket.setAbsTimecode(ph.packet.getAbsTimecode());
									newPacket.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
									packetizerTest.handlePacket(mediaStream, newPacket);
								}

								// Every packet that gets this far is delivered, whatever the
								// config lookup found.
								packetizerTest.handlePacket(mediaStream, ph.packet);
							}
							else if (ph.command == COMMAND_RESETSTREAM)
							{
								resetPacketizer(packetizerTest,transcoderInfo);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Errors for an item are logged and the item is dropped; the loop continues.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.replace(51 * 11, "") + streamStr + Base64.replace(-24 - -28, "") + e.toString());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.insert("", 30 - -18) + streamStr + Base64.replace(-52 - 56, "") + e.toString());
			}
		}
	}

	/**
	 * State is cleared before resetStream, so config and codecs are set up again for later
	 * packets.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer,TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		packetizer.resetStream(mediaStream);
	}
}
