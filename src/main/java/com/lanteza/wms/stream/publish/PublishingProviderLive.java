/*
 * Relays packets from a live stream in the application instance to a Publisher. Each play call
 * polls the stream's buffered play packets and forwards only those with sequence numbers newer
 * than lastSeq. The constructor and the first play call fix the starting sequence and the base
 * timecode lastTimecode, and writePacket rebases every packet onto that base plus timeOffset.
 * State such as lastSeq, waitingForKeyFrame and the one-shot metadata and codec-config flags
 * persists across calls, so one instance serves one continuous publish. With
 * startOnPreviousKeyFrame set, playback starts at a buffered keyframe and the newest video is held
 * back by a matching lead.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	private long timeOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet forwarded; play sends only packets after it, counting on
	 * consecutive sequence numbers in the buffer.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode that maps to output time zero (plus timeOffset); writePacket drops
	 * anything earlier.
	 */
	private long lastTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While true, non-keyframe video is skipped; it starts true and is set again when the buffer
	 * has moved past lastSeq.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	private long duration = 0;
	private boolean keepPlaying = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Amount of video, in summed timecode gaps, that followed the chosen start keyframe; play
	 * keeps that much of the newest video unsent.
	 */
	private long keyFrameLeadTime = 0;
	private boolean stopIfStreamMissing = true;

	/**
	 * Presets lastSeq and lastTimecode from the newest buffered packet; if the stream is absent or
	 * empty it returns early, leaving them at -1 and debugEnabled false, and the first play call
	 * sets the position instead.
	 */
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		IMediaStream mediaStream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (mediaStream == null)
			return;

		List<AMFPacket> playPackets = mediaStream.getPlayPackets();
		if (playPackets.size() == 0)
			return;

		AMFPacket packet = playPackets.get(playPackets.size()-1);
		this.lastSeq = packet.getSeq();
		this.lastTimecode = packet.getAbsTimecode();

		this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{

	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();

		long timeNow = System.currentTimeMillis();

		if (playStartTime<0)
			playStartTime = timeNow;

		// Once duration milliseconds of wall time have passed since the first call, keepPlaying
		// becomes false; nothing sets it back, so later calls also return false.
		if (duration > 0 && (timeNow - playStartTime) >= duration)
			keepPlaying = false;
		else
		{
			IMediaStream mediaStream = streams.getStream(this.streamName);
			if (mediaStream == null)
			{
				// With stopIfStreamMissing false, a missing stream just yields no output and play
				// keeps returning true.
				if (stopIfStreamMissing)
					keepPlaying = false;
			}
			else
			{
				List<AMFPacket> playPackets = mediaStream.getPlayPackets();
				if (playPackets.size() > 0)
				{
					if (realTimeStartTime < 0)
						realTimeStartTime = timeNow;

					// The first call with buffered packets picks the start: by default the newest
					// packet, preceded by the stream's last keyframe; with
					// startOnPreviousKeyFrame, the newest keyframe reached within
					// startOnPreviousBufferTime of walked-back video.
					if (firstPlay)
					{
						AMFPacket packet = playPackets.get(playPackets.size()-1);
						AMFPacket lastKeyFrame = mediaStream.getLastKeyFrame();
						if (startOnPreviousKeyFrame)
						{
							AMFPacket keyFrame = null;
							long lastTimecode = -1;
							long bufferedTime = 0;
							// walk back through the buffered video looking for a keyframe within the buffer time
							for (int i=playPackets.size() - 1;i>=0;i--)
							{
								AMFPacket tmp = playPackets.get(i);
								if (tmp == null)
									continue;
	
								if (tmp.getType() != 9)
									continue;
								
								long timecode = tmp.getAbsTimecode();
	
								if (lastTimecode >= 0)
								{
									// negative gaps count as zero, large jumps as a single frame
									long diffTimecode = lastTimecode - timecode;
									if (diffTimecode < 0)
										diffTimecode = 0;
									if (diffTimecode > 1500)
										diffTimecode = 33;
									bufferedTime+=diffTimecode;
									if (bufferedTime>=startOnPreviousBufferTime)
										break;
								}

								lastTimecode = timecode;
	
								if (FLVUtils.isVideoKeyFrame(tmp))
								{
									keyFrame = tmp;
									
									packet = keyFrame;
									lastKeyFrame = null;
									
									// measure how much video follows the keyframe
									bufferedTime = timecode;
									lastTimecode = timecode;
									for (int j=i+1;j<playPackets.size();j++)
									{
										tmp = playPackets.get(j);
										if (tmp == null || tmp.getType() != 9)
											continue;
										
										long nextTimecode = tmp.getAbsTimecode();
										
										long diffTimecode = nextTimecode - lastTimecode;
										if (diffTimecode < 0)
											diffTimecode = 0;
										if (diffTimecode > 1500)
											diffTimecode = 33;
										bufferedTime+=diffTimecode;
										lastTimecode = nextTimecode;
									}
									
									// Example: a keyframe at 10000 followed by video at 10033 and
									// 10066 gives bufferedTime 10066 and a lead of 66.
									keyFrameLeadTime = bufferedTime - timecode;
									break;
								}
							}
						}
						
						if (packet != null)
						{
							// Setting lastSeq one below the start packet makes the loop below send
							// that packet too.
							lastSeq = packet.getSeq()-1;
							lastTimecode = packet.getAbsTimecode();
						}
						// Only on the default path: an empty audio packet and the last keyframe go
						// out at output time zero, so a picture arrives before the newest packets;
						// waitingForKeyFrame stays true, so following non-key video is still
						// skipped until a keyframe.
						if (lastKeyFrame != null)
						{
							writePacket(mediaStream, publisher, null, lastTimecode);
							writePacket(mediaStream, publisher, lastKeyFrame, lastTimecode);
						}
						firstPlay = false;
					}

					AMFPacket packet = playPackets.get(playPackets.size()-1);
					if (packet.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.insert("hh|lkza", 127 + 60) + playPackets.size() + ":" + packet.getSeq() + ":" + lastSeq);
						
						
						// Example: 100 buffered packets, newest seq 1050 and lastSeq 1045 give
						// startPos 95, so indices 95..99 (seqs 1046..1050) are sent. If more
						// packets arrived than the buffer holds, startPos goes negative, sending
						// restarts at index 0 and video waits for a keyframe.
						int startPos = (int)(playPackets.size() - (packet.getSeq() - lastSeq));
						if (startPos < 0)
						{
							waitingForKeyFrame = true;
							startPos = 0;
						}
						
						int endPos = playPackets.size();
						
						// hold back the newest packets so that the keyframe lead time stays buffered
						if (keyFrameLeadTime>0)
						{
							long lastTc = -1;
							long bTime = 0;
							for (int i=playPackets.size() - 1;i>=0;i--)
							{
								AMFPacket tmp = playPackets.get(i);
								if (tmp == null)
									continue;
	
								if (tmp.getType() != 9)
									continue;
								
								long tc = tmp.getAbsTimecode();
	
								if (lastTc >= 0)
								{
									long dTc = lastTc - tc;
									if (dTc < 0)
										dTc = 0;
									if (dTc > 1500)
										dTc = 33;
									bTime+=dTc;
									// Example with lead 66 and video at 20000, 20033, 20066
									// (newest): 20033 adds 33, under 65, so endPos moves to just
									// after it; 20000 brings the total to 66 and stops the walk,
									// leaving 20066 for a later call.
									if (bTime>=keyFrameLeadTime-1)
										break;
									endPos = i+1;
								}
									
								lastTc = tc;
							}
						}
						
						for (int i=startPos;i<endPos;i++)
						{
							// Skip video until a keyframe arrives.
							AMFPacket packet1 = playPackets.get(i);
							if (waitingForKeyFrame && packet1.getType() == 9)
							{
								if (FLVUtils.isVideoKeyFrame(packet1))
									waitingForKeyFrame = false;
								else
									continue;
							}

							writePacket(mediaStream, publisher, packet1, -1);
							// Updated only for written packets, so held-back packets past endPos
							// and trailing skipped video are looked at again on the next call.
							lastSeq = packet1.getSeq();
						}
					}
				}
			}
		}

		return keepPlaying;
	}
	
	/**
	 * Sends one packet, or for a null packet an empty audio tag, at its timecode minus
	 * lastTimecode plus timeOffset; a non-negative packetTimecode replaces the packet's own.
	 * Example: lastTimecode 5000, packet at 5033 and timeOffset 1000 give 1033.
	 */
	final private void writePacket(IMediaStream mediaStream, Publisher publisher, AMFPacket packet, long packetTimecode)
	{
		long timecode = 0;
		
		if (packetTimecode < 0)
			timecode = packet.getAbsTimecode();
		else
			timecode = packetTimecode;
		
		timecode = timecode - lastTimecode;
		if (timecode < 0)
			return;
		
		timecode+=timeOffset;
		
		if (metadataPending)
		{
			// Metadata from the stream's provider goes out ahead of the first packet; errors are
			// logged and the pending flag still clears, so it is tried only once.
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaProvider = mediaStream.getMetaDataProvider();
					if (metaProvider != null)
					{
						List<AMFPacket> metaList = new ArrayList<AMFPacket>();
						metaProvider.onStreamStart(metaList,packetTimecode);
						for(AMFPacket amfPacket:metaList)
						{
							if (amfPacket != null && amfPacket.getSize() > 0)
							{
								byte[] data = amfPacket.getData();
								if (data != null)
								{
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.insert("omsc\\ggGnxljndpO)4qwc\"", 211 / 70) + timecode);
									publisher.addDataData(data, data.length, timecode);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(JSON.insert("Used`yceci_b~dzppd[qo\u007f5lq\u007ff[lgweagsiT0+", 581 / 116) + e.toString());
					e.printStackTrace();
				}
			}
			metadataPending = false;
		}
		
		if (packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.insert("jn~l0+mxj5", 625 / 94) + timecode + JSON.insert("2soyc", 110 - 70));
			publisher.addAudioData(new byte[0], 0, timecode);
			return;
		}
		
		switch (packet.getType())
		{
			case 8: // audio
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.replace(15 * 11, "ioqm3*jyi4") + timecode + ":" + packet.getSeq());

				// The audio codec config matching this packet's timecode is sent once, ahead of
				// the first audio packet and at the same output timecode; the video branch does
				// the same.
				if (sendAudioConfig)
				{
					AMFPacket audioConfig = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if (audioConfig != null)
						publisher.addAudioData(audioConfig.getData(), audioConfig.getSize(), timecode);
					sendAudioConfig = false;
				}

				publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
				break;
			case 9: // video
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.insert("9?!=cz-5", 70 + 15) + (FLVUtils.isVideoKeyFrame(packet) ? "k" : "p") + ":" + timecode + ":" + packet.getSeq());
				
				if (sendVideoConfig)
				{
					AMFPacket videoConfig = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (videoConfig != null)
						publisher.addVideoData(videoConfig.getData(), videoConfig.getSize(), timecode);
					sendVideoConfig = false;
				}

				publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
				break;
			case 15: // data
			case 18:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.insert("mkua?&ci}0", 7 + 122) + timecode + ":" + packet.getSeq());
				publisher.addDataData(packet.getData(), packet.getSize(), timecode);
				break;
		}
	}

	/**
	 * Seeking does not apply to a live stream; both overloads return false.
	 */
	public boolean seek(long ms)
	{
		return false;
	}

	public boolean seek(long ms, int byteRate)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}
	
	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}
	
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
