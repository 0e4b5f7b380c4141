/*
 * Turns a byte stream that starts with an HTTP-like response header into audio frames. addData is
 * the entry point. Under one lock it first collects bytes up to the blank-line terminator, then
 * parses the header to choose MP3 or AAC and a chunk size. After that it alternates between
 * chunkSize bytes of audio and a length-prefixed metadata block. Audio bytes collect in a shared
 * buffer, which processMp3 or processAac cut into frames for the frame receiver before moving the
 * unread bytes to the front. When decoding keeps failing, a ForceReset task is queued so the
 * receiver resets, and reset() restores the initial state.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound on an accepted MP3 frame size. A larger computed size is handled like a lost
	 * sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Bytes that must be buffered before the first-chunk sync search runs, both after start and
	 * after each sync error.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Becomes true once the header or the current metadata block is complete. While it stays true,
	 * addData treats incoming bytes as audio until chunkPos reaches chunkSize.
	 */
	private boolean blockReady = false;
	
	/**
	 * Bytes scanned without finding the header terminator. They are placed in front of the next
	 * call's data so that a terminator split across calls is still found.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBytes = null;
	
	private byte[] audioBuffer = null;
	/**
	 * Count of valid bytes in audioBuffer. readPosition is the next unread byte. Each process call
	 * moves the unread tail to index 0 and sets readPosition back to 0.
	 */
	private long bufferedLength = 0;
	private long readPosition = 0;

	private MP3HeaderData mp3Header = new MP3HeaderData();

	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;


	/**
	 * Four-byte sliding window that processMp3 tests for an MP3 sync header, refilled one byte at
	 * a time.
	 */
	private byte[] syncBytes = new byte[4];
	/**
	 * Guards the decoding state used by addData and reset. sendWarningReport and the ForceReset
	 * task run outside it.
	 */
	private Object lock = new Object();
	private boolean needsFirstChunk = true;
	/**
	 * Shared map that parseHeaders fills. processHeader and processMp3 read from it later.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Zero means no metadata blocks are interleaved, so every byte after the header is audio.
	 */
	private int chunkSize = 0;
	private int chunkPos = 0;
	private boolean readingHeaders = true;
	
	private int soundFormat = SOUNDFORMAT_MP3;
	/**
	 * Makes the AAC codec config go out only once, before the first frame after construction or
	 * reset.
	 */
	private boolean sendCodecConfig = true;
	
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	private long lastWarningTime = -1;
	
	/**
	 * Rate-limits warnings. It returns true on the first call, then only when more than 5000 has
	 * passed since the last true result. For example, with the last at 1000, a call at 5500 gives
	 * false and a call at 6001 gives true.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean isSendWarningReport = false;
		if (lastWarningTime == -1)
		{
			isSendWarningReport = true;
			lastWarningTime = now;
		}
		else if (now - lastWarningTime > 5000)
		{
			isSendWarningReport = true;
			lastWarningTime = now;
		}
		
		return isSendWarningReport;
	}
	
	/**
	 * chunkSize and the headers map are not cleared here. The next processHeader overwrites them.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockReady = false;
			readingHeaders = true;
			headerBytes = null;
			pendingHeader = null;
			chunkPos = 0;
			resetMetadata();
			needsFirstChunk = true;
			audioBuffer = null;
			bufferedLength = 0;
			readPosition = 0;
			soundFormat = SOUNDFORMAT_MP3;
			sendCodecConfig = true;
			mp3Header = new MP3HeaderData();
		}
	}

	private int errorCount = 0;
	
	/**
	 * Each loop pass either finishes part of the header or metadata block, or sends audio bytes.
	 * pos counts the bytes of this call consumed so far, and the loop runs until all length bytes
	 * are used. With chunkSize 8192 and chunkPos 8000, a 500-byte call sends 192 audio bytes. The
	 * next pass then reads a metadata length byte from the remaining 308.
	 */
	public void addData(byte[] data, int offset, int length)
	{
		boolean isResetReceiver = false;
		synchronized (lock)
		{
			try
			{
				int pos = 0;

				do
				{
					if (!blockReady)
					{
						if (readingHeaders)
						{
							pos += scanHeader(data, offset + pos, length - pos);
							if (blockReady)
							{
								// blockReady stays true after the header, so the bytes that follow
								// are counted toward the first audio chunk.
								processHeader(headerBytes);
								readingHeaders = false;
								resetHeader();
							}
						}
						else
						{
							pos += readMetadata(data, offset + pos, length - pos);
							if (blockReady)
							{
								parseMetadata(headerBytes);
								resetMetadata();
							}
						}
					}
					
					if (pos < length)
					{
						if (chunkSize > 0)
						{
							int dataLength = (length - pos);
							
							// Clamps the audio slice to the end of the current chunk so the
							// following metadata byte is not decoded as audio.
							if (dataLength >= (chunkSize - chunkPos))
								dataLength = chunkSize - chunkPos;

							if (dataLength > 0)
							{
								switch (soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if (!processMp3(data, offset + pos, dataLength))
											isResetReceiver = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!processAac(data, offset + pos, dataLength))
											isResetReceiver = true;
										break;
								}
								pos += dataLength;
								chunkPos += dataLength;
							}
							
							// A full chunk clears blockReady, so the next pass reads a metadata
							// block.
							if (chunkPos == chunkSize)
							{
								blockReady = false;
								chunkPos = 0;
							}
						}
						else //read all the data, since there is no chunk size
						{
							switch (soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3(data, offset + pos, length - pos))
										isResetReceiver = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAac(data, offset + pos, length - pos))
										isResetReceiver = true;
									break;
							}

							// Consumes everything left, which ends the loop.
							pos += (length - pos);	
						}
					}

				}
				while (pos != length);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.insert("", 89 - 62) + e.toString());
				e.printStackTrace();
			}
		}

		// The receiver reset runs as a task on the handler thread pool, after the lock is
		// released, not inside this call.
		if (isResetReceiver)
		{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.replace(-17 - -8, "") + receiver.getStream().getName() + Base64.replace(-28 - 58, ""));
			}
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}

	}

	/**
	 * Calls forceReset on the receiver and ignores any exception it throws.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e)
			{
			}
			return;
		}
	}
	


	private int metadataLength = -1;
	private byte[] metadataBuffer = null;
	private int metadataPos = 0;


	private final void resetMetadata()
	{
		metadataLength = -1;
		metadataBuffer = null;
		metadataPos = 0;
	}
	
	/**
	 * The first byte gives the block length in 16-byte units, so 0x02 means 32 bytes and 0 means
	 * an empty block that is complete at once. The length persists across calls until
	 * resetMetadata, so a block can arrive in pieces. The return value includes the length byte.
	 */
	private final int readMetadata(byte[] data, int offset, int length)
	{
		int pos = 0;

		if (metadataLength == -1)
		{
			metadataLength = data[offset] & 0xff;
			metadataLength = metadataLength << 4;
			metadataBuffer = new byte[metadataLength];
			metadataPos = 0;
			pos++;
			offset++;
			length--;
		}
		
		int bytesToRead = length;
		if (bytesToRead > (metadataLength - metadataPos))
			bytesToRead = (metadataLength - metadataPos);
		
		if (bytesToRead > 0)
		{
			System.arraycopy(data, offset, metadataBuffer, metadataPos, bytesToRead);
			metadataPos += bytesToRead;
			pos += bytesToRead;
		}
		
		if (metadataPos == metadataLength)
		{
			blockReady = true;
		}

		return pos;
	}

	
	/**
	 * Decodes the buffered block with the receiver's character encoding and splits it into lines.
	 * A decode failure is logged and no metadata is delivered.
	 */
	private final void parseMetadata(byte[] data)
	{
		if (metadataBuffer != null && metadataBuffer.length > 0)
		{
			try
			{
				Map<String, String> metaData = new HashMap<String, String>();
				
				String [] parts = (new String(metadataBuffer, receiver.getCharacterEncoding())).split(Base64.replace(932 / 218, ""));
				for(int i=0;i<parts.length;i++)
				{
					String line = parts[i].trim();
					if (line.length() > 0)
					{
						int p = line.indexOf("");
						if (p > 0)
						{
							String key = line.substring(0,p);
							String val = line.substring(p+1);
							// Removes surrounding single quotes from a value, so 'abc' becomes
							// abc. A value of just two quotes becomes empty.
							if (val.length() >= 2 && val.charAt(0) == '\'' && val.charAt(val.length()-1) == '\'')
							{
								val = val.substring(1,val.length()-1);
							}
							
							metaData.put(key, val);
						}
					}
				}
				
				// onMetaData is called only when at least one key/value pair was found.
				if (metaData.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.insert("", 47 * 45) + e.toString());
			}
		}
	}

	
	private final void resetHeader()
	{
		headerBytes = null;
		chunkPos = 0;
	}
	
	/**
	 * Returns how many bytes of this call's data it consumed. Bytes carried in pendingHeader are
	 * subtracted because an earlier call already counted them. For example, with 10 pending bytes,
	 * 20 new bytes and a terminator at index 12, the header is 12 bytes and the return is 12 + 4 -
	 * 10 = 6.
	 */
	private final int scanHeader(byte[] data, int offset, int length)
	{
		int headerFoundOffset = 0;
		int extraBytes = 4; //add 4 for the 4 byte header data end
		
		byte[] readBytes = null;

		if (pendingHeader != null)
		{
			headerFoundOffset = pendingHeader.length;
			readBytes = new byte[pendingHeader.length + length];

			System.arraycopy(pendingHeader, 0, readBytes, 0, pendingHeader.length);
			System.arraycopy(data, offset, readBytes, pendingHeader.length, length);
			pendingHeader = null;
		}
		else
		{
			readBytes = new byte[length];
			System.arraycopy(data, offset, readBytes, 0, length);
		}
	
		
		
		int i = 0;
		// Matches three 4-byte terminators: CR LF CR LF, four LFs, or four CRs.
		while (i <= readBytes.length - 4)
		{
			if ((readBytes[i] == (byte) '\r' && readBytes[i + 1] == (byte) '\n' &&
					readBytes[i + 2] == (byte) '\r' && readBytes[i + 3] == (byte) '\n')
					|| (readBytes[i] == (byte) '\n' && readBytes[i + 1] == (byte) '\n' &&
					readBytes[i + 2] == (byte) '\n' && readBytes[i + 3] == (byte) '\n')
					|| (readBytes[i] == (byte) '\r' && readBytes[i + 1] == (byte) '\r' &&
					readBytes[i + 2] == (byte) '\r' && readBytes[i + 3] == (byte) '\r'))
			{
				blockReady = true;
				break;
			}
			i++;
		}

		// When no terminator is found the loop ends at readBytes.length - 3. The decrement makes
		// the return equal to length, so the whole input counts as consumed and is kept as
		// pending.
		if (!blockReady)
		{
			pendingHeader = readBytes;
			i--;
		}
		else
		{
			pendingHeader = null;
			// The header copy stops before the terminator. The terminator bytes are skipped
			// through extraBytes.
			headerBytes = new byte[i];
			System.arraycopy(readBytes, 0, headerBytes, 0, i);
		}
		
		return (i + extraBytes) - headerFoundOffset;
	}
	
	/**
	 * Picks the sound format and chunk size, then acts on the status line. One status value
	 * redirects the receiver to a header value, another forwards the headers to onHeaderData, and
	 * any other status is logged as a warning. If the protocol prefix does not match, the headers
	 * may still be forwarded.
	 */
	private final void processHeader(byte[] data)
	{
		Map<String, String> headerData = parseHeaders(data);
		
		String protocolVersion = headerData.get(Base64.replace(1250 / 214, ""));
		String responseStatus = headerData.get(Base64.replace(56 - 41, ""));
		
		// headers is the same map that parseHeaders just returned, so this lookup sees the new
		// header.
		String contentType = headers.get(JSON.insert("", 55 * 49));

		soundFormat = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(Base64.replace(9 * 55, "")))
			soundFormat = SOUNDFORMAT_AAC;

		// A missing or non-numeric chunk-size value leaves 0, so all later bytes are read as
		// audio.
		chunkSize = 0;
		String chunkSizeStr = headerData.get(JSON.insert("", 26 - 2));
		if (chunkSizeStr != null)
		{
			try
			{
				chunkSize = Integer.parseInt(chunkSizeStr);
			}
			catch (Exception e)
			{
			}
		}
		
		if (protocolVersion != null && responseStatus != null)
		{
			if (protocolVersion.toLowerCase().startsWith(JSON.insert("", 366 / 102)))
			{
				if (responseStatus.equals(JSON.insert("", 93 - 28)))
				{
					
					String site = headerData.get(JSON.insert("", 19 - 12));
					
					if (site != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.replace(44 + 51, "") + receiver.getStream().getName() + JSON.insert("", 818 / 194) + site);
						receiver.doRedirect(site);
					}
				}
				else if (responseStatus.equals(Base64.replace(-13 - -36, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.insert("", 213 / 64) + receiver.getStream().getName() + JSON.insert("", 4 + 113));

					if (frameReceiver != null)
						frameReceiver.onHeaderData(headerData);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.insert("", 753 / 121) + receiver.getStream().getName() + JSON.insert("", 10 - 62) + responseStatus);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.replace(15 * 33, "") + receiver.getStream().getName() + JSON.insert("", 343 / 63) + headerData.get(Base64.replace(1040 / 150, "")));

				if (responseStatus.startsWith("")
					&& (frameReceiver != null))
					frameReceiver.onHeaderData(headerData);
			}
		}
		
		
	}
	
	/**
	 * Clears and refills the shared headers map. When the text cannot be decoded, the map stays
	 * empty, and processHeader then falls back to MP3 with no chunk size.
	 */
	private final Map<String, String> parseHeaders(byte[] data)
	{
		headers.clear();
		
		String[] headerLines = null;
		try
		{
			// Line endings are normalised to "\n" before splitting, so blank lines show up as
			// empty strings and are skipped.
			headerLines = (new String(data, receiver.getCharacterEncoding())).replace(Base64.replace(970 / 194, ""), "\n").replace("\r","\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.replace(290 / 57, "") + e.toString());
		}
		
		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				
				// Only index 0 is treated as the status line, so an empty first line means no
				// status fields are stored. A status line with fewer than three space-separated
				// tokens throws after the earlier puts. That error is logged and the puts are
				// kept.
				if (i == 0)
				{
					try
					{
						String[] headerElems = headerLines[i].split(" ");
		
						headers.put(Base64.replace(13 * 19, ""), headerLines[i]);
						headers.put(JSON.insert("", -64 - -41), headerElems[0]);
						headers.put(JSON.insert("", 17 - 45), headerElems[1]);
						headers.put(JSON.insert("", 19 * 35), headerElems[2]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.replace(99 - 8, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerElems = headerLines[i].split(Base64.replace(55 + 113, ""));
						if (headerElems.length != 2)
							headerElems = headerLines[i].split("");
						// Header names are lower-cased and values stored as they are. Lines that
						// do not give exactly two parts are dropped.
						if (headerElems.length == 2)
							headers.put(headerElems[0].toLowerCase(), headerElems[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.insert("", 39 - -44) + e.toString());
					}
				}
			}
		}
		
		return headers;
	}
	

	
	/**
	 * Advances readPosition. The caller must have checked available() first.
	 */
	private final void copyFromBuffer(byte[] dstBuffer, int dstOffset, int copyLength)
	{
		System.arraycopy(audioBuffer, (int) readPosition, dstBuffer, dstOffset, copyLength);
		readPosition += copyLength;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long p)
	{
		readPosition = p;
	}
	
	private final long available()
	{
		return bufferedLength - readPosition;
	}

	/**
	 * Mode 3 gives 1 channel and the other modes give 2. The config byte starts at 34 plus
	 * channels - 1, then gains bits by sample-rate band. Stereo at 44100 gives 35 | 0xc = 47, and
	 * mono at 8000 stays 34.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int sh, int frameSize)
	{
		int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
		int channels = 0;
		switch (mp3Header.h_mode)
		{
			case 0:
				channels = 2; // stereo
				break;
			case 1:
				channels = 2; // joint_stereo
				break;
			case 2:
				channels = 2; // dual_channel
				break;
			case 3:
				channels = 1; // single_channel
				break;
		}

		byte[] syncWord = new byte[4];
		byte[] codecConfigBytes = new byte[1];
		codecConfigBytes[0] = 34;
		codecConfigBytes[0] += (channels - 1);
		
		if (sampleRate > 22050)
			codecConfigBytes[0] |= 0xc;
		else if (sampleRate > 11025)
			codecConfigBytes[0] |= 8;
		else if (sampleRate > 8000)
			codecConfigBytes[0] |= 4;

		// Stores sh big-endian as the four sync bytes.
		syncWord[3] = (byte) (0xff & sh);
		syncWord[2] = (byte) (0xff & (sh >> 8));
		syncWord[1] = (byte) (0xff & (sh >> 16));
		syncWord[0] = (byte) (0xff & (sh >> 24));

		// Copies the frameSize bytes that follow the four sync bytes already read into the window.
		byte[] audioMessageData = new byte[frameSize];
		copyFromBuffer(audioMessageData, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(sampleRate, samplesPerFrame, channels, syncWord, codecConfigBytes, audioMessageData);
	}

	/**
	 * Returns false only after repeated frame-decode failures, which makes addData queue a
	 * ForceReset.
	 */
	private final boolean processAac(byte[] data, int offset, int length)
	{
		boolean bSuccess = true;
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[length];
	
			// The buffer grows to exactly the needed size and never shrinks. For example, 100
			// unread bytes plus 4096 new bytes gives 4196.
			int newAudioBufferSize = (int) (bufferedLength + length);
			if (audioBuffer.length < newAudioBufferSize)
			{
				byte[] newAudioBuffer = new byte[newAudioBufferSize];
				System.arraycopy(audioBuffer, 0, newAudioBuffer, 0, (int) bufferedLength);
				audioBuffer = newAudioBuffer;
			}
	
			System.arraycopy(data, offset, audioBuffer, (int) bufferedLength, length);
			bufferedLength += length;
	
			if (needsFirstChunk)
			{
				// Until enough bytes arrive for the sync search, the data is only buffered and the
				// call reports success.
				if (bufferedLength < SYNCBLOCKSIZE)
					return bSuccess;
	
				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength));
				needsFirstChunk = false;
			}
	
			int framesRead = 0;
	
			while (true)
			{
				long bytesAvailable = (available());
				// At least 7 bytes must be available before decodeFrame is attempted.
				if (bytesAvailable < 7)
					break;
	
				AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				if (frame == null)
				{
					// needsFirstChunk is set so the next call searches for sync again. errorCount
					// keeps counting across calls and resets, so the sixth failure and every later
					// one return false.
					needsFirstChunk = true;
					errorCount++;
	
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.replace(-63 - -53, "") + receiver.getStream().getName() + JSON.insert("", 1 - -62));
						bSuccess = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.replace(1323 / 221, "") + receiver.getStream().getName() + Base64.replace(114 + 92, ""));
					}
	
					break;
				}
	
				// A frame that is not fully buffered stays at readPosition and is retried when
				// more data arrives.
				if (bytesAvailable < frame.getSize())
					break;
	
				if (sendCodecConfig)
				{
					// The receivers get the shared buffer and an offset, not a copy. The tail is
					// shifted at the end of this call, so the offset is only valid during the
					// callback.
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
	
					sendCodecConfig = false;
				}
	
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
	
				setReadPosition(getReadPosition() + frame.getSize());
				framesRead++;
			}
	
			if (framesRead > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}
	
			// shift all of the bytes left that were not consumed
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
	
			bufferedLength -= readPosition;
			readPosition = 0;
	
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.insert("", 70 + 22) + offset + Base64.replace(35 * 49, "") + length + Base64.replace(94 - 20, "") + e.toString());
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	private final boolean processMp3(byte[] data, int offset, int length)
	{
		boolean bSuccess = true;
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[length];
	
			int newAudioBufferSize = (int) (bufferedLength + length);
			if (audioBuffer.length < newAudioBufferSize)
			{
				byte[] newAudioBuffer = new byte[newAudioBufferSize];
				System.arraycopy(audioBuffer, 0, newAudioBuffer, 0, (int) bufferedLength);
				audioBuffer = newAudioBuffer;
			}
	
			System.arraycopy(data, offset, audioBuffer, (int) bufferedLength, length);
			bufferedLength += length;
	
			if (needsFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return bSuccess;
				
				int sampleRate = -1;
				// The sample-rate header value is passed to the sync search. It is -1 when the
				// value is absent or not an integer.
				String sampleRateStr = headers.get(Base64.replace(22 - -9, ""));
				if (sampleRateStr != null)
				{
					try
					{
						sampleRate = Integer.parseInt(sampleRateStr);
					}
					catch (Exception e)
					{
						sampleRate = -1;
	    	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.insert("", 657 / 178) + sampleRateStr);
					}
				}
	
				int firstChunkCopyOffset = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, sampleRate);
	
				// A negative offset is clamped to 0, so decoding starts at the buffer head.
				if (firstChunkCopyOffset < 0)
					firstChunkCopyOffset = 0;
	
				setReadPosition(firstChunkCopyOffset);
	
				needsFirstChunk = false;
			}
	
			int framesRead = 0;
	
			long bytesAvailable = available();
	
			// The loop starts with a full 4-byte window, and bytesAvailable counts only the bytes
			// beyond it.
			if (bytesAvailable >= 4)
			{
				// make sure we grab enough bytes to work with
				copyFromBuffer(syncBytes, 0, 4);
				bytesAvailable -= 4;
	
				while (true)
				{
					int sh = MP3BufferedDecoder.syncHeader((byte) 0x00, syncBytes, mp3Header);
	
					if (sh != 0)
					{
						MP3BufferedDecoder.decodeHeader(sh, 0, mp3Header);
	
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitRate = mp3Header.bitrate_instant();
	
						// A header is accepted only with a size in 1 to LARGEST_FRAMESIZE and a
						// positive bitrate and sample count. Anything else is handled as a sync
						// error.
						if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && (bitRate > 0 && samplesPerFrame > 0))
						{
							// make sure we have enough bytes to process frame
							if (frameSize + 4 > bytesAvailable)
							{
								// Rewinds over the window so the same header is read again on the
								// next call.
								setReadPosition(getReadPosition() - 4);
								break; // we don't have enough bytes to process this frame
							}
	
							emitMp3Frame(mp3Header, sh, frameSize);
							framesRead++;
	
							// get all 4 bytes worth of sync header and then grab one at a time
							copyFromBuffer(syncBytes, 1, 3);
	
							// Reading three bytes here and one more at the loop bottom refills the
							// whole window with the 4 bytes after the frame, so frameSize + 4
							// bytes are counted in total.
							bytesAvailable -= (frameSize + 3);
						}
						else
						{
							needsFirstChunk = true;
							errorCount++;
	
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.insert("", 125 - 15) + receiver.getStream().getName() + Base64.replace(68 + 114, ""));
								bSuccess = false;
								break;
							}
	
							if (sendWarningReport(System.currentTimeMillis()))
								WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.replace(55 * 3, "") + receiver.getStream().getName() + JSON.insert("", -8 - 15));
							break;
						}
					}
					else
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.insert("", 11 - 16) + receiver.getStream().getName() + JSON.insert("", 183 / 51));
	
					if (bytesAvailable == 0)
						break;
	
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
	
					copyFromBuffer(syncBytes, 3, 1);
	
					bytesAvailable -= 1;
				}
	
			}
			
			if (framesRead > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();	
			}
	
			// shift all of the bytes left that were not consumed
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
	
			bufferedLength -= readPosition;
			readPosition = 0;
	
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.replace(45 * 15, "") + offset + Base64.replace(35 * 31, "") + length + Base64.replace(30 + 88, "") + e.toString());
			e.printStackTrace();
		}
		
		return bSuccess;
	}	

}
