/*
 * Collects the SEI messages read from an H.264 frame and writes a set of messages back into a
 * frame. Extraction walks the length-prefixed NAL units, unescapes each SEI unit and splits it
 * into messages tagged with that unit's index. Injection drops every existing SEI unit and inserts
 * one new unit holding all current messages just before the first slice, or at the end if the
 * frame has no slice. The modified flag is set by removeMessage and cleared by the packet form of
 * injection.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	/**
	 * Set only by removeMessage or setModified; addMessage leaves it unchanged.
	 */
	private boolean modified = false;

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public H264SEIMessage removeMessage(int index)
	{
		modified = true;
		return messages.remove(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		// Packet data is a 5-byte header followed by NAL units; a packet of five bytes or less
		// yields no messages.
		if (packet.getSize() <= 5)
			return new H264SEIMessages();
		return extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen);
	}

	public static H264SEIMessages extractSEIMessages(byte[] buf, int offset, int len, int nalUnitLen)
	{
		H264SEIMessages ret = new H264SEIMessages();
		// Only SEI units are counted, so messages from the frame's first SEI unit get ID 0.
		int seiUnitID = 0;
		// Each entry holds the offset of the NAL header byte and the unit length; the length
		// prefix sits nalUnitLen bytes before that offset.
		for (int[] nalUnit : H264Utils.getNALUnits(buf, offset, len, nalUnitLen))
		{
			if ((buf[nalUnit[0]] & 0x1f) != H264Utils.NALTYPE_SEI)
				continue;
			extractSEIMessagesFromSEIUnit(ret, seiUnitID++, buf, nalUnit[0], nalUnit[1]);
		}
		return ret;
	}

	/*
	 * adds the messages of one SEI NAL unit (starting at its NAL header byte)
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int seiUnitID, byte[] buf, int offset, int len)
	{
		// Accepts input with or without the NAL header byte.
		if (len > 0 && (buf[offset] & 0x1f) == H264Utils.NALTYPE_SEI)
		{
			offset++;
			len--;
		}
		byte[] rbsp = H264Utils.nalUnescape(buf, offset, len);
		int pos = 0;
		// Parsing stops at the 0x80 trailing byte or at the end of the data.
		while (pos < rbsp.length && (rbsp[pos] & 0xff) != 0x80)
		{
			int payloadType = 0;
			// Each value is the sum of its 0xff bytes plus the last byte; example: ff ff 05 gives
			// 515.
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;
			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			// A truncated last message is dropped and parsing ends, so nothing is copied past the
			// buffer.
			if (pos + payloadSize > rbsp.length)
				break;
			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(seiUnitID);
			messages.addMessage(message);
			pos += payloadSize;
		}
	}

	private byte[] buildSEINALUnit()
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			byte[] data = message.serialize();
			body.write(data, 0, data.length);
		}
		byte[] raw = body.toByteArray();
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		// Room for the NAL header byte, the escaped messages and the 0x80 trailing byte.
		byte[] ret = new byte[escaped.length + 2];
		ret[0] = H264Utils.NALTYPE_SEI;
		System.arraycopy(escaped, 0, ret, 1, escaped.length);
		ret[ret.length - 1] = (byte)0x80;
		return ret;
	}

	/*
	 * frame with its SEI NAL units replaced by one holding these messages (placed before the first slice)
	 */
	public PacketFragmentList injectSEIMessages(byte[] buf, int offset, int len, int nalUnitLen)
	{
		// The fragments point into buf without copying it, plus new length prefixes and the new
		// SEI unit; with no messages, the existing SEI units are dropped and nothing is added.
		PacketFragmentList ret = new PacketFragmentList();
		byte[] seiUnit = messages.size() > 0 ? buildSEINALUnit() : null;
		for (int[] nalUnit : H264Utils.getNALUnits(buf, offset, len, nalUnitLen))
		{
			int nalType = buf[nalUnit[0]] & 0x1f;
			if (nalType == H264Utils.NALTYPE_SEI)
				continue;
			// Inserted only once, because seiUnit is cleared after the first slice.
			if (seiUnit != null && nalType >= H264Utils.NALTYPE_SLICE && nalType <= H264Utils.NALTYPE_IDR)
			{
				ret.addPacketFragment(new PacketFragment(nalLength(seiUnit.length, nalUnitLen), 0, nalUnitLen));
				ret.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
				seiUnit = null;
			}
			// Each kept unit is emitted together with its length prefix.
			ret.addPacketFragment(new PacketFragment(buf, nalUnit[0] - nalUnitLen, nalUnit[1] + nalUnitLen));
		}
		if (seiUnit != null)
		{
			ret.addPacketFragment(new PacketFragment(nalLength(seiUnit.length, nalUnitLen), 0, nalUnitLen));
			ret.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
		}
		return ret;
	}

	/**
	 * Performs the same rewrite, but builds a new byte array that replaces the packet's data and
	 * keeps its 5-byte header.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (size < 5)
			return;
		byte[] seiUnit = messages.size() > 0 ? buildSEINALUnit() : null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(size + (seiUnit == null ? 0 : seiUnit.length + nalUnitLen));
		out.write(data, 0, 5);
		for (int[] nalUnit : H264Utils.getNALUnits(data, 5, size - 5, nalUnitLen))
		{
			int nalType = data[nalUnit[0]] & 0x1f;
			if (nalType == H264Utils.NALTYPE_SEI)
				continue;
			if (seiUnit != null && nalType >= H264Utils.NALTYPE_SLICE && nalType <= H264Utils.NALTYPE_IDR)
			{
				out.write(nalLength(seiUnit.length, nalUnitLen), 0, nalUnitLen);
				out.write(seiUnit, 0, seiUnit.length);
				seiUnit = null;
			}
			out.write(data, nalUnit[0] - nalUnitLen, nalUnit[1] + nalUnitLen);
		}
		if (seiUnit != null)
		{
			out.write(nalLength(seiUnit.length, nalUnitLen), 0, nalUnitLen);
			out.write(seiUnit, 0, seiUnit.length);
		}
		packet.setDataBuffer(out.toByteArray());
		// The packet now matches the message list, so the flag is cleared.
		modified = false;
	}

	/**
	 * Big-endian length prefix of nalUnitLen bytes; example: size 300 with 4 bytes gives 00 00 01
	 * 2c.
	 */
	private static byte[] nalLength(int size, int nalUnitLen)
	{
		byte[] ret = new byte[nalUnitLen];
		for (int i = 0; i < nalUnitLen; i++)
			ret[i] = (byte)(size >> (8 * (nalUnitLen - 1 - i)));
		return ret;
	}
}
