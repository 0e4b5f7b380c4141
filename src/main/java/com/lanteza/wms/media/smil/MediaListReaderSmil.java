/*
 * Reads a SMIL file into a MediaList with one segment. open parses the XML and turns every video,
 * audio and textstream element that has a src into a rendition with bitrate, size, language,
 * start, duration and param values. mediaList is the only state, shared by open, isOpen, close and
 * getMediaList. It is assigned only after the whole file has been read, so a failed open leaves
 * the reader closed.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class MediaListReaderSmil extends MediaListReaderBase
{
	private MediaList mediaList = null;

	/**
	 * Properties are ignored.
	 */
	public void setProperties(WMSProperties properties)
	{
	}

	public boolean open(String basePath, String mediaName)
	{
		// Any previous list is dropped first, so a failed open does not leave the old list in
		// place.
		mediaList = null;
		File file = new File(basePath, mediaName);
		// The bare name is tried first, then the name with the reader's mediaExtension appended.
		if (!file.isFile())
			file = new File(basePath, mediaName + "." + mediaExtension);
		if (!file.isFile())
			return false;

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(file);

			MediaListSegment segment = new MediaListSegment();
			// Every element at any depth is visited in document order; elements other than video,
			// audio and textstream, or those without a src attribute, are skipped.
			NodeList nodes = doc.getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				String tag = element.getTagName();
				// Tag names map to media type codes 9, 8 and 18; 0 marks a tag that is not used.
				int mediaType = tag.equals("video") ? 9 : tag.equals("audio") ? 8 : tag.equals("textstream") ? 18 : 0;
				String src = element.getAttribute("src");
				if (mediaType == 0 || src.length() == 0)
					continue;

				// All attributes are copied into properties so they can be read with defaults
				// below.
				WMSProperties attrs = new WMSProperties();
				NamedNodeMap attrNodes = element.getAttributes();
				for (int j = 0; j < attrNodes.getLength(); j++)
					attrs.setProperty(attrNodes.item(j).getNodeName(), attrNodes.item(j).getNodeValue());

				SmilMediaItem item = new SmilMediaItem();
				item.setSrcName(src);
				int queryPos = src.indexOf('?');
				// Text after the first '?' is kept as query parameters and removed before the
				// stream name and extension are split.
				if (queryPos >= 0)
					item.setQueryParams(src.substring(queryPos + 1));
				String[] nameParts = ModuleUtils.decodeStreamExtension(queryPos >= 0 ? src.substring(0, queryPos) : src, MediaStream.BASE_STREAM_EXT);
				item.setStreamName(nameParts[0]);
				item.setStreamExt(nameParts[1]);
				// The hyphenated attribute wins over the camel-case one; the bitrate is -1 when
				// neither is present.
				item.setSystemBitrate(attrs.getPropertyInt("system-bitrate", attrs.getPropertyInt("systemBitrate", -1)));
				item.setMediaType(mediaType);
				WMSLoggerFactory.getLogger(MediaListReaderSmil.class).debug("MediaListReaderSmil.open: " + item);

				MediaListRendition rendition = new MediaListRendition();
				rendition.setName(item.getSrcName());
				rendition.setType(item.getMediaType());
				rendition.setBitrateTotal(item.getSystemBitrate());
				rendition.setWidth(attrs.getPropertyInt("width", 0));
				rendition.setHeight(attrs.getPropertyInt("height", 0));
				// The language lookup works the same way, and clipBegin is preferred over begin
				// for the play start.
				rendition.setLanguage(attrs.getPropertyStr("system-language", attrs.getPropertyStr("systemLanguage")));
				rendition.setPlayStart(StringUtils.stringToMilliseconds(attrs.getPropertyStr("clipBegin", attrs.getPropertyStr("begin"))));
				// The duration is set only when dur is present; otherwise the rendition keeps its
				// default.
				if (attrs.getPropertyStr("dur") != null)
					rendition.setPlayDuration(StringUtils.stringToMilliseconds(attrs.getPropertyStr("dur")));

				WMSProperties props = rendition.getProperties(true);
				// param elements at any depth below this element set rendition properties, with a
				// repeated name keeping its last value; audioBitrate and videoBitrate default to
				// -1 and audioOnly defaults to false.
				NodeList params = element.getElementsByTagName("param");
				for (int j = 0; j < params.getLength(); j++)
					props.setProperty(((Element)params.item(j)).getAttribute("name"), ((Element)params.item(j)).getAttribute("value"));
				rendition.setBitrateAudio(props.getPropertyInt("audioBitrate", -1));
				rendition.setBitrateVideo(props.getPropertyInt("videoBitrate", -1));
				rendition.setWowzaAudioOnly(props.getPropertyBoolean("audioOnly", false));

				// All renditions, of any media type, go into the single segment in document order.
				segment.addRendition(rendition);
			}

			mediaList = new MediaList();
			mediaList.addSegment(segment);
		}
		catch (Exception e)
		{
			// A failure to read or parse is logged, and mediaList stays null, so open returns
			// false.
			WMSLoggerFactory.getLogger(MediaListReaderSmil.class).error("MediaListReaderSmil.open: " + file + ": " + e.toString());
		}
		return mediaList != null;
	}

	public boolean isOpen()
	{
		return mediaList != null;
	}

	public void close()
	{
		mediaList = null;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}
}
