/*
 * Loads stream definitions from an XML file into a StreamList, and frames one media message as
 * RTMP-style chunks on an OutputStream. packetOutput chooses absolute or delta timing from the
 * per-chunk-stream AMFObj and passes a three-int header to directOutput. directOutput builds the
 * frame, writes it, and stores the new state back into that AMFObj for the next call to compare
 * against.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Each Stream element becomes one StreamItem. Any parse or I/O error is logged and ends the
	 * loop, and items already added stay in the list.
	 */
	public static void loadConfigFile(StreamList streamList, String configPath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(configPath);
			NodeList streams = doc.getDocumentElement().getElementsByTagName("Stream");
			for (int i = 0; i < streams.getLength(); i++)
			{
				Element streamE = (Element) streams.item(i);
				StreamItem item = new StreamItem(text(streamE, "Name"), text(streamE, "ClassBase"), text(streamE, "ClassPlay"));
				NodeList props = streamE.getElementsByTagName("Property");
				WMSProperties properties = item.getProperties();
				for (int j = 0; j < props.getLength(); j++)
					properties.put(text((Element) props.item(j), "Name"), text((Element) props.item(j), "Value"));
				streamList.putStreamDef(item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile: " + configPath + ": " + e.toString());
		}
	}

	private static String text(Element parent, String name)
	{
		NodeList nodes = parent.getElementsByTagName(name);
		// Takes the first matching descendant at any depth, in document order, and trims it;
		// returns null when there is none.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuffer, int chunkSize, boolean referenceWrite)
	{
		boolean absTimecode = amfObj.isNew() || amfObj.getSrc() != stream.getSrc();
		// Example: with the same source and a stored absolute time of 1000, timecode 1040 gives
		// 40; the mask keeps it to 32 unsigned bits.
		int[] header = new int[] { packet.getType(), packet.getSize(), (int) ((absTimecode ? timecode : timecode - amfObj.getAbsTimecode()) & 0xFFFFFFFFL) };
		return directOutput(packet.getData(), header, absTimecode, stream.getSrc(), out, amfObj, workBuffer, chunkSize);
	}

	public static int directOutput(byte[] data, int[] header, boolean absTimecode, int src, OutputStream out, AMFObj amfObj, byte[] workBuffer, int chunkSize)
	{
		int type = header[0];
		int len = header[1];
		long tsField = header[2] & 0xFFFFFFFFL;
		int csid = amfObj.getId();
		// A full header uses format 0 and adds the 4-byte source id; otherwise format 1 carries
		// only the delta.
		boolean full = absTimecode || amfObj.isNew() || amfObj.getSrc() != src;
		// Values from 0xFFFFFF up do not fit the 3-byte field, which then holds 0xFFFFFF while the
		// real value follows in 4 bytes.
		boolean extended = tsField >= 0xFFFFFF;

		int pos = 0;
		// Sized for the worst case: 18 header bytes plus up to 7 per continuation. For len 300 and
		// chunkSize 128 this allocates 339 bytes; for csid 3 without extension it writes 314.
		byte[] buf = new byte[18 + len + (len / Math.max(1, chunkSize) + 1) * 7];
		pos = basicHeader(buf, pos, full ? 0 : 1, csid);
		pos = putInt(buf, pos, extended ? 0xFFFFFF : tsField, 3);
		pos = putInt(buf, pos, len, 3);
		buf[pos++] = (byte) type;
		if (full)
		{
			for (int i = 0; i < 4; i++)
				buf[pos++] = (byte) (src >> (8 * i));
		}
		if (extended)
			pos = putInt(buf, pos, tsField, 4);

		for (int off = 0; off < len; off += chunkSize)
		{
			if (off > 0)
			{
				pos = basicHeader(buf, pos, 3, csid);
				if (extended)
					pos = putInt(buf, pos, tsField, 4);
			}
			int count = Math.min(chunkSize, len - off);
			System.arraycopy(data, off, buf, pos, count);
			pos += count;
		}

		try
		{
			out.write(buf, 0, pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.directOutput: " + e.toString());
			// Returns 0 and leaves amfObj untouched, so the next call still compares against the
			// last successful write.
			return 0;
		}

		amfObj.setNew(false);
		amfObj.setSrc(src);
		amfObj.setType(type);
		amfObj.setSize(len);
		// Delta writes add up: a stored 1000 plus a delta of 40 stores 1040.
		amfObj.setAbsTimecodeLong(full ? tsField : amfObj.getAbsTimecode() + tsField);
		return pos;
	}

	private static int basicHeader(byte[] buf, int pos, int fmt, int csid)
	{
		// Ids below 64 fit in the low 6 bits. Ids 64 to 319 use a second byte holding id minus 64
		// (100 gives 36). Larger ids use marker 1 and id minus 64, low byte first (400 gives 0x50,
		// 0x01).
		if (csid < 64)
			buf[pos++] = (byte) ((fmt << 6) | csid);
		else if (csid < 320)
		{
			buf[pos++] = (byte) (fmt << 6);
			buf[pos++] = (byte) (csid - 64);
		}
		else
		{
			buf[pos++] = (byte) ((fmt << 6) | 1);
			buf[pos++] = (byte) ((csid - 64) & 0xFF);
			buf[pos++] = (byte) ((csid - 64) >> 8);
		}
		return pos;
	}

	private static int putInt(byte[] buf, int pos, long value, int bytes)
	{
		// Writes the low bytes of value most significant first; 0x012345 with 3 bytes gives 01 23
		// 45.
		for (int i = bytes - 1; i >= 0; i--)
			buf[pos++] = (byte) (value >> (8 * i));
		return pos;
	}
}
