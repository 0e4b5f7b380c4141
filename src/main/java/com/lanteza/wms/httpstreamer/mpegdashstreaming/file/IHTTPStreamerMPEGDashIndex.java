/*
 * Contract for an index over a requested DASH file or stream set. init receives the application
 * context, session, file name, query string, segment window, caption request and a transcode
 * setting. indexFile builds the index for a session, getChunk and getManifest serve from it, and
 * open and close bracket its use. Stream names and bitrate lists are exposed as parallel views,
 * with lookups from a bitrate string back to a stream name.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex {

    /**
     * segmentStart and segmentDuration appear to feed getPlayStart and getPlayDuration, which can
     * also be changed later through their setters.
     */
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStream, String filename, String queryStr, String postFix, long segmentStart, long segmentDuration, TimedTextRequest captionRequest, String vodTranscodeNGRP);

    public boolean indexFile(IHTTPStreamerSession session, String filename);

    public void close();
    
    public void open();
    
    public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public List<String> getStreamNames();

	public List<String> getStreamNamesRaw();

	public List<Long> getBitratesLongs();

	public List<String> getBitratesStrings();

	public List<String> getBitratesAudio();

	public List<String> getBitratesVideo();

	/**
	 * Builds the manifest for one stream, chosen by position in the stream list, using the given
	 * chunk length.
	 */
	public MPEGDashProfileManifest getManifest(int streamIndex, int chunkLength);

	/**
	 * The audio and video variants below map their own bitrate strings to a stream name in the
	 * same way.
	 */
	public String bitrateStrToStreamName(String bitrateStr);

	public String bitrateAudioStrToStreamName(String bitrateStr);
	
	public String bitrateVideoStrToStreamName(String bitrateStr);

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);

	public TimedTextRequest getCaptionRequest();

	public void setCaptionRequest(TimedTextRequest captionRequest);

	public String getVODTranscodeNGRP();

	public void setVODTranscodeNGRP(String vodTranscodeNGRP);

	public boolean isReloadMediaList();
}
