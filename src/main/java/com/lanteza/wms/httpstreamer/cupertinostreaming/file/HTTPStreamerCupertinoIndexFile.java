/*
 * Serves an on-demand file as Cupertino chunks. init names a disconnected stream for the session
 * and reads encryption settings. open finds a media reader by extension and keeps it only if it
 * can fill Cupertino chunks. indexFile lets that reader build the item list, then resolves key
 * info and stamps it on every item. fillChunk has the reader write one chunk from that per-item
 * key info, encrypting the whole chunk afterwards when the encryptor works per chunk. The reader
 * is swapped, used and closed only under lock, and VOD listeners are told when each fill starts
 * and ends.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Guards every use and replacement of mediaReader, so close cannot drop the reader while it is
	 * filling or indexing.
	 */
	private Object lock = new Object();

	private String encUrlBase = null;
	private String encKeyName = null;
	
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();

	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * When true, key info comes from module callbacks: phase 1 for the file, 2 per chunk while
	 * indexing, 3 when a chunk is filled.
	 */
	private boolean vodEncryptionEnabled = false;
	
	private String requestPath = null;

	public HTTPStreamerCupertinoIndexFile()
	{
		super();
	}

	/**
	 * A fresh encryptor is made for each call, set up with the chunk index and closed at the end.
	 * With no reader the chunk stays unfilled, but the listeners are still notified.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio, long offset, boolean reverseIsIFrame)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, indexItem, chunk, isAudio);

		ID3Frames id3Header = isAudio?id3FramesHeaderAudio:id3FramesHeader;
		ID3Frames id3Footer = isAudio?id3FramesFooterAudio:id3FramesFooter;
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		ICupertinoEncryptor encryptor = null;
		
		if (encInfo != null)
		{
			// The callback gets the item's key info before the encryptor is built from it, so it
			// can alter it for this chunk.
			if (vodEncryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			encryptor.init(encInfo, chunk.getChunkIndex());
		}

		synchronized (lock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext,this, indexItem, chunk, isAudio, offset, id3Header, id3Footer, encryptor, reverseIsIFrame);
		}

		// A sample encryptor has already been applied inside the reader; a chunk encryptor works
		// over the filled chunk here.
		if (encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);

		if (encryptor != null)
			encryptor.close();

		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, isAudio);
	}

	/**
	 * Each setting is read from vhost properties and then from application properties, so the
	 * application value wins and the field keeps its default when both lack the key.
	 */
	public void init(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String baseName, String streamNameAlt, String extension, long startTime, long endTime, TimedTextRequest timedTextRequest, String connectionParams)
	{
		super.init(httpContext, httpSession, baseName, streamNameAlt, extension, startTime, endTime, timedTextRequest, connectionParams);
		
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(extension, null, streamNameAlt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		requestPath = baseName;
		
		WMSProperties vhostProps = httpContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		encUrlBase = vhostProps.getPropertyStr(Base64.replace(63 + 126, ""), encUrlBase);
		encUrlBase = appProps.getPropertyStr(Base64.replace(74 + 12, ""), encUrlBase);

		encKeyName = vhostProps.getPropertyStr(Base64.replace(219 / 38, ""), encKeyName);
		encKeyName = appProps.getPropertyStr(JSON.insert("", 37 * 39), encKeyName);
		
		vodEncryptionEnabled = vhostProps.getPropertyBoolean(JSON.insert("", 52 + 18), vodEncryptionEnabled);
		vodEncryptionEnabled = appProps.getPropertyBoolean(Base64.replace(123 + 102, ""), vodEncryptionEnabled);
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized (lock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

		// uniqueId is used only in the log lines below.
		String uniqueId = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
		
		if (vodSession != null)
		{
			// Bitrates go to the transcoder session only when positive, that is, when the reader
			// found them.
			if(audioBitrate > 0)
				vodSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			
			if(videoBitrate > 0)
				vodSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
		
		// Key info comes from the module callback when VOD encryption is on, else from encUrlBase
		// plus a stored key, else from the application-level lookup.
		if (vodEncryptionEnabled)
		{
			CupertinoEncInfo encInfo2 = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, HTTPStreamerCupertinoIndexFile.this, encInfo2, -1L, 1);
			// An invalid answer leaves encInfo as it was.
			if (encInfo2.isValid())
			{
				encInfo2.setEncMethodIfNotSet();
				encInfo = encInfo2;
			}
		}
		else if (encUrlBase != null)
		{
			// With a URL base but no stored key, encInfo is left unchanged.
			byte[] secretKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (secretKey != null)
			{
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, secretKey);
				
				String localEncUrlBase = encUrlBase;
				if (!encUrlBase.endsWith(""))
					localEncUrlBase += "";
				
				String encUrl = localEncUrlBase+appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(requestPath)+Base64.replace(43 - 18, "")+Base64.replace(390 / 128, "")+Base64.replace(348 / 109, "");
        		
				// The key is passed both as a hex string and as raw bytes.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(secretKey), secretKey, encUrl);	
        		encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}

		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(47 + 35, "")+uniqueId+Base64.replace(23 * 9, "")+encInfo.getEncKey().substring(28) + Base64.replace(50 + 105, "") + encInfo.getEncUrl());
			}
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 298 / 79)+uniqueId+Base64.replace(53 + 59, "")+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			}
		}

		long chunkNumber = 0;
		CupertinoEncInfo baseEncInfo = encInfo;
		
		// Each chunk takes the last valid key info handed out for it or an earlier chunk
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		while (iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = iter.next();
			
			// chunkNumber starts at 1 for the first item. Each call starts from a copy of the
			// file-level info. Example: the callback gives key A for chunk 1, an invalid answer
			// for chunk 2 and key B for chunk 3, so the items get A, A and B.
			if (vodEncryptionEnabled)
			{
				CupertinoEncInfo encInfo2 = null;
				if (encInfo == null)
					encInfo2 = new CupertinoEncInfo();
				else
					encInfo2 = encInfo.clone();
				
				chunkNumber++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo2, chunkNumber, 2);
				if (encInfo2.isValid())
				{
					if (!encInfo2.equals(baseEncInfo))
					{
						encInfo2.setEncMethodIfNotSet();
						baseEncInfo = encInfo2;
					}
				}
			}
			
			// Without VOD encryption every item gets the file-level encInfo, possibly null.
			indexItem.setEncInfo(baseEncInfo);
		}
	}

	/**
	 * Close errors from the reader are logged, not thrown, and the reference is cleared in either
	 * case.
	 */
	public void close()
	{
		super.close();
		try
		{
			synchronized (lock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.replace(59 + 94, "")+e.toString());
		}
	}

	public void open()
	{
		super.open();

		synchronized (lock)
		{
			// close() also runs super.close(); the lock is reentrant, so taking it again inside
			// close does not block.
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			// The reader is looked up by streamExt with a suffix appended.
			String fileExt = streamExt+JSON.insert("", 41 * 3);
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), fileExt);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String storageDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, fileExt, storageDir, streamName);
				mediaReader.open(storageDir, streamName);
				// Only readers that can fill Cupertino chunks are kept; any other reader is closed
				// and logged, leaving mediaReader null so indexing and filling do nothing.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized (lock)
					{
						this.mediaReader = (IMediaReaderCupertino)mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.insert("", -30 - 10)+streamExt+""+streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.insert("", 19 * 59)+e.toString());
		}
	}
	
	/**
	 * Spreads the ID3 header and footer sizes over the chunk target as bits per second; each term
	 * is truncated on its own. Example: a 200-byte header, a 100-byte footer and a target of 10000
	 * give 160 + 80 = 240. A target of 0 or less gives 0.
	 */
	public int getID3Bitrate(boolean isAudio)
	{
		int id3BitRate = 0;
		
		ID3Frames id3Header = isAudio?id3FramesHeaderAudio:id3FramesHeader;
		ID3Frames id3Footer = isAudio?id3FramesFooterAudio:id3FramesFooter;
		
		if (chunkDurationTarget > 0)
			id3BitRate += id3Header.getSize()*8L*1000L/chunkDurationTarget + id3Footer.getSize()*8L*1000L/chunkDurationTarget;

		return id3BitRate;
	}

	/**
	 * Returns the field itself, so frames added through this getter change what fillChunk writes
	 * and what getID3Bitrate reports.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
