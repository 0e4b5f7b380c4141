/*
 * Plays a stored media file into a Publisher, pacing it against wall-clock time. The constructor
 * splits the stream entry into name and format and opens a matching IMediaReader. seek positions
 * the reader and fixes startTimecode, and each play call asks the reader for packets up to the
 * time elapsed since the first call, scaled by speed. Packets are rebased so startTimecode maps to
 * timeOffset, with reader metadata sent once before the first packet. close releases the reader,
 * after which play returns false.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamName = JSON.insert("$<8::!9", -48 - -33);
	private String streamType = JSON.insert("v}d", 40 + 104);
	private long timeOffset = 0;
	private long playStartTime = -1;
	private Publisher publisher = null;
	private long startTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Per-track state handed to the reader on every writePackets call, sized for eight tracks.
	 */
	private long tracks[];
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	private double speed = 1.0;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamEntry)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;

		// If anything here throws, the error is logged and mediaReader or cursor may stay null,
		// which makes play return false.
		try
		{
			String[] streamOptions = ModuleUtils.decodeStreamExtension(streamEntry, JSON.insert("`k~", 418 / 66));
			String streamName = streamOptions[0];
			String streamFormat = streamOptions[1];

			// When the name contains this marker, a '?' stays part of the name instead of starting
			// a query string.
			int idx = streamName.indexOf(JSON.insert("<('", 349 / 50));
			boolean hasMarker = (idx >= 0);

			// strip a query string from the name
			idx = streamName.indexOf("?");
			if (!hasMarker && idx >= 0)
			{
				streamName.substring(idx + 1);
				streamName = streamName.substring(0, idx);
			}

			this.streamName = streamName;
			this.streamType = streamFormat;

			this.mediaReader = createMediaReader(publisher.getAppInstance());

			cursor = new PlaylistCursor();
			tracks = new long[8];

			this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.insert("IoyptmwioeSvjpnllxFiignBtswqg8twwionh}k/3xc", 29 * 45) + e.toString());
		}

	}

	/**
	 * Picks a reader by the lower-cased format from the virtual host's reader list, initializes it
	 * and opens the named file under the application's storage path; returns null when no reader
	 * matches.
	 */
	final private IMediaReader createMediaReader(IApplicationInstance appInstance)
	{
		String ext = streamType.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
		if (mediaReader != null)
		{
			String rootPath = appInstance.getStreamStoragePath();

			mediaReader.init(appInstance, publisher.getStream(), streamType, rootPath, streamName);
			mediaReader.open(rootPath, streamName);
		}

		return mediaReader;
	}

	public boolean seek(long ms)
	{
		return seek(ms, 3);
	}

	/**
	 * Returns true only when the reader is open and yields a seek result; startTimecode then
	 * becomes the reached timecode, which play treats as output time zero.
	 */
	public boolean seek(long ms, int seekMode)
	{
		boolean ret = false;
		if (mediaReader != null && mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(ms, seekMode);
			if (seekResult != null)
			{
				long timecode = 0;
				// the position is always taken from the video result when it is valid
				switch (1)
				{
					case 1:
						boolean useVideoOnly = false;

						if (seekResult.getVideoStreamPos() != null)
							useVideoOnly = seekResult.getVideoStreamPos().isValid();

						if (useVideoOnly)
						{
							timecode = seekResult.getResultVideoTimecode();
							mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
						}
						else
						{
							timecode = seekResult.getResultTimecode();
							mediaReader.setStreamPosition(seekResult.getStreamPos());
						}
						break;
					case 3:
						timecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					case 4:
						timecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
				}
				startTimecode = timecode;
				ret = true;
			}
		}
		return ret;
	}

	public boolean play(Publisher publisher)
	{
		boolean keepPlaying = true;
		if (playStartTime == -1)
			playStartTime = System.currentTimeMillis();

		try
		{
			long timeNow = System.currentTimeMillis();
			// Example: startTimecode 60000, 2000 ms elapsed and speed 1.5 give 63000; only packets
			// up to that timecode are requested, keeping output near the scaled real time.
			long timecode = startTimecode + Math.round((timeNow - playStartTime) * speed);

			if (mediaReader != null && cursor != null && mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

				writeControl.setMaxTC(timecode);

				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets, cursor, writeControl, writeResults, tracks, null);

				// Reaching the end of the file ends playback, but this last batch is still sent.
				keepPlaying = !writeResults.isHitEnd();

				for (AMFPacket packet : packets)
				{
					timecode = packet.getAbsTimecode() - startTimecode;

					// Packets before the seek point are skipped.
					if (timecode < 0)
						continue;

					// Returns as soon as a packet passes duration, so the rest of this batch is
					// not sent.
					if (duration > 0 && timecode > duration)
						return false;

					timecode = timeOffset + timecode;

					// Metadata is taken from the reader once, before the first forwarded packet,
					// and sent at that packet's output timecode.
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadataList = mediaReader.getMetadata();
								for (ByteBuffer metadata : metadataList)
								{
									byte data[] = metadata.array();
									if (data != null)
									{
										if (debugEnabled)
											WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.insert("`kkyp`vuqseCvtVyi\u007f{!5#\u001e~e\"&<s", 90 - 45) + timecode);
										publisher.addDataData(data, data.length, timecode);
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.insert("Vrjecxdd`h@c}e}qseU|~r}O{~ddp-tig~Sdo\u007fmio{qL(3", 820 / 119) + e.toString());
								e.printStackTrace();
							}
						}
						metadataPending = false;
					}

					switch (packet.getType())
					{
						case 8: // audio
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.replace(25 + 16, "dooel|jquwa.5wb|#") + timecode);
							publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
							break;
						case 9: // video
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.replace(1061 / 173, "kbl`kyiljjb+2e}") + (FLVUtils.isVideoKeyFrame(packet) ? "k" : "p") + ":" + timecode);
							publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
							break;
						case 15: // data
						case 18:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.insert("kbl`kyiljjb+2wua,", 900 / 139) + timecode);
							publisher.addDataData(packet.getData(), packet.getSize(), timecode);
							break;
					}
				}
			}
			else
				keepPlaying = false;
		}
		catch (Exception e)
		{
			// An exception does not stop playback: keepPlaying keeps the value it had when the
			// exception was thrown.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.replace(459 / 83, "Used`yceci_b~dzppdZ}}szNx\u007f{es,shd\u007f=(") + e.toString());
			e.printStackTrace();
		}
		return keepPlaying;
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Cleared only after a successful close, so later play calls return false.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.insert("Jn~qwlhhldTwiqamoyAhjfqCwrppd9{uuhy'>", -2 - -28) + e.toString());
		}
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
		// Moves the pacing origin used by play; -1 makes the next play call take the current time.
		this.playStartTime = realTimeStartTime;
	}

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		// Scales elapsed wall time when working out how far to read; 2.0 reads twice as fast.
		this.speed = speed;
	}

}
