package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class HTTPStreamerCupertinoIndexPlaylistTest
{
	// a SMIL file of two renditions, as a media list reader gives it
	public static class TwoRenditionReader extends MediaListReaderBase
	{
		public void setProperties(WMSProperties properties) {}
		public boolean open(String basePath, String mediaName) { return true; }
		public boolean isOpen() { return true; }
		public void close() {}

		public MediaList getMediaList()
		{
			MediaListSegment segment = new MediaListSegment();
			for (int bitrate : new int[] {800000, 400000})
			{
				MediaListRendition rendition = new MediaListRendition();
				rendition.setName("sample_" + bitrate + ".mp4");
				rendition.setBitrateTotal(bitrate);
				segment.addRendition(rendition);
			}
			MediaList mediaList = new MediaList();
			mediaList.addSegment(segment);
			return mediaList;
		}
	}

	@Test
	public void masterPlaylistOfASmilListsEachRendition()
	{
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("smil", new MediaReaderItem("smil", TwoRenditionReader.class.getName()));
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class}, (p, m, a) -> m.getName().equals("getMediaReaders") ? readers : null);
		MediaStreamMap[] streams = new MediaStreamMap[1];
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getVHost": return vhost;
				case "getStreams": return streams[0];
				case "getMediaReaderContentType": return 2;
				case "getStreamStoragePath": return "";
			}
			if (m.getReturnType() == WMSProperties.class)
				return new WMSProperties();
			return m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
		});
		streams[0] = new MediaStreamMap(appInstance);
		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(appInstance, new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName()));
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();

		String playlist = session.getIndex(appContext, session, "sample", "smil", "sample.smil", 0, -1, new TimedTextRequest(), null).getPlaylistStr(false);
		assertTrue(playlist.contains("800000") && playlist.contains("400000"), playlist);
	}
}
