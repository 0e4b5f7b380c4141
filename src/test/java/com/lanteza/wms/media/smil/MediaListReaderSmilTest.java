/*
 * Checks that a Cupertino session builds a master playlist from a SMIL file that lists each video
 * rendition's bitrate and leaves out the audio-only entry. The SMIL file is written to a temporary
 * directory, MediaListReaderSmil is registered for the "smil" extension, and an
 * IApplicationInstance proxy points stream storage at that directory. The proxy also supplies the
 * vhost and the stream map.
 */
package com.lanteza.wms.media.smil;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MediaListReaderSmilTest
{
	@Test
	public void masterPlaylistOfASmilFileListsEachVideoRendition(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("sample.smil"), "<smil><body><switch>"
			+ "<video src=\"mp4:sample_800.mp4\" system-bitrate=\"800000\"/>"
			+ "<video src=\"mp4:sample_400.mp4\" system-bitrate=\"400000\"/>"
			+ "<audio src=\"mp4:sample_audio.mp4\" system-bitrate=\"64000\"/>"
			+ "</switch></body></smil>");
		MediaReaderItem readerDef = new MediaReaderItem("smil", MediaListReaderSmil.class.getName());
		readerDef.setFileExtension("smil");
		// The same content type 2 is returned below by getMediaReaderContentType.
		readerDef.setContentType(2);
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("smil", readerDef);
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class}, (p, m, a) -> m.getName().equals("getMediaReaders") ? readers : null);
		MediaStreamMap[] streams = new MediaStreamMap[1];
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getVHost": return vhost;
				case "getStreams": return streams[0];
				case "getMediaReaderContentType": return 2;
				case "getStreamStoragePath": return dir.toString();
			}
			// Calls returning WMSProperties get a fresh instance, primitive returns get their zero
			// value and all other calls get null.
			if (m.getReturnType() == WMSProperties.class)
				return new WMSProperties();
			return m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
		});
		// Filled after the proxy exists, because the map needs the application instance that the
		// proxy's getStreams returns.
		streams[0] = new MediaStreamMap(appInstance);
		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(appInstance, new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName()));
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();

		String playlist = session.getIndex(appContext, session, "sample", "smil", "sample.smil", 0, -1, new TimedTextRequest(), null).getPlaylistStr(false);
		// The playlist is passed as the failure message, so a failing run shows what was produced.
		assertTrue(playlist.contains("800000") && playlist.contains("400000") && !playlist.contains("64000"), playlist);
		// No missing.smil exists in the storage directory, so the check fails.
		assertFalse(MediaListUtils.doesMediaListExist(appInstance, "missing", "smil", null));
	}
}
