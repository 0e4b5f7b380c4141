/*
 * Sets the contract for an index that serves one HTTP streaming session. The caller initializes it
 * with the app, instance, stream, play window, caption request and extension. Renditions are then
 * read as names and bitrates, a bitrate string can be mapped back to a name, and chunks, playlist
 * text and ABST data can be fetched. It also exposes play-window, caption, transcode and SMIL-size
 * settings and the reload flag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String streamName, long playStart, long playDuration, TimedTextRequest captionRequest, String streamExt);

	public void indexFile(IHTTPStreamerSession httpSession);

	public void close();

	public void open();

	/**
	 * The live implementation always returns null here.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkIndex, long packetSize);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public List<String> getStreamNames();
	/**
	 * Raw names come back as stored. getStreamNames applies an adjustment that may drop entries.
	 */
	public List<String> getStreamNamesRaw();

	public List<Long> getBitrates();

	public String getPlaylistStr();

	/**
	 * The live implementation names this parameter streamName and returns null.
	 */
	public byte[] getABSTData(String httpSessionQueryStr);

	/**
	 * In the live index the key is the bitrate's decimal text. Unknown keys give null.
	 */
	public String bitrateStrToStreamName(String bitrateStr);

	long getPlayStart();
	void setPlayStart(long playStart);

	long getPlayDuration();
	void setPlayDuration(long playDuration);
	
	TimedTextRequest getCaptionRequest();
	void setCaptionRequest(TimedTextRequest captionRequest);
	
	String getVODTranscodeNGRP();
	void setVODTranscodeNGRP(String ngrp);
	
	/**
	 * The live index sets this when parsing yields no list, no first segment or no renditions.
	 */
	boolean isReloadMediaList();

	public void init();
	public String xmlCleanStr(String inputStr);
	public long getMaxSMILFileSize();
	public void setMaxSMILFileSize(long size);
	public IHTTPStreamerApplicationContext getAppContext();
	public IApplicationInstance getAppInstance();
	public String getStreamExt();
	public IMediaStream getStream();
}
