/*
 * Helpers for RTP input. They parse RTSP Range values and SDP descriptions into an RTPStream with
 * one RTPTrack per media line. They build an H.264 decoder configuration record from SPS and PPS,
 * and write codec config packets into a track's media stream. They also load depacketizer and
 * packetizer class names from an XML file into an RTPContext.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	// the RFC 3551 static payload types that the depacketizers handle, as an rtpmap line names them
	private static final Map<String, String> STATIC_PAYLOAD_TYPES = Map.of("0", "PCMU/8000", "8", "PCMA/8000", "10", "L16/44100/2",
		"11", "L16/44100/1", "14", "MPA/90000", "32", "MPV/90000", "33", "MP2T/90000", "34", "H263/90000");

	/**
	 * Returns start and end, with -1 for any part that is missing. For example, npt=10.5-20 gives
	 * 10.5 and 20, npt=5 gives 5 and -1, and npt=now- gives -1 and -1. A part that is not a plain
	 * number throws NumberFormatException.
	 */
	public static double[] decodeRangeHeader(String range)
	{
		double[] ret = new double[] { -1, -1 };
		if (range == null)
			return ret;
		String value = range.trim();
		int pos = value.indexOf('=');
		if (pos >= 0)
			value = value.substring(pos + 1);
		pos = value.indexOf('-');
		String start = (pos >= 0 ? value.substring(0, pos) : value).trim();
		String end = pos >= 0 ? value.substring(pos + 1).trim() : "";
		if (start.length() > 0 && !start.equals("now"))
			ret[0] = Double.parseDouble(start);
		if (end.length() > 0)
			ret[1] = Double.parseDouble(end);
		return ret;
	}

	/**
	 * Writes version 1, three profile bytes, 0xFF, then the SPS count with the SPS, then the PPS
	 * count with each PPS. Each parameter set is prefixed by a two-byte length, so each must be
	 * under 65536 bytes, and at most 255 PPS fit the count byte.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] profileLevelId)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The profile bytes are taken from the SPS after its first byte when the SPS has at least
		// 4 bytes. Otherwise profileLevelId is used, which then needs at least 3 bytes. If neither
		// is available, zeros are written.
		byte[] profile = (sps != null && sps.length >= 4) ? new byte[] { sps[1], sps[2], sps[3] } : profileLevelId;
		out.write(1);
		out.write(profile == null ? 0 : profile[0]);
		out.write(profile == null ? 0 : profile[1]);
		out.write(profile == null ? 0 : profile[2]);
		out.write(0xFF);
		// The low bits of this byte carry the SPS count, so 0xE1 means one SPS and 0xE0 means
		// none.
		out.write(sps == null ? 0xE0 : 0xE1);
		if (sps != null)
			writeParameterSet(out, sps);
		out.write(ppsList == null ? 0 : ppsList.size());
		if (ppsList != null)
		{
			for (byte[] pps : ppsList)
				writeParameterSet(out, pps);
		}
		return out.toByteArray();
	}

	private static void writeParameterSet(ByteArrayOutputStream out, byte[] data)
	{
		out.write((data.length >> 8) & 0xFF);
		out.write(data.length & 0xFF);
		out.write(data, 0, data.length);
	}

	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] codecConfig)
	{
		if (track.isAudio())
			writeConfigPacket(track, 8, new byte[] { (byte) 0xAF, 0 }, timecode, codecConfig);
		else
			writeCodecConfig(track, 7, timecode, codecConfig);
	}

	public static void writeCodecConfig(RTPTrack track, int videoCodecId, long timecode, byte[] codecConfig)
	{
		// The first byte is 0x10 combined with the codec id, so codec 7 gives 0x17. Codec 7 gets a
		// 5-byte header and any other codec gets 2 bytes.
		byte[] header = videoCodecId == 7 ? new byte[] { (byte) (0x10 | videoCodecId), 0, 0, 0, 0 } : new byte[] { (byte) (0x10 | videoCodecId), 0 };
		writeConfigPacket(track, 9, header, timecode, codecConfig);
	}

	/**
	 * Does nothing if the track has no RTP stream or that stream has no media stream. Otherwise it
	 * sends the header plus config as one packet.
	 */
	private static void writeConfigPacket(RTPTrack track, int type, byte[] header, long timecode, byte[] codecConfig)
	{
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream == null ? null : rtpStream.getStream();
		if (stream == null)
			return;

		byte[] data = new byte[header.length + codecConfig.length];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(codecConfig, 0, data, header.length, codecConfig.length);

		// All four calls run under the stream lock, so a packet written elsewhere under that lock
		// cannot interleave with this one.
		synchronized (rtpStream.getStreamLock())
		{
			if (type == 8)
			{
				stream.setAudioTC(timecode, true);
				stream.setAudioSize(data.length);
				stream.startAudioPacket();
				stream.addAudioData(data, 0, data.length);
			}
			else
			{
				stream.setVideoTC(timecode, true);
				stream.setVideoSize(data.length);
				stream.startVideoPacket();
				stream.addVideoData(data, 0, data.length);
			}
		}
	}

	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamId, String sdp)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamId, sdp);
	}

	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamId, String sdp)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamId);
		if (rtpStreamContext != null)
			rtpStream.setRTPStreamContext(rtpStreamContext);
		if (appInstance != null)
			rtpStream.initProperties(appInstance);

		RTPTrack track = null;
		int trackIndex = 0;
		// Accepts CRLF, LF or CR line ends. Lines shorter than two characters, or without '=' in
		// the second position, are skipped.
		for (String line : sdp.split("\r\n|\n|\r"))
		{
			if (line.length() < 2 || line.charAt(1) != '=')
				continue;
			String key = line.substring(0, 1);
			String value = line.substring(2).trim();

			if (key.equals("m"))
			{
				// Each m= line closes the previous track and starts a new one, so a track collects
				// the lines up to the next m=.
				if (track != null)
					rtpStream.addTrack(track);
				String[] parts = value.split(" ");
				// Tracks are named trackID=0, trackID=1 and so on, until an a=control line
				// replaces the id.
				track = new RTPTrack("trackID=" + (trackIndex++));
				track.setStream(rtpStream);
				track.setTrackType(parts[0].equals("audio") ? 8 : (parts[0].equals("video") ? 9 : 0));
				if (parts.length > 1)
				{
					// A port such as 49170/2 keeps only 49170. RTCP defaults to the next port,
					// except that port 0 stays 0.
					int port = Integer.parseInt(parts[1].split("/")[0]);
					track.setRTPInPortNum(port);
					track.setRTCPInPortNum(port > 0 ? port + 1 : port);
				}
				track.addTrackInfo("m", value);
				if (parts.length > 3)
				{
					track.addTrackInfo("payload", parts[3]);
					// Only the first payload format is used. A numeric format is mapped through
					// the static table, so 0 becomes 0 PCMU/8000. An unlisted number such as 96
					// gets an empty sample type until an rtpmap line sets it.
					if (parts[3].matches("\\d+"))
						setRTPMap(track, parts[3] + " " + STATIC_PAYLOAD_TYPES.getOrDefault(parts[3], ""));
				}
			}
			else if (key.equals("c") && value.split(" ").length > 2)
			{
				// The host is the third token with any slash suffix removed. It belongs to the
				// stream if it comes before the first m= line, or to the current track after it.
				String host = value.split(" ")[2].split("/")[0];
				if (track == null)
					rtpStream.setHost(host);
				else
					track.setHost(host);
			}
			else if (key.equals("a"))
			{
				int pos = value.indexOf(':');
				String name = pos >= 0 ? value.substring(0, pos) : value;
				String attr = pos >= 0 ? value.substring(pos + 1).trim() : "";
				// Session-level attributes go to the stream and skip the track handling below.
				if (track == null)
				{
					rtpStream.addStreamAttribute(name, attr);
					continue;
				}
				track.addTrackInfo(name, attr);
				if (name.equals("control"))
					track.setTrackId(attr);
				else if (name.equals("rtcp"))
					track.setRTCPInPortNum(Integer.parseInt(attr.split(" ")[0]));
				else if (name.equals("rtpmap"))
					setRTPMap(track, attr);
				else if (name.equals("fmtp"))
				{
					// Takes the text after the first space, splits it on ';' and stores each
					// key=value as track info. For example, 97 mode=AAC-hbr;sizelength=13 adds
					// mode and sizelength. Entries without '=' or with an empty key are skipped.
					for (String param : attr.substring(attr.indexOf(' ') + 1).split(";"))
					{
						int eq = param.indexOf('=');
						if (eq > 0)
							track.addTrackInfo(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
					}
				}
			}
			else if (track == null)
				rtpStream.addStreamInfo(key, value);
			else
				track.addTrackInfo(key, value);
		}
		// The last track has no following m= line to close it, so it is added here.
		if (track != null)
			rtpStream.addTrack(track);
		return rtpStream;
	}

	/**
	 * For example, 97 MPEG4-GENERIC/44100/2 sets map type 97, sample type MPEG4-GENERIC, timescale
	 * 44100 and 2 channels. The timescale and channel count are set only when present.
	 */
	private static void setRTPMap(RTPTrack track, String rtpmap)
	{
		String[] encoding = rtpmap.substring(rtpmap.indexOf(' ') + 1).split("/");
		track.setRTPMapType(Integer.parseInt(rtpmap.split(" ")[0]));
		track.setSampleType(encoding[0].trim());
		if (encoding.length > 1)
			track.setTimescale(Integer.parseInt(encoding[1].trim()));
		if (encoding.length > 2)
			track.setChannelCount(Integer.parseInt(encoding[2].trim()));
	}

	public static void loadConfigFile(RTPContext rtpContext, String configPath)
	{
		// Any failure is logged and ends loading, leaving any items already registered in place.
		// This includes a missing file, a missing CodecId, or a missing Type.
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are turned off, so the parse does not load outside entity content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(configPath);

			NodeList depacketizers = doc.getDocumentElement().getElementsByTagName("DePacketizer");
			for (int i = 0; i < depacketizers.getLength(); i++)
			{
				Element e = (Element) depacketizers.item(i);
				rtpContext.getDePacketizerList().putDePacketizerItem(text(e, "Name"), text(e, "BaseClass"));
			}

			NodeList packetizers = doc.getDocumentElement().getElementsByTagName("Packetizer");
			for (int i = 0; i < packetizers.getLength(); i++)
			{
				Element e = (Element) packetizers.item(i);
				String type = text(e, "Type");
				int codecId = Integer.parseInt(text(e, "CodecId"));
				// Audio items get type 8 and video items get type 9. Any other Type goes to the
				// stream packetizers with type 0.
				if (type.equals("audio"))
					rtpContext.putAudioPacketizerItem(codecId, new RTPPacketizerItem(8, codecId, text(e, "BaseClass")));
				else if (type.equals("video"))
					rtpContext.putVideoPacketizerItem(codecId, new RTPPacketizerItem(9, codecId, text(e, "BaseClass")));
				else
					rtpContext.putStreamPacketizerItem(codecId, new RTPPacketizerItem(0, codecId, text(e, "BaseClass")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error("RTPUtils.loadConfigFile: " + configPath + ": " + e.toString());
		}
	}

	/**
	 * Searches all descendants, not only direct children. It returns the first match trimmed, or
	 * null if there is none.
	 */
	private static String text(Element parent, String name)
	{
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
