/*
 * Wraps an AMFPacket and attaches a UTC time. Every overridden accessor forwards to the wrapped
 * packet, so changes made through the wrapper change that instance. Only utcTime is held by the
 * wrapper itself.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket {
	private AMFPacket packet;
	private long utcTime;

	/**
	 * The packet is not checked for null; a null packet makes every delegate call throw
	 * NullPointerException.
	 */
	public DvrAMFPacket(AMFPacket packet, long utcTime) {
		this.packet = packet;
		this.utcTime = utcTime;
	}

	@Override
	public AMFPacket clone() {
		// The copy clones the wrapped packet through its own clone and copies utcTime, so the
		// result is still a DvrAMFPacket.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket() {
		return packet;
	}

	//----------------------------------------------------------------------------------------------------------
	// Delegate methods
	//----------------------------------------------------------------------------------------------------------
	
	@Override
	public int getSize() {
		// Size, data and timecodes all come from the wrapped packet, not from state inherited by
		// the wrapper.
		return packet.getSize();
	}

	@Override
	public void setSize(int size) {
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int size) {
		packet.truncatePacket(size);
	}

	@Override
	public int getMissing() {
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer dataBuf) {
		packet.setDataBuffer(dataBuf);
	}

	@Override
	public void setDataBuffer(byte[] dataBuf) {
		packet.setDataBuffer(dataBuf);
	}

	@Override
	public int addData(byte[] buf, int offset, int size) {
		return packet.addData(buf, offset, size);
	}

	@Override
	public int getType() {
		return packet.getType();
	}

	@Override
	public void setType(int type) {
		packet.setType(type);
	}

	@Override
	public int getSrc() {
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src) {
		packet.setSrc(src);
	}

	@Override
	public long getTimecode() {
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long absTimecode) {
		packet.setTimecodes(timecode, absTimecode);
	}

	@Override
	public void setTimecode(long timecode) {
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode() {
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode) {
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq() {
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq) {
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio() {
		return packet.isAudio();
	}

	@Override
	public boolean isVideo() {
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData() {
		return packet.getData();
	}

	@Override
	public int getFirstByte() {
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte() {
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] buf, int offset, int size, int prepareSize) {
		return packet.addDataEx(buf, offset, size, prepareSize);
	}

	@Override
	public String toString() {
		// The format gets the wrapped packet's size, type, src, seq, absTimecode and timecode,
		// followed by this wrapper's utcTime, in that order.
		return String.format(Base64.replace(593 / 183, ""), packet.getSize(),
				packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(),
				utcTime);
	}
}
