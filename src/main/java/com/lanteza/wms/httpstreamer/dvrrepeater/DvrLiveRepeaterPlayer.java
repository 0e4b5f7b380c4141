/*
 * Replays a DVR stream's repeater items to one client, acting as the live player bound to a
 * stream. The client keeps calling the five-argument play, which finds the stream's packetizer,
 * pulls the items after the last sequence sent (or the initial items after the packetizer
 * changes), and writes each one through packetOutput. packetOutput frames each item either as a
 * WOWZ session message or as chunked packets with basic and message headers. The fields
 * lastPacketizerId, nextSequence and lastSendTime carry progress between calls. The first play
 * call locks the repeater streams, and close unlocks them.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{

	private static final Class<DvrLiveRepeaterPlayer> selfClass = DvrLiveRepeaterPlayer.class;

	/**
	 * Read from the DVR properties in init; when true, init, the first play call and packetizer
	 * changes are logged at info level.
	 */
	private boolean debugLogging = false;

	private IMediaStream stream = null;

	private String packetizerName = null;

	private String repeaterName = null;

	/**
	 * Sequence to ask for on the next incremental fetch: one past the last item sent, or -1 when
	 * nothing has been sent since the last packetizer change.
	 */
	private long nextSequence = -1;

	/**
	 * Scratch buffer for chunk headers and extended timestamps, sized by checkWorkBuffer to at
	 * least the client's send chunk size.
	 */
	private byte[] workBuffer = null;

	private int sendChunkSize = 0;

	/**
	 * Id of the packetizer used on the last pass; -1 before the first pass, so the first call
	 * always takes the reset path.
	 */
	private int lastPacketizerId = -1;

	/**
	 * Locked on the first play when usesLivePacketizer is set, and unlocked in close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();

	/**
	 * True when the app instance has a live stream packetizer under the repeater name; only then
	 * are repeater streams locked.
	 */
	private boolean usesLivePacketizer = false;

	private IApplicationInstance appInstance = null;

	private boolean firstPlay = true;

	/**
	 * The missing-store and missing-encryption-secret warnings are each logged once, then re-armed
	 * after a pass that can send.
	 */
	private boolean warnMissingPacketizer = true;

	private boolean warnEncryption = true;

	/**
	 * The default of 4000 ms can be overridden in init from the DVR properties; zero or less turns
	 * off heartbeats.
	 */
	private int heartBeatIntervalMs = 4000;

	/**
	 * Wall-clock time of the last pass that sent items; stays -1 until the first send, so no
	 * heartbeat is added before any data has gone out.
	 */
	private long lastSendTime = -1;

	public DvrLiveRepeaterPlayer()
	{
	}

	/**
	 * Must run before play, which relies on stream, appInstance, packetizerName and the settings
	 * read here.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);

		this.stream = stream;
		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();

		appInstance = mediaStreamMap.getAppInstance();

		WMSProperties props = appInstance.getDvrProperties();
		heartBeatIntervalMs = props.getPropertyInt(Base64.replace(840 / 241, ""), heartBeatIntervalMs);
		debugLogging = props.getPropertyBoolean(JSON.insert("", 54 - -10), debugLogging);

		usesLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);

		if (debugLogging)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.replace(33 * 59, ""), Base64.replace(-22 - -34, ""), getContextStr(), packetizerName, repeaterName, usesLivePacketizer));

	}

	/**
	 * Releases the locks taken on the first play before the base class tears the player down.
	 */
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows the buffer only when it is missing or shorter than len, and never shrinks it, so a
	 * later smaller chunk size reuses the larger array.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean create = false;

		if (workBuffer == null)
			create = true;
		else if (workBuffer.length < len)
			create = true;

		if (create)
		{
			workBuffer = new byte[len];
		}
	}

	/**
	 * Does nothing in this player: no bytes are written and 0 is returned.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfDataObj, AMFObj vidObj, AMFObj audObj, long[] timecodes)
	{
		return 0;
	}

	/**
	 * Returns the number of bytes written in this call, which is 0 when there is no packetizer,
	 * the store cannot play, encryption is blocked or nothing new is found.
	 */
	public int play(OutputStream outputStream, AMFObj vidObj, AMFObj audObj, AMFObj amfDataObj, long[] timecodes)
	{
		int writeLen = 0;

		if (firstPlay)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.replace(59 - -10, ""), Base64.replace(85 + 24, ""), getContextStr(), usesLivePacketizer));

			if (usesLivePacketizer)
			{
				String srcStreamName = stream.getName();
				String streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, srcStreamName);
				streamLock.lockRepeaterStreams(streamName, appInstance, packetizerName, repeaterName, Base64.replace(31 - 50, ""));
			}

			firstPlay = false;
		}

		// Read again on every call so that a change to the client's chunk size applies to the next
		// packet.
		sendChunkSize = ((Client) (stream.getClient())).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);

			if (packetizer != null)
			{
				// Only DVR stream managers are served; any other packetizer type falls through and
				// nothing is written.
				if (packetizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager dvrStreamManager = (IDvrStreamManager) packetizer;
					IDvrStreamStore streamingDvrStore = dvrStreamManager.getDefaultStreamingStore();
					if (streamingDvrStore != null && streamingDvrStore.canPlay())
					{
						String sharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
						// If the store is encrypted but no repeater shared secret is set, nothing
						// is sent and the error is logged once until a later pass succeeds.
						if (StringUtils.isEmpty(sharedSecret) && streamingDvrStore.hasEncryption())
						{
							if (warnEncryption)
							{
								String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
								WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.replace(1147 / 211, ""), JSON.insert("", 25 - -64), contextStr, Base64.replace(34 - 29, "")));
								warnEncryption = false;
							}
						}
						else
						{
							
							// Re-arm both one-shot warnings so that a later failure is reported
							// again.
							warnMissingPacketizer = true;
							warnEncryption = true;
							
							List<DvrRepeaterHolder> holderList = new ArrayList<DvrRepeaterHolder>();

							int packetizerId = packetizer.getLiveStreamPacketizerId();

							// check if packetizer id has changed which requires re-init
							if (lastPacketizerId != packetizerId)
							{
								if (debugLogging)
									WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.replace(42 + 21, ""), JSON.insert("", 59 - 47), stream.getContextStr(), lastPacketizerId, packetizerId));

								// After a packetizer change, sequence numbering starts over, so
								// the cursor is cleared before the initial items are fetched.
								nextSequence = -1;

								// A previous id above 0 means this is a change to another
								// packetizer rather than the first one seen, and the message
								// placed at the head of the list depends on which case applies.
								String message = lastPacketizerId > 0 ? JSON.insert("", 60 - -7) : JSON.insert("", 55 + 94);

								holderList.add(DvrRepeaterHolder.createRepeaterMessage(message));

								dvrStreamManager.getInitialRepeaterItems(holderList);
							}
							else
							{
								// Incremental path: ask only for items from nextSequence onward.
								dvrStreamManager.getRepeaterItemsDvr(holderList, nextSequence);
							}

							lastPacketizerId = packetizerId;

							// Heartbeat: when nothing is pending, something was sent earlier and
							// more than heartBeatIntervalMs has passed (for example lastSendTime
							// 10000, now 14500, interval 4000), a heartbeat item is added to an
							// active manager and fetched with the same cursor.
							if (heartBeatIntervalMs > 0)
							{
								if (holderList.size() == 0)
								{
									if (lastSendTime > 0)
									{
										if (System.currentTimeMillis() - lastSendTime > heartBeatIntervalMs)
										{
											if (dvrStreamManager.isActive())
											{
												dvrStreamManager.addRepeaterHeartBeatItem();
												dvrStreamManager.getRepeaterItemsDvr(holderList, nextSequence);
											}
										}
									}
								}
							}

							int listLen = holderList.size();

							if (listLen > 0)
							{
								int lastIndex = listLen - 1;

								// All items are framed on the audio object's channel id and
								// timecode state, whatever kind of item they are.
								int sendCount = sendRepeaterHolders(holderList, sharedSecret, outputStream, vidObj, audObj, amfDataObj, timecodes);
								writeLen += sendCount;

								DvrRepeaterHolder lastHolder = holderList.get(lastIndex);
								// The cursor moves past the last item in the list, so the next
								// call fetches only newer items.
								nextSequence = lastHolder.getSequence() + 1;

								lastSendTime = System.currentTimeMillis();
							}
						}
					}
					else
					{
						// The store is missing or cannot play: this is logged as a warning once
						// until a pass that can send.
						if (warnMissingPacketizer)
						{
							String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.insert("", 33 + 39), Base64.replace(343 / 99, ""), contextStr, streamingDvrStore));

							warnMissingPacketizer = false;
						}
					}
				}
			}
			else
			{
				// No packetizer exists for this stream yet, so nothing is written on this pass.
				if (warnMissingPacketizer)
					warnMissingPacketizer = false;
			}
		}
		catch (Exception e)
		{
			// Any failure in the fetch or send path is logged, and the bytes counted so far are
			// still returned.
			WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 63 - -38) + e.toString());
			e.printStackTrace();
		}

		return writeLen;
	}

	/**
	 * Also a no-op that always reports success.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder with the shared secret and writes it; holders that serialize to null
	 * are skipped, and an exception stops the rest of the list and returns the bytes counted up to
	 * that point.
	 */
	private final int sendRepeaterHolders(final List<DvrRepeaterHolder> holderList, final String sharedSecret, OutputStream outputStream, AMFObj vidObj, AMFObj audObj, AMFObj amfDataObj, long[] timecodes)
	{
		int writeLen = 0;

		try
		{
			for (DvrRepeaterHolder holder : holderList)
			{
				DvrRepeaterHolderSerialized holderSerialized = holder.serialize(sharedSecret);

				if (holderSerialized == null)
					continue;

				writeLen += this.packetOutput(outputStream, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(),
						holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), audObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.replace(62 - 15, "") + e.toString());
		}

		return writeLen;
	}

	/**
	 * Writes one message and returns the total bytes written, headers included; amfObj keeps the
	 * channel's last absolute timecode, size, type and source between calls.
	 */
	public int packetOutput(OutputStream outputStream, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
	{
		int writeLen = 0;

		try
		{

			int writeProtocol = IFasterByteArrayOutputStream.getProtocol(outputStream);

			int pid = amfObj.getId();
			// The source id is always 1 here; it goes into a full header only when the timecode is
			// absolute or amfObj's last source differs.
			int src = 1;

			int plen = hlen + dlen;

			boolean isTsAbs = amfObj.isNew();
			IFasterByteArrayWriteReference writeReference = null;

			if (outputStream instanceof IFasterByteArrayWriteReference)
				writeReference = (IFasterByteArrayWriteReference) outputStream;

			// A delta can only be sent forward: a new channel or a timecode earlier than the last
			// one forces an absolute timecode. For example, last 1000 and now 1040 gives delta 40,
			// while now 900 sends 900 as an absolute value.
			if (!isTsAbs)
				isTsAbs = (timecode < amfObj.getAbsTimecode());

			long tsrel = isTsAbs ? timecode : timecode - amfObj.getAbsTimecode();
			amfObj.setAbsTimecodeLong(timecode);
			amfObj.setNew(false);

			boolean writeAbsHeader = false;
			// The value is kept to the 24-bit header field; a value equal to the all-ones marker
			// is sent as 0, because the marker means that an extended timestamp follows.
			long ts = tsrel & 0x00FFFFFF;
			if (ts == 0x00FFFFFF)
			{
				ts = 0;
			}

			// For protocol 4, the payload goes unchunked between sendStart and sendStop, with the
			// timecode and absolute flag carried in the WOWZ header.
			if (writeProtocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = pid;
				wowzHeader.timecode = tsrel;
				wowzHeader.isTimecodeAbs = isTsAbs;
				wowzHeader.size = plen;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				amfObj.setSize(plen);
				amfObj.setType(type);
				amfObj.setTimecode(isTsAbs ? 0 : tsrel);
				amfObj.setLastSentAbsTimecode(isTsAbs);
				amfObj.setSrc(src);

				writeLen += wowzSession.sendStart(outputStream);

				writeLen += wowzSession.writeHeader(outputStream, wowzHeader);

				if (plen > 0)
				{
					//	write data - header and body buffer
					if (writeReference != null)
					{
						if (hlen > 0)
							writeReference.write(header, hoffset, hlen, true);
						if (dlen > 0)
							writeReference.write(data, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							outputStream.write(header, hoffset, hlen);
						if (dlen > 0)
							outputStream.write(data, doffset, dlen);
					}

					writeLen += plen;
				}

				writeLen += wowzSession.sendStop(outputStream);
			}
			else
			{
				// Builds the message header in workBuffer: byte 0 is the channel id, then a 3-byte
				// timestamp, a 3-byte big-endian length and a 1-byte type, for bp = 8.
				int bp = 0;

				workBuffer[0] = (byte) (pid & 0xFF);

				// Timestamps of 0xFFFFFF or more put the marker in the header and send the full
				// 32-bit value after it. For example, 20000000 is sent as 01 31 2D 00.
				if (tsrel >= 0x00FFFFFF)
				{
					workBuffer[1] = (byte) 0xff;
					workBuffer[2] = (byte) 0xff;
					workBuffer[3] = (byte) 0xff;
					writeAbsHeader = true;
				}
				else
				{
					workBuffer[1] = (byte) ((ts >> 16) & 0xFF);
					workBuffer[2] = (byte) ((ts >> 8) & 0xFF);
					workBuffer[3] = (byte) (ts & 0xFF);
				}

				workBuffer[4] = (byte) ((plen >> 16) & 0xFF);
				workBuffer[5] = (byte) ((plen >> 8) & 0xFF);
				workBuffer[6] = (byte) ((plen) & 0xFF);

				workBuffer[7] = (byte) (type);
				bp = 8;

				amfObj.setSize(plen);
				amfObj.setType(type);
				amfObj.setTimecode(isTsAbs ? 0 : tsrel);
				// The full header form adds the 4-byte source id in little-endian order, so bp
				// becomes 12.
				if (isTsAbs || amfObj.getSrc() != src)
				{
					workBuffer[8] = (byte) (src & 0xFF);
					workBuffer[9] = (byte) ((src >> 8) & 0xFF);
					workBuffer[10] = (byte) ((src >> 16) & 0xFF);
					workBuffer[11] = (byte) ((src >> 24) & 0xFF);
					bp += 4;
					amfObj.setSrc(src);
				}

				amfObj.setLastSentAbsTimecode(isTsAbs);

				// Channel ids of 64 and up use a 2-byte basic header (id minus 64 in one byte), or
				// a 3-byte one once that value passes 255, in place of the one-byte id in
				// workBuffer[0].
				if (pid >= 64)
				{
					int csid = pid - 64;

					int cslen = 2;
					if (csid > 255)
						cslen = 3;

					byte[] cs = new byte[cslen];

					// With bp 8 the compact header form is marked with 0x40; the full form leaves
					// the format bits zero.
					if (bp < 12)
						cs[0] = (byte) (64 + (cslen - 2));

					cs[1] = (byte) (csid & 0xFF);
					if (cslen == 3)
					{
						cs[2] = (byte) ((csid >> 8) & 0xFF);
					}

					if (writeReference != null)
					{
						writeReference.write(cs, 0, cslen, true);
						byte[] tmpBuf = new byte[bp - 1];
						System.arraycopy(workBuffer, 1, tmpBuf, 0, bp - 1);
						writeReference.write(tmpBuf, 0, tmpBuf.length, true);
					}
					else
					{
						outputStream.write(cs, 0, cslen);
						outputStream.write(workBuffer, 1, bp - 1);
					}

					// The one-byte id in workBuffer is not written and is replaced by cslen bytes.
					// For example, pid 70 with bp 8 gives 2 + 7 = 9 bytes.
					writeLen += bp + cslen - 1;
				}
				else
				{
					// Low channel ids keep the id in the single basic-header byte, with 0x40
					// marking the compact form.
					if (bp < 12)
						workBuffer[0] |= 0x40;

					if (writeReference != null)
					{
						byte[] tmpBuf = new byte[bp];
						System.arraycopy(workBuffer, 0, tmpBuf, 0, bp);
						writeReference.write(tmpBuf, 0, tmpBuf.length, true);
					}
					else
					{
						outputStream.write(workBuffer, 0, bp);
					}
					writeLen += bp;
				}

				// The extended timestamp follows the message header here and again after each
				// continuation header.
				if (writeAbsHeader)
				{
					workBuffer[0] = (byte) ((tsrel >> 24) & 0xFF);
					workBuffer[1] = (byte) ((tsrel >> 16) & 0xFF);
					workBuffer[2] = (byte) ((tsrel >> 8) & 0xFF);
					workBuffer[3] = (byte) ((tsrel) & 0xFF);

					if (writeReference != null)
					{
						byte[] tmpBuf = new byte[4];
						System.arraycopy(workBuffer, 0, tmpBuf, 0, 4);
						writeReference.write(tmpBuf, 0, tmpBuf.length, true);
					}
					else
					{
						outputStream.write(workBuffer, 0, 4);
					}

					writeLen += 4;
				}

				if (plen > 0)
				{
					int bytesWritten = -1;

					int rawSize = hlen + dlen;
					int bufLen = sendChunkSize;

					int rawPart1 = 0;
					int rawPart2 = 0;

					// Splits the header bytes followed by the data bytes into pieces of at most
					// sendChunkSize. For example, hlen 5, dlen 300 and chunk size 128 send 5+123
					// bytes, then 128, then 49.
					while (rawPart1 + rawPart2 < rawSize)
					{
						// continuation chunks get a type 3 chunk header
						if (rawPart1 + rawPart2 > 0)
						{
							if (pid >= 64)
							{
								int csid = pid - 64;

								int cslen = 2;
								if (csid > 255)
									cslen = 3;
								workBuffer[0] = (byte) (0xC0 + (cslen - 2));

								workBuffer[1] = (byte) (csid & 0xFF);
								if (cslen == 3)
								{
									workBuffer[2] = (byte) ((csid >> 8) & 0xFF);
								}
								if (writeReference != null)
								{
									byte[] tmpBuf = new byte[cslen];
									System.arraycopy(workBuffer, 0, tmpBuf, 0, cslen);
									writeReference.write(tmpBuf, 0, tmpBuf.length, true);
								}
								else
								{
									outputStream.write(workBuffer, 0, cslen);
								}
								writeLen += cslen;
							}
							else
							{
								workBuffer[0] = (byte) (0xFF & (byte) pid | (byte) 0xC0);
								if (writeReference != null)
								{
									byte[] tmpBuf = new byte[1];
									System.arraycopy(workBuffer, 0, tmpBuf, 0, 1);
									writeReference.write(tmpBuf, 0, tmpBuf.length, true);
								}
								else
								{
									outputStream.write(workBuffer, 0, 1);
								}

								writeLen += 1;
							}

							if (writeAbsHeader)
							{
								workBuffer[0] = (byte) ((tsrel >> 24) & 0xFF);
								workBuffer[1] = (byte) ((tsrel >> 16) & 0xFF);
								workBuffer[2] = (byte) ((tsrel >> 8) & 0xFF);
								workBuffer[3] = (byte) ((tsrel) & 0xFF);

								if (writeReference != null)
								{
									byte[] tmpBuf = new byte[4];
									System.arraycopy(workBuffer, 0, tmpBuf, 0, 4);
									writeReference.write(tmpBuf, 0, tmpBuf.length, true);
								}
								else
								{
									outputStream.write(workBuffer, 0, 4);
								}

								writeLen += 4;
							}
						}

						// The piece size is the smaller of the chunk size and the bytes still
						// unsent.
						int remainingRawSize = bufLen > rawSize - (rawPart1 + rawPart2) ? rawSize - (rawPart1 + rawPart2) : bufLen;

						if (remainingRawSize > 0)
						{
							// Header bytes are sent before any data bytes, and one piece may span
							// the end of the header and the start of the data.
							if (rawPart1 < hlen)
							{
								bytesWritten = remainingRawSize > hlen - rawPart1 ? hlen - rawPart1 : remainingRawSize;

								if (writeReference != null)
									writeReference.write(header, hoffset + rawPart1, bytesWritten, true);
								else
									outputStream.write(header, hoffset + rawPart1, bytesWritten);

								rawPart1 += bytesWritten;
								writeLen += bytesWritten;
								remainingRawSize -= bytesWritten;
							}

							if (remainingRawSize > 0)
							{
								if (rawPart2 < dlen)
								{
									bytesWritten = remainingRawSize > dlen - rawPart2 ? dlen - rawPart2 : remainingRawSize;

									if (writeReference != null)
										writeReference.write(data, doffset + rawPart2, bytesWritten, true);
									else
										outputStream.write(data, doffset + rawPart2, bytesWritten);

									rawPart2 += bytesWritten;
									writeLen += bytesWritten;
									remainingRawSize -= bytesWritten;
								}
							}
						}
					}

				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 56 - 31) + e.toString());
			e.printStackTrace();
		}

		return writeLen;
	}

	/**
	 * Builds a label for log lines from the application name, instance name and stream name, with
	 * a fixed fallback when there is no app instance.
	 */
	public String getContextStr()
	{
		String contextStr = "";

		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "";
		else
			contextStr = Base64.replace(56 - 35, "");

		if (stream != null)
			contextStr += stream.getName();

		return contextStr;
	}

}
