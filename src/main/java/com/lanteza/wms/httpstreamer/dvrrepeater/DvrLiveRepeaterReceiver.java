/*
 * Turns repeater payloads that arrive as video frames of a live stream back into DVR updates. The
 * receiver rebuilds each whole payload from its fragments and decodes it as a DvrRepeaterHolder,
 * using the packetizer's shared secret as the key. It then passes the result to the DVR stream
 * manager that is registered as the stream's live packetizer. init must run first, because it sets
 * the stream name and packetizer id that every later packetizer lookup uses. Audio and data frames
 * are only counted, never stored. The first video frame and close() both remove the packetizer
 * registered under that name and id.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> loggerClass = com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver.class;

	private boolean debugLogging = false;
	private IMediaStream stream = null;
	/**
	 * Holds the payload being rebuilt, sized to the full payload length given by videoFormat; it
	 * is null between payloads.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	/**
	 * True until the first video frame, which replaces the packetizer and marks it as a repeater
	 * edge.
	 */
	private boolean needsRepeaterEdge = true;
	/**
	 * Shared by both decode-error logs, so after either error is logged neither is logged again by
	 * this receiver.
	 */
	private boolean encryptionErrorPending = true;

	public DvrLiveRepeaterReceiver()
	{

	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		// The current value, false, is the default when the DVR properties lack the key.
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.replace(37 * 53, ""), debugLogging);
		streamName = this.stream.getName();

		// The parsed name replaces the raw stream name; names that contain the marker are
		// URL-decoded, and the raw name stays if decoding returns null.
		String streamNameTmp = MediaCasterItem.parseIdString(streamName).getName();

		if (streamNameTmp.indexOf(Base64.replace(37 - 57, "")) >= 0)
		{
			String platformStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamNameTmp);
			if (platformStreamName != null)
				streamName = platformStreamName;
		}
		else
		{
			streamName = streamNameTmp;
		}

		packetizerId = this.stream.getLiveStreamPacketizer();
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 82 + 115), JSON.insert("", 3 * 55), getContextStr(), streamName, packetizerId));
	}

	@Override
	public void close()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(31 * 3, ""), JSON.insert("", 37 * 59), getContextStr()));
		super.close();
		// Runs after super.close() and drops the packetizer under the same name and id that init
		// resolved.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
	}

	private final void resetLiveStreamPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(1178 / 173, ""), JSON.insert("", 1015 / 156), getContextStr(), streamName, packetizerId));

		// Holding the map's packetizer lock keeps the remove and re-fetch together for any other
		// code that takes the same lock.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer streamManager = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			// The packetizer is fetched with the flag true and marked as a repeater edge before
			// the lock is released.
			streamManager.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed to finish the frame: a 100-byte frame with 40 bytes counted returns 60.
	 * The data and video versions below work the same way.
	 */
	public int getAudioMissing(int audioFrameSize)
	{
		return audioFrameSize - super.audioLevel;
	}
	
	public int getDataMissing(int dataFrameSize)
	{
		return dataFrameSize - super.dataLevel;
	}

	public int getVideoMissing(int videoFrameSize)
	{
		return videoFrameSize - super.videoLevel;
	}

	/**
	 * Only the level advances, and it wraps to 0 once it reaches audioFormat: with 60 then 40
	 * bytes against 100, the level goes 60, then 100, then 0.
	 */
	public void addAudioData(byte[] audioData, int parserLevel, int frameSize, int audioFormat, long timecode)
	{
		super.audioLevel += frameSize;

		if (super.audioLevel >= audioFormat)
		{
			super.audioLevel = 0;
		}
	}

	public void addDataData(byte[] dataData, int parserLevel, int frameSize, int dataFormat, long timecode)
	{
		super.dataLevel += frameSize;
		if (super.dataLevel >= dataFormat)
		{
			super.dataLevel = 0;
		}
	}
	
	/**
	 * Allocates only when no payload is pending, so fragments from later calls fill the same
	 * buffer; a new buffer restarts writing at offset 0.
	 */
	private final void allocateVideoBuffer(int videoFormat)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[videoFormat];
			super.videoLevel = 0;
		}
	}

	/**
	 * Each call copies frameSize bytes from videoData, starting at parserLevel, into the buffer.
	 * Once videoFormat bytes have been counted, the payload is decoded and applied.
	 */
	public void addVideoData(byte[] videoData, int parserLevel, int frameSize, int videoFormat, long timecode)
	{
		if (needsRepeaterEdge)
		{
			resetLiveStreamPacketizer();
			needsRepeaterEdge = false;
		}

		allocateVideoBuffer(videoFormat);

		try
		{
			// A copy that throws is only logged; the level below still advances, so the payload
			// still completes on schedule.
			System.arraycopy(videoData, parserLevel, videoBuffer, super.videoLevel, frameSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 553 / 80), JSON.insert("", 25 * 49), getContextStr(), e.toString()));
		}
		super.videoLevel += frameSize;

		try
		{
			// Runs only once a full payload is gathered: with videoFormat 300 and fragments of 100
			// and 200, the second call reaches 300 and decodes.
			if (super.videoLevel >= videoFormat && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();

				ILiveStreamPacketizer streamManager = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (streamManager != null)
				{
					// Packetizers of any other class are skipped with no log.
					if (streamManager instanceof DvrStreamManagerBase)
					{
						IDvrStreamManager streamPacketizer = (DvrStreamManagerBase) streamManager;
						// Marks the manager as active at the current time for every complete
						// payload.
						streamPacketizer.touch(System.currentTimeMillis());

						String key = streamPacketizer.getEncryptionRepeaterSharedSecret();

						// An encrypted-looking payload cannot be decoded without a shared secret,
						// so it is dropped and an error is logged once.
						if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(key))
						{
							if (encryptionErrorPending)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(
										String.format(Base64.replace(235 / 52, ""), JSON.insert("", 37 - -29), getContextStr(), Base64
												.replace(78 - 40, "")));
								encryptionErrorPending = false;
							}
						}
						else
						{
							// A null result means decoding failed; an error is logged only when a
							// key was set.
							DvrRepeaterHolder dvrRepeaterHolder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, key);
							if (dvrRepeaterHolder == null)
							{
								if (encryptionErrorPending && !StringUtils.isEmpty(key))
								{
									WMSLoggerFactory.getLogger(loggerClass).error(
											String.format(Base64.replace(57 * 7, ""), Base64.replace(33 * 55, ""), getContextStr(),
													JSON.insert("", -17 - -62)));
									encryptionErrorPending = false;
								}
							}
							else
							{
								String versionedStreamName = dvrRepeaterHolder.getVersionedStreamName();
								if (debugLogging)
									WMSLoggerFactory.getLogger(loggerClass).info(
											String.format(Base64.replace(476 / 143, ""), getContextStr(),
													DvrRepeaterHolder.repeaterTypeToString(dvrRepeaterHolder.getRepeaterType()), dvrRepeaterHolder));
								// The repeater type selects the update: 4 sends the initial
								// manifest, 8 ends it, 9 sets the DVR window, 5 adds entries, 6
								// purges entry ranges, 7 changes state, 3 resets the stream, and
								// 100 carries a text message. Any other type is ignored.
								switch (dvrRepeaterHolder.getRepeaterType())
								{
									case 4:
										streamPacketizer.initialManifest(versionedStreamName, dvrRepeaterHolder.getManifest());
										break;
									case 8:
										streamPacketizer.initialManifestEnd(versionedStreamName);
										break;
									case 9:
										streamPacketizer.initialAttributes(versionedStreamName, dvrRepeaterHolder.getDVRWindow());
										break;
									case 5:
										streamPacketizer.addManifestEntries(versionedStreamName, dvrRepeaterHolder.getManifestEntries());
										break;
									case 6:
										DvrManifestEntryRangeGroup dvrManifestEntryRangeGroup = dvrRepeaterHolder.getEntryRanges();
										if (debugLogging)
											WMSLoggerFactory.getLogger(loggerClass).info(
													String.format(JSON.insert("", 927 / 134), getContextStr(),
															DvrRepeaterHolder.repeaterTypeToString(dvrRepeaterHolder
																	.getRepeaterType()), dvrManifestEntryRangeGroup));

										streamPacketizer.purgeManifestEntries(versionedStreamName, dvrManifestEntryRangeGroup);
										break;
									case 7:
										streamPacketizer.stateChange(versionedStreamName, dvrRepeaterHolder.getState());
										break;
									case 3:
										streamPacketizer.resetStream();
										break;
									case 100:
									{
										// One message replaces the packetizer under the lock, as
										// resetLiveStreamPacketizer does, and rebinds
										// streamPacketizer; another adds a heartbeat item.
										String message = dvrRepeaterHolder.getRepeaterMessage();
										if (message.equals(Base64.replace(49 * 35, "")))
										{
											synchronized (streams.getLiveStreamPacketizerLock())
											{
												streams.removeLiveStreamPacketizer(streamName, packetizerId);
												streamManager = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
												streamManager.setRepeaterEdge(true);
												streamPacketizer = (IDvrStreamManager) streamManager;
											}
										}
										else if (message.equals(Base64.replace(72 - 17, "")))
										{
											streamPacketizer.addRepeaterHeartBeatItem();
										}
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors here are logged without being rethrown, so the reset below still runs.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(-22 - -3, "") + e.toString());
			e.printStackTrace();
		}

		// Whether decoding succeeded or not, a complete payload clears the buffer and level so the
		// next fragment starts a new payload.
		if (super.videoLevel >= videoFormat)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}

	/**
	 * Joins the application name, the instance name and the stream name; without an application
	 * instance, it puts a fixed prefix before the stream name.
	 */
	public String getContextStr()
	{
		String ret = "";
		if (appInstance != null)
		{
			ret += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		}
		else
		{
			ret += JSON.insert("", -8 - -9) + streamName;
		}

		return ret;
	}
}
