/*
 * Streams repeater items from a live packetizer of the named stream to a client as chunked
 * packets. The first play call locks the repeater streams when a packetizer exists under the
 * repeater name, and close unlocks them. Each play call sizes the work buffer to the client's
 * chunk size and finds the packetizer. When the packetizer id changes, it resets the sequence and
 * sends a repeater message first, then the items after lastSequence. packetOutput frames each item
 * either through a session object for protocol 4 or as a hand-built chunk header and chunked
 * payload.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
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

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> playerClass = SanJoseStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * -1 before the first batch is sent and after a packetizer change; after that, one past the
	 * last sequence sent.
	 */
	private long lastSequence = -1;
	/**
	 * Grows to fit the send chunk size and is never shrunk; it also holds header and
	 * extended-timecode bytes.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * -1 until a packetizer is seen, which decides the message chosen on the first id change.
	 */
	private int packetizerId = -1;
	private boolean packetizerActive = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean packetizerExists = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;

	public SanJoseStreamerLiveRepeaterPlayer()
	{
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		// Checked once here; play uses it to decide whether to take the repeater lock.
		packetizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);
	}

	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	protected void checkWorkBuffer(int size)
	{
		boolean newWorkBuffer = false;
		if (workBuffer == null)
			newWorkBuffer = true;
		else if (workBuffer.length < size)
			newWorkBuffer = true;

		if (newWorkBuffer)
			workBuffer = new byte[size];
	}

	public int play(IMediaStream stream, OutputStream outStream, AMFObj amfObj, AMFObj amfMediaObj, AMFObj amfActiveMap, long[] playArgs)
	{
		return 0;
	}

	/**
	 * Returns the bytes written in this call, 0 when no packetizer is found or nothing new is
	 * available.
	 */
	public int play(OutputStream outStream, AMFObj amfObj, AMFObj amfMediaObj, AMFObj amfActiveMap, long[] playArgs)
	{
		int sendBytes = 0;

		// The lock is taken at most once per player, on the first play call.
		if (firstPlay)
		{
			if (packetizerExists)
			{
				String streamName = mediaStream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String reason = JSON.insert("", 25 - -29);
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, reason);
			}
			firstPlay = false;
		}

		// Read on every call, so the buffer follows changes to the client's chunk size.
		sendChunkSize = ((Client) mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();

			ILiveStreamPacketizer streamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			// A missing packetizer only clears the active flag; the sequence and id are kept for
			// when it returns.
			if (streamPacketizer == null)
			{
				if (packetizerActive)
				{
					packetizerActive = false;
				}
			}
			else if (streamPacketizer instanceof LiveStreamPacketizerSanJose)
			{
				packetizerActive = true;
				List<SanJoseRepeaterHolder> holderList = new ArrayList<SanJoseRepeaterHolder>();
				int pid = streamPacketizer.getLiveStreamPacketizerId();
				if (packetizerId != pid)
				{
					lastSequence = -1;

					// packetizer changed: start over with a repeater message
					SanJoseRepeaterHolder rh = SanJoseRepeaterHolder.createRepeaterMessage((packetizerId > 0) ? JSON.insert("", -1 - 9) : JSON.insert("", 60 - -28));
					holderList.add(rh);
				}
				packetizerId = pid;

				((LiveStreamPacketizerSanJose) streamPacketizer).getRepeaterItemsSanJose(holderList, lastSequence);

				int size = holderList.size();
				if (size > 0)
				{
					sendBytes += sendRepeaterHolders(holderList, outStream, amfObj, amfMediaObj, amfActiveMap, playArgs);
					// The next request resumes after the last item sent: a final sequence of 41
					// makes lastSequence 42.
					lastSequence = holderList.get(size - 1).getSequence() + 1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(Base64.replace(-60 - -52, "") + e.toString());
		}

		return sendBytes;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> holders, OutputStream outStream, AMFObj amfObj, AMFObj amfMediaObj, AMFObj amfActiveMap, long[] playArgs)
	{
		int sendBytes = 0;
		try
		{
			for (SanJoseRepeaterHolder rh : holders)
			{
				SanJoseRepeaterHolderSerialized rhs = rh.serialize();
				// Items that serialize to null are skipped without stopping the batch.
				if (rhs == null)
					continue;

				sendBytes += packetOutput(outStream, rhs.getHeader(), rhs.getHoffset(), rhs.getHlen(), rhs.getData(), rhs.getDoffset(), rhs.getDlen(), rhs.getTimecode(), rhs.getType(), amfMediaObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(JSON.insert("", 1050 / 182) + e.toString());
		}

		return sendBytes;
	}

	/**
	 * Returns the bytes written, headers included, and counts only what it wrote before any
	 * exception.
	 */
	public int packetOutput(OutputStream outstream, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj am_stream, byte[] work, int worklen)
	{
		int sentbytes = 0;

		try
		{
			int pro = IFasterByteArrayOutputStream.getProtocol(outstream);
			int cid = am_stream.getId(); // channel id
			int src = 1;

			int size = hlen + dlen;

			// A full timecode is sent for a new stream or when time goes backwards, otherwise a
			// delta: with an abs timecode of 1000, 1040 sends 40 and 900 sends 900.
			boolean fullTimecode = am_stream.isNew();
			IFasterByteArrayWriteReference os = null;
			if (outstream instanceof IFasterByteArrayWriteReference)
				os = (IFasterByteArrayWriteReference) outstream;

			if (!fullTimecode)
				fullTimecode = (timecode < am_stream.getAbsTimecode());

			long ct = 0;

			if (fullTimecode)
			{
				// send complete timecode
				ct = timecode;
			}
			else
			{
				// send relative timecode (delta)
				ct = timecode - am_stream.getAbsTimecode();
			}

			// Stored before the header is built, so the next call's delta is measured from this
			// packet.
			am_stream.setAbsTimecodeLong(timecode);
			am_stream.setNew(false);

			boolean absTimecodeSent = fullTimecode;
			boolean extendedTimeCode = false;

			long sendtimecode = ct & 0x00FFFFFF;
			// 0xFFFFFF is the extended-timestamp marker in the 24-bit field, so a value that masks
			// to it is sent as 0.
			if (sendtimecode == 0xFFFFFF)
			{
				sendtimecode = 0;
			}

			/* RTMP chunk header */

			// Encode information in to the rtmp header
			if (pro == 4)
			{
				WOWZSession wowZsession = IFasterByteArrayOutputStream.getWOWZSession(outstream);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = ct;
				wowzHeader.isTimecodeAbs = absTimecodeSent;
				wowzHeader.size = size;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				am_stream.setSize(size);
				am_stream.setType(type);
				am_stream.setTimecode(fullTimecode ? 0 : ct); // Initial time code must be zero on the coming chunk
				am_stream.setLastSentAbsTimecode(absTimecodeSent);
				am_stream.setSrc(src);

				sentbytes += wowZsession.sendStart(outstream);
				sentbytes += wowZsession.writeHeader(outstream, wowzHeader);
				if (size > 0)
				{
					if (os != null)
					{
						if (hlen > 0)
							os.write(header, hoffset, hlen, true);
						if (dlen > 0)
							os.write(data, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							outstream.write(header, hoffset, hlen);
						if (dlen > 0)
							outstream.write(data, doffset, dlen);
					}
					sentbytes += size;
				}
				sentbytes += wowZsession.sendStop(outstream);
			}
			else
			{
				int headeri = 0;
				int headerl = 0;

				// The header is built in work as basic byte, 3-byte timecode, 3-byte big-endian
				// size and type byte, 8 bytes, plus a 4-byte little-endian stream id, 12 bytes.
				work[headeri++] = (byte) (0xFF & cid); // set header
				headerl++;

				// A timecode that cannot fit in 24 bits writes the marker here and appends the
				// full 32-bit value after the header.
				if (ct >= 0x00FFFFFF) // make sure timecode is not greater than 24 bit limit
				{
					work[headeri++] = (byte) 0xFF;
					work[headeri++] = (byte) 0xFF;
					work[headeri++] = (byte) 0xFF;
					headerl += 3;
					extendedTimeCode = true;
				}
				else
				{
					work[headeri++] = (byte) (0xFFL & (sendtimecode >> 16)); // set (send) timecode (send only first 24 bits)
					work[headeri++] = (byte) (0xFFL & (sendtimecode >> 8));
					work[headeri++] = (byte) (0xFFL & (sendtimecode));
					headerl += 3;
				}

				work[headeri++] = (byte) (0xFF & size >> 16);
				work[headeri++] = (byte) (0xFF & size >> 8);
				work[headeri++] = (byte) (0xFF & size);
				headerl += 3;

				work[headeri++] = (byte) (type);
				headerl += 1;

				am_stream.setSize(size); // update module totalBytes
				am_stream.setType(type); // update module type
				am_stream.setTimecode(fullTimecode ? 0 : ct); // initial timecode must be zero on the coming chunk

				// The stream id is added only with an absolute timecode or a changed source, and
				// that choice of 8 or 12 bytes sets the header form below.
				if (absTimecodeSent || am_stream.getSrc() != src)
				{
					work[headeri++] = (byte) (0xFF & src);
					work[headeri++] = (byte) (0xFF & (src >> 8));
					work[headeri++] = (byte) (0xFF & (src >> 16));
					work[headeri++] = (byte) (0xFF & (src >> 24));
					headerl += 4;

					am_stream.setSrc(src); // update module streamId
				}
				am_stream.setLastSentAbsTimecode(absTimecodeSent);

				// Channel ids of 64 or more use a longer basic header that carries cid-64: cid 100
				// gives offset 36 in 2 bytes, and cid 400 gives offset 336 in 3 bytes, low byte
				// first.
				if (cid >= 64)
				{
					int offset = cid - 64;
					int bytes = offset <= 0xFF ? 2 : 3;

					byte[] cidBtye = new byte[bytes];

					if (headerl < 12)
					{
						cidBtye[0] = (byte) (64 + (bytes - 2));
					}
					cidBtye[1] = (byte) (0xFF & offset);
					if (bytes == 3)
					{
						cidBtye[2] = (byte) (0xFF & offset >> 8);
					}
					if (os != null)
					{
						os.write(cidBtye, 0, bytes, true);

						byte[] cidResB = new byte[headerl - 1];
						System.arraycopy(work, 1, cidResB, 0, headerl - 1);
						os.write(cidResB, 0, cidResB.length, true);
					}
					else
					{
						outstream.write(cidBtye, 0, bytes);
						outstream.write(work, 1, headerl - 1);
					}
					// work's first byte is replaced by the longer basic header, so the count is
					// the rest of the header plus those bytes.
					sentbytes += headerl + bytes - 1;
				}
				else
				{
					if (headerl < 12)
					{
						// 0x40 in the top bits marks the shorter 8-byte header form, with no
						// stream id.
						work[0] |= 0x40;
					}
					if (os != null)
					{
						byte[] workTmp = new byte[headerl];
						System.arraycopy(work, 0, workTmp, 0, headerl);
						os.write(workTmp, 0, workTmp.length, true);
					}
					else
					{
						outstream.write(work, 0, headerl);
					}
					sentbytes += headerl;
				}

				if (extendedTimeCode)
				{
					work[0] = (byte) (0xFFL & (ct >> 24));
					work[1] = (byte) (0xFFL & (ct >> 16));
					work[2] = (byte) (0xFFL & (ct >> 8));
					work[3] = (byte) (0xFFL & (ct));
					if (os != null)
					{
						byte[] workTmp = new byte[4];
						System.arraycopy(work, 0, workTmp, 0, 4);
						os.write(workTmp, 0, workTmp.length, true);
					}
					else
					{
						outstream.write(work, 0, 4);
					}
					sentbytes += 4;
				}

				// The payload goes out in pieces of at most worklen bytes, header bytes before
				// data bytes: hlen 5, dlen 300 and worklen 128 give 128, 128 and 49, and the first
				// piece holds 5 header and 123 data bytes.
				if (size > 0)
				{
					int total = hlen + dlen;
					int hi = 0;
					int di = 0;
					int s = 0;

					int writeLen = worklen;
					do
					{
						// Every piece after the first starts with a 0xC0 continuation basic
						// header, and with the 4-byte extended timecode again when it is in use.
						if (hi + di > 0)
						{
							if (cid >= 64)
							{
								int offset = cid - 64;
								int bytes = offset <= 0xFF ? 2 : 3;
								work[0] = (byte) (0xC0 + (bytes - 2));
								work[1] = (byte) (0xFF & offset);
								if (bytes == 3)
								{
									work[2] = (byte) (0xFF & offset >> 8);
								}
								if (os != null)
								{
									byte[] workTmp = new byte[bytes];
									System.arraycopy(work, 0, workTmp, 0, bytes);
									os.write(workTmp, 0, workTmp.length, true);
								}
								else
								{
									outstream.write(work, 0, bytes);
								}
								sentbytes += bytes;
							}
							else
							{
								work[0] = (byte) (0xFF & cid | 0xC0);
								if (os != null)
								{
									byte[] workTmp = new byte[1];
									System.arraycopy(work, 0, workTmp, 0, 1);
									os.write(workTmp, 0, workTmp.length, true);
								}
								else
								{
									outstream.write(work, 0, 1);
								}
								sentbytes += 1;
							}

							if (extendedTimeCode)
							{
								work[0] = (byte) (0xFFL & (ct >> 24));
								work[1] = (byte) (0xFFL & (ct >> 16));
								work[2] = (byte) (0xFFL & (ct >> 8));
								work[3] = (byte) (0xFFL & (ct));
								if (os != null)
								{
									byte[] workTmp = new byte[4];
									System.arraycopy(work, 0, workTmp, 0, 4);
									os.write(workTmp, 0, workTmp.length, true);
								}
								else
								{
									outstream.write(work, 0, 4);
								}
								sentbytes += 4;
							}

						}

						int dataWriteLen = writeLen;
						if (dataWriteLen > total - (hi + di))
						{
							dataWriteLen = total - (hi + di);
						}

						if (dataWriteLen > 0)
						{
							if (hi < hlen)
							{
								int hsnd = dataWriteLen;
								if (hsnd > hlen - hi)
									hsnd = hlen - hi;
								if (os != null)
									os.write(header, hoffset + hi, hsnd, true);
								else
									outstream.write(header, hoffset + hi, hsnd);
								hi += hsnd;
								sentbytes += hsnd;
								dataWriteLen -= hsnd;
							}

							if (dataWriteLen > 0 && di < dlen)
							{
								int hsnd = dataWriteLen;
								if (hsnd > dlen - di)
									hsnd = dlen - di;
								if (os != null)
									os.write(data, doffset + di, hsnd, true);
								else
									outstream.write(data, doffset + di, hsnd);
								di += hsnd;
								sentbytes += hsnd;
								dataWriteLen -= hsnd;
							}
						}

					}
					while ((hi + di) < total);
				}
			}
		}
		catch (Exception e)
		{
			// Logs and prints the trace, then returns the bytes counted so far, so a partly
			// written packet is not retried here.
			WMSLoggerFactory.getLogger(playerClass).error(JSON.insert("", 53 - -7) + e.toString());
			e.printStackTrace();
		}

		return sentbytes;
	}

}
