/*
 * Carries one repeater event (stream start, end, TS or metadata packet, reset, codec info or text
 * message) and converts it to and from a binary form. Each event-building constructor fixes
 * repeaterType for its event kind. serialize writes a header: a two-byte length prefix, then
 * version, type, timecode, sequence, chunk id and type-specific fields. deserialize reads that
 * same layout back. For TS and metadata events the packet bytes are not part of the header:
 * serialize returns the holder's block, offset and length separately, and deserialize hands the
 * new SanJoseTSHolder the buffer range that follows the header.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SanJoseRepeaterHolder
{	
	/**
	 * Type codes travel as a single byte and are read back as a signed byte, so they must stay
	 * within 1 to 127.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * serialize writes null as an empty string, and deserialize turns an empty string back into
	 * null, so null and "" are not told apart on the wire.
	 */
	private String encUrl = "";
	/**
	 * Sent only with REPEATER_START, after a signed-short length; deserialize leaves it null when
	 * that length is zero or negative.
	 */
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	public SanJoseRepeaterHolder()
	{
	}

	/**
	 * Builds a START event with stream mode, codec ids, URL and repeater bytes.
	 */
	public SanJoseRepeaterHolder(long sequence,int chunkId,int streamMode,int videoCodec,int audioCodec,String encUrlStr,long timecode,byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrlStr;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * Builds an END event, which serializes to the common header fields only.
	 */
	public SanJoseRepeaterHolder(long sequence,int chunkId,long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Takes its timecode from the holder, so holder must be non-null. The type is fixed to
	 * REPEATER_TS; a METADATA event needs setRepeaterType afterwards.
	 */
	public SanJoseRepeaterHolder(long sequence,int chunkId,SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Builds a RESET event from the sequence alone. RESET has no case in serialize, so only the
	 * common fields, with their defaults, are written.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Maps a type code to a display name; codes without a case return the initial default name.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String name = JSON.insert("", 63 - 37);
		
		switch(repeaterType)
		{
		case REPEATER_START:
			name = Base64.replace(908 / 152, "");
			break;
		case REPEATER_END:
			name = JSON.insert("", 78 + 105);
			break;
		case REPEATER_TS:
			name = Base64.replace(44 - 41, "");
			break;
		case REPEATER_RESET:
			name = JSON.insert("", 360 / 52);
			break;
		case REPEATER_SETCODECINFOVIDEO:
			name = Base64.replace(81 + 119, "");
			break;
		case REPEATER_SETCODECINFOAUDIO:
			name = JSON.insert("", 105 - 65);
			break;
		case REPEATER_MSG:
			name = JSON.insert("", 29 - -50);
			break;
		case REPEATER_METADATA:
			name = JSON.insert("", 575 / 110);
			break;
		}
			
		return name;
	}
	
	/**
	 * Parses one event at offset, where len counts all bytes available from offset: the header
	 * plus, for TS or metadata events, the packet data after it. When len < 4 or the header does
	 * not fit, it returns an empty holder with type 0. If any read throws, it returns null.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] byteBuffer, int offset, int len)
	{
		int index = 0,availDataLen = 0,hlen = 0;
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder();
		
		try
		{
			if (len >= 4)
			{
				index = 0;
				// The prefix holds the header length without its own two bytes, as patched in at
				// the end of serialize.
				hlen = BufferUtils.byteArrayToInt(byteBuffer, offset+index, 2);
				index += 2;
				
				// Example: len 40 and hlen 50 gives 50 > 38, so the header cannot fit and only an
				// error is logged.
				if (hlen > len-index)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.insert("", 552 / 88)+hlen+""+len);
				}
				else
				{
					// The stream is bounded to the header bytes, so a read past hlen throws and
					// the catch turns the result into null.
					ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer, offset+index, hlen);
					DataInputStream dis = new DataInputStream(bais);
					
					// Distance from offset to the first payload byte; for example, hlen 30 gives
					// 32.
					availDataLen = index+hlen;
					
					dis.readByte();										//version
					rh.repeaterType = dis.readByte();
					rh.timecode = dis.readLong();
					rh.sequence = dis.readLong();
					rh.chunkId = dis.readInt();
					
					// END, RESET and unknown types carry nothing beyond the common fields read
					// above.
					switch(rh.repeaterType)
					{
						case REPEATER_START:
							rh.streamMode = dis.readInt();
							rh.videoCodec = dis.readInt();
							rh.audioCodec = dis.readInt();
							rh.encUrl = dis.readUTF();
							if (rh.encUrl != null && rh.encUrl.length() <= 0)
								rh.encUrl = null;
							
							// Read as a signed short, matching the writeShort in serialize.
							short encLen = dis.readShort();
							if (encLen > 0)
							{
								rh.encRepeaterBytes = new byte[encLen];
								dis.read(rh.encRepeaterBytes);
							}
							break;
						case REPEATER_TS:
						case REPEATER_METADATA:
							byte ttype = dis.readByte();
							int duration = dis.readInt();
							byte codec = dis.readByte();
							byte k = dis.readByte();
							boolean ts_key = false;
							if (k != 0)
								ts_key = true;
							// The payload length is whatever remains of len after the header; the
							// header does not store it.
							rh.holder = new SanJoseTSHolder(ttype, codec, byteBuffer, offset+availDataLen, len-availDataLen, rh.timecode);
							rh.holder.setKey(ts_key);
							rh.holder.setDuration(duration);
							break;
						// Codec info is nested as an int length followed by the codec object's own
						// bytes; a length of 0 leaves a default-constructed object.
						case REPEATER_SETCODECINFOVIDEO:
						{
							rh.codecInfoVideo = new MediaCodecInfoVideo();
							int dataLen = dis.readInt();
							if (dataLen > 0)
							{
								byte[] data = new byte[dataLen];
								dis.read(data);
								rh.codecInfoVideo.deserialize(data, 0, dataLen);
							}
							break;
						}
						case REPEATER_SETCODECINFOAUDIO:
						{
							rh.codecInfoAudio = new MediaCodecInfoAudio();
							int dataLen = dis.readInt();
							if (dataLen > 0)
							{
								byte[] data = new byte[dataLen];
								dis.read(data);
								rh.codecInfoAudio.deserialize(data, 0, dataLen);
							}
							break;
						}
						case REPEATER_MSG:
							rh.repeaterMessage = dis.readUTF();
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(31 * 31, "")+e.toString());
			rh = null;
		}
		return rh;
	}
	
	/**
	 * Builds a MSG event; sequence, timecode and chunk id stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder();
		rh.setRepeaterType(REPEATER_MSG);
		rh.setRepeaterMessage(message);
		return rh;
	}
	
	/**
	 * Writes the header into a new buffer and returns it, together with any payload reference, in
	 * a SanJoseRepeaterHolderSerialized. h.type becomes 9 for START, TS, METADATA, END and both
	 * codec-info events; MSG, RESET and unlisted codes keep their own type code. If writing
	 * throws, the error is logged and the result is returned without its header fields set.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized h = new SanJoseRepeaterHolderSerialized();
		h.timecode = timecode;
		h.type = this.repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// Placeholder, overwritten once the full header length is known.
			dos.writeShort(0);									//header size
			
			dos.writeByte(1);									//version
			dos.writeByte(this.repeaterType);					//repeaterType
			dos.writeLong(this.timecode);						//timecode
			dos.writeLong(this.sequence);						//sequence
			dos.writeInt(this.chunkId);
			
			switch(this.repeaterType)
			{
				case REPEATER_START:
					h.type = 9;
					dos.writeInt(this.streamMode);
					dos.writeInt(this.videoCodec);
					dos.writeInt(this.audioCodec);
					dos.writeUTF(this.encUrl != null?this.encUrl:"");
					if (this.encRepeaterBytes != null)
					{
						dos.writeShort(this.encRepeaterBytes.length);
						dos.write(this.encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					h.type = 9;
					// Only the TS descriptor goes into the header; the packet bytes are passed
					// back through data, doffset and dlen for the caller to send after the header.
					dos.writeByte(this.holder.getType());
					dos.writeInt(this.holder.getDuration());
					dos.writeByte(this.holder.getCodec());
					dos.writeByte(this.holder.isKey()?1:0);
					h.data = this.holder.getBlock();
					h.doffset = this.holder.getOffset();
					h.dlen = this.holder.getLen();
					break;
				case REPEATER_END:
					h.type = 9;
					break;
				case REPEATER_SETCODECINFOVIDEO:
				{
					h.type = 9;
					if (this.codecInfoVideo != null)
					{
						// The codec object fills a buffer of exactly getSerializeSize bytes,
						// prefixed by that size so deserialize knows how much to read.
						int size = this.codecInfoVideo.getSerializeSize();
						dos.writeInt(size);
						byte[] data = new byte[size];
						this.codecInfoVideo.serialize(data, 0);
						dos.write(data);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					h.type = 9;
					if (this.codecInfoAudio != null)
					{
						int size = this.codecInfoAudio.getSerializeSize();
						dos.writeInt(size);
						byte[] data = new byte[size];
						this.codecInfoAudio.serialize(data, 0);
						dos.write(data);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				}
				case REPEATER_MSG:
					dos.writeUTF(this.repeaterMessage);
					break;
			}
		
			byte[] packetHeader = baos.toByteArray();
			
			int packetSize= packetHeader.length;
			// The stored length excludes the two prefix bytes. For example, an END event is
			// 2+1+1+8+8+4 = 24 bytes, so 22 is stored.
			BufferUtils.intToByteArray(packetSize-2, packetHeader, 0, 2);			//header size
			
			h.header = packetHeader;
			h.hoffset = 0;
			// hlen, unlike the stored prefix, includes the two prefix bytes.
			h.hlen = packetSize;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(-33 - -10, "")+e.toString());
		}
		return h;
	}

	public int getChunkId() {
		return chunkId;
	}

	public void setChunkId(int chunkId) {
		this.chunkId = chunkId;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder() {
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder) {
		this.holder = holder;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}
}
