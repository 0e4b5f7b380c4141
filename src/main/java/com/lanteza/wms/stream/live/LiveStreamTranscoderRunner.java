/*
 * Queues packets, metadata and control commands from one live stream and hands them, in arrival
 * order, to each of the stream's live transcoders on a thread pool. The producer methods each add
 * a PacketHolder to a shared list under a lock and submit this runner only when no run is already
 * pending, so one pool task at a time drains the queue. run() takes items one by one, at most
 * maxCycleCount per task, and resubmits itself if items remain. A TranscoderInfo for each
 * transcoder name tracks the codec ids seen and whether a codec config packet still has to be sent
 * ahead of the media.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
   /**
    * Pool that runs this object; each submission handles one batch of queued items.
    */
   private ThreadPool threadPool = null; 
   private Map<String, ILiveStreamTranscoder> transcoders = null;
   /**
    * Codec state for each transcoder name, created on first use in run() and touched only there,
    * so it is kept outside the lock.
    */
   private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
   /**
    * FIFO queue shared by the producer methods and run(), always read and written under lock.
    */
   private List<PacketHolder> packets = new ArrayList<PacketHolder>();
   /**
    * True from the moment a task is submitted until run() decides to stop with an empty queue; it
    * keeps a second task from being submitted.
    */
   private boolean scheduled = false;
   private Object lock = new Object();
   /**
    * Items handled per task. With 20, cycleCount passes 20 on the 21st pass of the loop, so 20
    * items run before the task returns.
    */
   private int maxCycleCount = 20;
   private IMediaStream stream = null;
   /**
    * Names that run() iterates; each one is looked up on the stream per item, so a name with no
    * transcoder on the stream is skipped.
    */
   private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Copies the key set into transcoderNames, replacing any earlier names.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.transcoders = liveStreamTranscoders;

		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}

	/**
	 * All five enqueue methods follow this pattern: add under the lock, claim the scheduled flag
	 * if it was clear, then submit outside the lock so the pool call never holds it.
	 */
	public void resetTimecodes()
	{
		boolean execute = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(COMMAND_RESETSTREAM));

			if (scheduled == false)
			{
				scheduled = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	/**
	 * The timecode and keyframe flag travel in the holder and are passed to each transcoder's
	 * handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket metaDataPacket, long absTimecode, boolean keyframe)
	{
		boolean execute = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(metaDataPacket, absTimecode, keyframe));

			if (scheduled == false)
			{
				scheduled = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	public void handlePacket(AMFPacket packet)
	{
		boolean execute = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(packet));

			if (scheduled == false)
			{
				scheduled = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	public void close()
	{
		boolean execute = false;
		synchronized (lock)
		{
			packets.add(new PacketHolder(COMMAND_CLOSE));

			if (scheduled == false)
			{
				scheduled = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	public void shutdown()
	{
		boolean execute = false;
		synchronized (lock)
		{
			packets.add(new PacketHolder(COMMAND_SHUTDOWN));

			if (scheduled == false)
			{
				scheduled = true;
				execute = true;
			}
		}
		if (execute)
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
		int cycleCount = 0;
		String streamName = stream.getName();
		String appInstName = stream.getStreams().getAppInstance().getContextStr() + "" + streamName;

		while (true)
		{
			try
			{
				PacketHolder packet = null;

				boolean removeFromQue = false;
				boolean needReschedule = false;

				synchronized(lock)
				{

					// Counted before the queue check, so the limit ends the task even while items
					// are still waiting.
					cycleCount++;
					if (cycleCount > maxCycleCount)
						removeFromQue = true;

					else if (packets.size() > 0)
					{
						packet = packets.remove(0);
					}
					else
						removeFromQue = true;

					// Clearing and re-claiming the flag happen under the same lock a producer
					// uses, so an item added now either submits a task itself or is picked up by
					// needReschedule; neither path leaves it waiting.
					if (removeFromQue)
					{
						scheduled = false;
						if (packets.size() > 0)
						{
							needReschedule = true;
							scheduled = true;
						}
					}
				}

				// A fresh task continues the remaining items while this one returns and frees its
				// pool thread.
				if (needReschedule)
					threadPool.execute(this);

				if (removeFromQue)
					return;

				try
				{
					if (packet != null)
					{	
						// Each queued item goes to every named transcoder in list order before the
						// next item is taken.
						for (String transcoderName : transcoderNames)
						{
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
							if (liveStreamTranscoder == null)
								continue;

							TranscoderInfo info = transcoderInfos.get(transcoderName);
							if (info == null)
							{
								info = new TranscoderInfo();
								transcoderInfos.put(transcoderName, info);
							}

							if (packet.type == COMMAND_PACKET)
							{	
								boolean resetTranscoder = false;

								// Values 8 and 9 are the FLV tag types tested below.
								int packetType = packet.packet.getType();

								// 8: audio packet
								if (packetType == 8)
								{		
									if (packet.packet.getSize() > 0)
									{
										int curCodecId = FLVUtils.getAudioCodec(packet.packet);
										// The first non-empty packet records the codec id. A
										// different id later resets the transcoder, which sets the
										// id back to -1, so the next audio packet records the new
										// id. Example: codec 10, then codec 2, gives a reset, and
										// the packet after that stores 2.
										if (info.audioCodec < 0)
											info.audioCodec = curCodecId;
										else if (info.audioCodec != curCodecId)
											resetTranscoder = true;
									}
								}
								// 9: video packet
								else if (packetType == 9)
								{		
									if (packet.packet.getSize() > 0)
									{
										int curCodecId = FLVUtils.getVideoCodec(packet.packet);
										if (info.videoCodec < 0)
											info.videoCodec = curCodecId;
										else if (info.videoCodec != curCodecId)
											resetTranscoder = true;
									}
								}

								if (resetTranscoder)
									resetTranscoder(liveStreamTranscoder, info);

								// After a start or reset, the first non-empty AAC audio or H.264
								// video packet that is not itself a config packet pulls the stored
								// config for its timecode to send first. Empty packets, or no
								// stored config, leave the flag set to try again; other codecs
								// just clear it.
								AMFPacket tempPacket = null;
								if (info.audioConfigNeeded || info.videoConfigNeeded)
								{
									if (info.audioConfigNeeded && packetType == 8)
									{
										info.audioConfigNeeded = false;

										if (packet.packet.getSize() <= 0)
										{
											info.audioConfigNeeded = true;
										}
										// 10: AAC
										else if (FLVUtils.getAudioCodec(packet.packet) == 10)
										{
											if (!FLVUtils.isAudioCodecConfig(packet.packet))
											{
												tempPacket = stream.getAudioCodecConfigPacket(packet.packet.getAbsTimecode());
												if (tempPacket == null)
													info.audioConfigNeeded = true;
											}
										}
									}
									else if (info.videoConfigNeeded && packetType == 9)
									{
										info.videoConfigNeeded = false;

										if (packet.packet.getSize() <= 0)
										{
											info.videoConfigNeeded = true;
										}
										// 7: H.264
										else if (FLVUtils.getVideoCodec(packet.packet) == 7)
										{
											if (!FLVUtils.isVideoCodecConfig(packet.packet))
											{
												tempPacket = stream.getVideoCodecConfigPacket(packet.packet.getAbsTimecode());
												if (tempPacket == null)
													info.videoConfigNeeded = true;
											}
										}
									}
								}

								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();


								if (tempPacket != null)
								{
									// A new packet is built so the stored config keeps its own
									// timecode while the copy gets the current packet's timecode
									// and reaches the transcoder right before it.
									AMFPacket codecPacket = new AMFPacket(tempPacket.getType(), tempPacket.getSrc(), tempPacket.getSize());
									codecPacket.setAbsTimecode(packet.packet.getAbsTimecode());
									codecPacket.addData(tempPacket.getData(), 0, tempPacket.getSize());
									if (lh != null && lh.isValid())
										liveStreamTranscoder.handlePacket(stream, codecPacket);
								}
								
								// Without a license holder that reports valid, the item is dropped
								// for this transcoder, and so are the other calls made to it
								// below.
								if (lh != null && lh.isValid())
									liveStreamTranscoder.handlePacket(stream, packet.packet);
							}
							else if (packet.type == COMMAND_ONMETADATA)
							{
								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
								if (lh != null && lh.isValid())
									liveStreamTranscoder.handleOnMetadata(stream, packet.packet, packet.timecode, packet.keyframe);
							}
							else if (packet.type == COMMAND_RESETSTREAM)
							{
								// Clears codec state and config flags and resets the transcoder on
								// the stream.
								resetTranscoder(liveStreamTranscoder, info);
							}
							else if (packet.type == COMMAND_CLOSE)
							{
								try
								{
									// State is cleared first so that, if the stream starts again,
									// config packets are sent once more. A failure is logged and
									// the loop goes on to the next transcoder.
									info.reset();
									LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
									if (lh != null && lh.isValid())
										liveStreamTranscoder.close(stream);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class) .error(Base64.replace(19, "") + e.toString());
								}
							}
							else if (packet.type == COMMAND_SHUTDOWN)
							{
								try
								{
									info.reset();
									LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
									if (lh != null && lh.isValid())
									{
										// After shutting down, the application instance is told
										// the transcoder is gone; both calls need a valid license
										// holder.
										liveStreamTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.insert("", 48) + e.toString());
								}

								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
								if (lh != null)
								{
									try
									{
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();

										int maxLicenseCount = 1;
										BigInteger sbi = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(4, ""));
										BigInteger sbi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(62, ""));

										byte[] pk = sbi.toByteArray();
										byte[] ifir = sbi2.toByteArray();

										byte[] lb = null;
										byte[] lcLic1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lcLic1, 0, ModuleConnect.lc.length);

										for(int i=0; i<lcLic1.length; i++)
											lcLic1[i] ^= pk[(i+11)%pk.length];

										synchronized(Server.getInstance().getLicenseCounter(maxLicenseCount))
										{
											ApplicationInstance applicationInstance = (ApplicationInstance)appInstance;
											applicationInstance.getLicenseCounter(maxLicenseCount).disconnect(lh, lcLic1);
										}


										byte[] lcLic2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lcLic2, 0, ModuleConnect.lc.length);

										for(int i=0; i<ModuleConnect.lc.length; i++)
										{
											byte aByte = lcLic2[i];
											lcLic2[i] ^= pk[(i+11)%pk.length];
											byte bByte = lcLic2[i];
											lcLic2[i] ^= ifir[(i+8)%ifir.length];
											byte cByte = lcLic2[i];
											if (lcLic1[i] != lcLic2[i])
											{
												WMSLoggerFactory.getLogger(null).error(Base64.replace(4, "") + i + JSON.insert("", 3) + lcLic1[i] + JSON.insert("", 42) + lcLic2[i] + JSON.insert("", -74) + aByte+""+bByte+""+cByte + "" + Base64.replace(6, "") + pk.length+""+ifir.length + JSON.insert("", 2079) + lcLic1.length+""+ModuleConnect.lc.length+""+lcLic2.length+"");
												System.exit(1);
											}
										}

									}catch(Exception e)
									{}
								}

								try
								{
									BigInteger sbi = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 18));
									BigInteger sbi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(170, ""));

									byte[] pk = sbi.toByteArray();
									byte[] ifir = sbi2.toByteArray();

									byte[] lcLic1 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lcLic1, 0, ModuleConnect.lc.length);

									for(int i=0; i<lcLic1.length; i++)
										lcLic1[i] ^= pk[(i+11)%pk.length];


									// Removes this transcoder from the server's registry.
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, lcLic1);
									if (lcLic1 != null)
									{
										byte[] lcLic2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lcLic2, 0, ModuleConnect.lc.length);

										for(int i=0; i<ModuleConnect.lc.length; i++)
										{
											lcLic2[i] ^= pk[(i+11)%pk.length];
											lcLic2[i] ^= ifir[(i+13)%ifir.length];
											if (lcLic2[i] != lcLic1[i])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.insert("", 4) + lcLic1[i] + "" + lcLic2[i]);
												System.exit(1);
											}
										}
									}
								}catch(Exception e)
								{}


							}
						}

					}
				}catch (Exception e)
				{
					// A failure on one item is logged and the loop moves to the next item; the
					// outer catch keeps the loop alive after errors in queue handling.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.insert("", 139) + e.toString());
				}

			}catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.replace(-74, "") + e.toString());
			}


		}
	}

	/**
	 * Used both for a codec change inside the packet path and for the reset command.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo info)
	{
		info.reset();
		LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
		if (lh != null && lh.isValid())
			liveStreamTranscoder.resetStream(stream);
	}

	/**
	 * Codes stored in PacketHolder.type to pick the branch in run().
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	/**
	 * Queue entry; packet stays null for reset, close and shutdown, and timecode and keyframe are
	 * used only for metadata.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean keyframe = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}

		public PacketHolder(AMFPacket packet, long timecode, boolean keyframe)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.keyframe = keyframe;
			this.type = COMMAND_ONMETADATA;
		}
	}

	/**
	 * Codec ids of -1 mean no packet of that kind has been seen since the last reset.
	 */
	class TranscoderInfo
	{
		boolean audioConfigNeeded = true;
		boolean videoConfigNeeded = true;

		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			audioConfigNeeded = true;
			videoConfigNeeded = true;

			audioCodec = -1;
			videoCodec = -1;
		}
	}

}
