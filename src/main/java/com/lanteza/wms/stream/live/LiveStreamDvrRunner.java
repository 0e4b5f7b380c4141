/*
 * Feeds a live stream's packets and control commands to its DVR recorders on a thread pool.
 * handlePacket, resetTimecodes and close append a PacketHolder to a queue guarded by lock, and
 * submit this runner only when scheduled is false, so at most one run drains the queue at a time
 * and items are handled in arrival order. run takes up to maxCycleCount items per execution, then
 * resubmits itself if work remains. For each item it walks the recorder names captured by
 * setLiveStreamDvrs, reconciles each name against the stream's current recorder, and keeps
 * per-recorder codec and config state in recorderInfos.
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
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;
	
	/**
	 * Command codes carried by PacketHolder; run dispatches on them once per recorder name.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	
	private ThreadPool threadPool = null;
	/**
	 * Last recorder instance seen per name; run puts replacements into this map, which is the same
	 * map passed to setLiveStreamDvrs.
	 */
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Per-recorder codec and config state, created lazily in run and keyed by recorder name;
	 * entries are not removed here.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, LiveStreamDvrRunner.RecorderInfo>();

	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * True from submission until run decides to return; it is read and written only under lock, so
	 * producers and run agree on who resubmits.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Upper bound on loop iterations per run: with 20, a run handles at most 20 queued items
	 * before it gives up its pool thread.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> dvrNames = new ArrayList<String>();
	
	/**
	 * Queue entry holding either a media packet (COMMAND_PACKET) or a bare control command with a
	 * null packet.
	 */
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
	
	/**
	 * A codec of -1 means none seen yet; each send flag means the next packet of that type must be
	 * checked for missing codec config.
	 */
	class RecorderInfo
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
	
	public LiveStreamDvrRunner(IMediaStream stream,ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Snapshots the key set as the list of names run visits; names added to the map later are not
	 * visited until this is called again.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders)
	{
		this.dvrRecorders = dvrRecorders;
		
		dvrNames.clear();
		dvrNames.addAll(dvrRecorders.keySet());
	}

	/**
	 * Queues the reset so that it applies after packets already queued, not immediately.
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
		// The pool call is made outside the lock, and the flag set inside it ensures only one
		// submission.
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
		// Counts iterations of this execution only; a resubmitted run starts again from zero.
		int cycleCount = 0;
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		String streamStr = streams.getAppInstance().getContextStr() + "" + streamName;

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
					// Budget reached: stop even if items remain; the resubmission below picks them
					// up.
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
						// Cleared under the same lock producers use, so an item added after this
						// point makes its producer schedule a new run and is not stranded.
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
					if (ph != null)
					{
						for (String dvrName : dvrNames)
						{
							ILiveStreamDvrRecorder dvr = dvrRecorders.get(dvrName);
							
							// A name with no recorder on the stream is skipped, so the item is
							// dropped for that name.
							ILiveStreamDvrRecorder dvrTest = stream.getDvrRecorder(dvrName);
							if (dvrTest == null)
								continue;
							
							RecorderInfo recorderInfo = recorderInfos.get(dvrName);
							if (recorderInfo == null)
							{
								recorderInfo = new RecorderInfo();
								recorderInfos.put(dvrName, recorderInfo);
							}
							
							// New recorder instance: start it on this stream, cache it, and
							// require codec config before its first media packet.
							if (dvrTest != dvr)
							{
								dvrTest.startStream(stream);
								dvrRecorders.put(dvrName, dvrTest);
								recorderInfo.sendAudioConfig = true;
								recorderInfo.sendVideoConfig = true;
							}
							else if (dvrTest.getStream() != stream)
							{
								// Same recorder, now bound to another stream: clear its state and
								// reset it onto this stream.
								resetRecorder(dvrTest, recorderInfo);
							}
							
							if (ph.command == COMMAND_PACKET)
							{
								// test if the codec has changed (8 = audio, 9 = video)
								boolean codecChanged = false;
								// Other packet types skip codec tracking and config injection and
								// are passed through. Example: audio codec 10 is recorded, then a
								// non-empty audio packet with codec 2 arrives; codecChanged forces
								// a reset, which sets the codec back to -1, so the next audio
								// packet records 2.
								int packetType = ph.packet.getType();
								if (packetType == 8)
								{
									if (ph.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(ph.packet);
										if (recorderInfo.audioCodec < 0)
										{
											recorderInfo.audioCodec = audioCodec;
										}
										else if (recorderInfo.audioCodec != audioCodec)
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
										if (recorderInfo.videoCodec < 0)
										{
											recorderInfo.videoCodec = videoCodec;
										}
										else if (recorderInfo.videoCodec != videoCodec)
										{	
											codecChanged = true;
										}
									}
								}

								if (codecChanged)
								{
									resetRecorder(dvrTest, recorderInfo);
								}

								AMFPacket codecConfigPacket = null;
								// A packet can satisfy only the flag of its own type. The flag is
								// cleared first and set again when the packet is empty or no
								// stored config exists at its timecode, so the check repeats on
								// the next packet of that type. For other codecs, or when the
								// packet is itself the config, nothing is injected.
								if (recorderInfo.sendAudioConfig || recorderInfo.sendVideoConfig)
								{
									if (recorderInfo.sendAudioConfig && packetType == 8)
									{
										recorderInfo.sendAudioConfig = false;
										if (ph.packet.getSize() <= 0)
										{
											// empty packet: check again on the next one
											recorderInfo.sendAudioConfig = true;
										}
										else if (FLVUtils.getAudioCodec(ph.packet) == 10)
										{
											if (!FLVUtils.isAudioCodecConfig(ph.packet))
											{
												// look up the AAC codec config packet
												codecConfigPacket = stream.getAudioCodecConfigPacket(ph.packet.getAbsTimecode());
												if (codecConfigPacket == null)
													recorderInfo.sendAudioConfig = true;
											}
										}
									}
									else if (recorderInfo.sendVideoConfig && packetType == 9)
									{
										recorderInfo.sendVideoConfig = false;
										if (ph.packet.getSize() <= 0)
										{
											// empty packet: check again on the next one
											recorderInfo.sendVideoConfig = true;
										}
										else if (FLVUtils.getVideoCodec(ph.packet) == 7)
										{
											if (!FLVUtils.isVideoCodecConfig(ph.packet))
											{
												// look up the H264 codec config packet
												codecConfigPacket = stream.getVideoCodecConfigPacket(ph.packet.getAbsTimecode());
												if (codecConfigPacket == null)
													recorderInfo.sendVideoConfig = true;
											}
										}
									}
								}
								
								// make sure license is valid
								LicenseHolder licenseHolder = dvrTest.getLicenseHolder();

								if (codecConfigPacket != null)
								{
									// The config is copied into a new packet stamped with the
									// current packet's timecode, so the recorder receives it just
									// before the packet it configures; the stream's stored config
									// packet is not retimed.
									AMFPacket newPacket = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
									newPacket.setAbsTimecode(ph.packet.getAbsTimecode());
									newPacket.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
									if (licenseHolder != null && licenseHolder.isValid())
										dvrTest.handlePacket(stream, newPacket);
								}

								// Packets, injected config included, reach the recorder only while
								// it has a non-null, valid license; codec state above is updated
								// either way.
								if (licenseHolder != null && licenseHolder.isValid())
									dvrTest.handlePacket(stream, ph.packet);
							}
							else if (ph.command == COMMAND_RESETSTREAM)
							{
								resetRecorder(dvrTest, recorderInfo);
							}
							else if (ph.command == COMMAND_CLOSE)
							{
								try
								{
									// Removal is keyed by the stream name; a failure is logged,
									// and the license release below still runs.
									stream.getStreams().removeDvrRecorder(stream.getName());
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(logClass).error(Base64.replace(33 * 47, "") + e.toString());
								}
								
								// release the license held by this recorder
								LicenseHolder licenseHolder = dvrTest.getLicenseHolder();
								if (licenseHolder != null)
								{
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();
									
										int connectionsCurrent = 3;
										BigInteger biS1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(256 / 68, ""));
										BigInteger biS2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(-33 - -38, ""));
										byte [] s1bytes = biS1.toByteArray();
										byte [] s2bytes = biS2.toByteArray();
										byte [] lc2 = null;
										// Copies ModuleConnect.lc and XORs byte i with s1bytes at
										// index (i+11) modulo its length. It then passes the
										// result and the holder to the application's license
										// counter while synchronized on the server's counter for
										// the same argument.
										byte [] lc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc,0,lc,0,ModuleConnect.lc.length);
										for(int i=0;i<lc.length;i++)
										{
											lc[i] ^= s1bytes[(i+11) % s1bytes.length];
										}
										synchronized(Server.getInstance().getLicenseCounter(connectionsCurrent))
										{
											((ApplicationInstance)appInstance).getLicenseCounter(connectionsCurrent).disconnect(licenseHolder, lc);
										}	
										// Recomputes each byte of ModuleConnect.lc XORed with
										// s1bytes at offset 11 and then with s2bytes at offset 8.
										// If any byte differs from lc after disconnect, it logs
										// the values and ends the process with status 1.
										lc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc,0,lc2,0,ModuleConnect.lc.length);
										for(int i=0;i<ModuleConnect.lc.length;i++)
										{
											byte b = lc2[i];
											byte xor1 = lc2[i] ^= s1bytes[(i+11) % s1bytes.length];
											byte xor2 = lc2[i] ^= s2bytes[(i+8) % s2bytes.length];
											if (lc[i] != lc2[i])
											{
												WMSLoggerFactory.getLogger(null).error(Base64.replace(111 + 49, "") + i + 
														JSON.insert("", -34 - -50) + lc[i] + Base64.replace(62 - 43, "") + lc2[i] + JSON.insert("", -40 - 44) + b + "" + xor1 + "" + xor2 + 
														"" + Base64.replace(-7 - 32, "") + s1bytes.length + "" + s2bytes.length + 
														JSON.insert("", 315 / 99) + lc.length + "" + ModuleConnect.lc.length + "" + lc2.length + "");
												System.exit(1);
											}
										}
									}										
							}
						}
					}
				}
				catch (Exception e)
				{
					// A failure while handling one item is logged with its stack trace, and the
					// loop moves on; the item is not retried.
					WMSLoggerFactory.getLogger(logClass).error(Base64.replace(83 + 11, "") + streamStr + JSON.insert("", 1532 / 227) + e.toString());
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.replace(38 + 114, "") + streamStr + Base64.replace(41 * 13, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * State is cleared before the recorder is reset, so config is checked again and codecs are
	 * re-detected for the packets that follow.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder dvrTest, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		dvrTest.resetStream(stream);
	}

	/**
	 * Queued like the other commands, so the close takes effect only after all earlier items are
	 * handled.
	 */
	public void close()
	{
		boolean doSchedule = false;
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (scheduled == false)
			{
				scheduled = true;
				doSchedule = true;
			}
		}
		
		if (doSchedule)
			threadPool.execute(this);		
	}
}
