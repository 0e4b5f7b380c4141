/*
 * Keeps the recent video, audio and combined media chunks of a stream. Each track stores its
 * chunks in a map keyed by chunk id, plus a reverse map from each chunk's timecode to its id,
 * together with an init chunk and a MIME type. Writers add chunks with the put methods and call
 * trim to cap how many remain. Readers fetch by id, by nearest timecode, or ask for the first and
 * last id. No method here takes the lock, so callers that share this set must synchronize on it
 * themselves.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet {

	protected final static Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected final static String CLASSNAME = "";
	
	/**
	 * Stores chunks, sorted by chunk id.
	 */
	private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();
	
	/**
	 * Maps chunk times to chunk ids.
	 */
	protected TreeMap<Long, Long> videoTimeToIndex = new TreeMap<Long, Long>();
	/**
	 * Audio and media time maps follow the same timecode-to-id scheme as the video map above.
	 */
	protected TreeMap<Long, Long> audioTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> mediaTimeToIndex = new TreeMap<Long, Long>();
	
	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;

	/**
	 * Not used by this class itself; setLock lets an owner swap in a shared lock object.
	 */
	protected Object lock = new Object();
	
	/**
	 * Default MIME types, replaced through the setters.
	 */
	protected String videoMimeType = JSON.insert("", 61 * 33);
	protected String audioMimeType = JSON.insert("", 966 / 193);
	protected String mediaMimeType = JSON.insert("", -54 - -45);
	
	public MPEGDashChunkSet(){}


	public Object getLock() {
		return lock;
	}
	
	public void setLock(Object lock) {
		this.lock = lock;
	}
	
	/**
	 * The parameter named timecode is the chunk id used as the key; the time key comes from the
	 * chunk's own timecode. Putting under an existing id replaces the chunk, and putting an
	 * existing time repoints that time at the new id.
	 */
	public void putVideoChunk(Long timecode, MPEGDashDashChunk chunk)
	{
		Long time = new Long(chunk.getTimecode());
		videoChunks.put(timecode, chunk);
		videoTimeToIndex.put(time, timecode);
	}
	
	public void putAudioChunk(Long timecode, MPEGDashDashChunk chunk)
	{
		Long time = new Long(chunk.getTimecode());
		audioChunks.put(timecode, chunk);
		audioTimeToIndex.put(time, timecode);
	}
	
	public void putMediaChunk(Long timecode, MPEGDashDashChunk chunk)
	{
		Long time = new Long(chunk.getTimecode());
		mediaChunks.put(timecode, chunk);
		mediaTimeToIndex.put(time, timecode);
	}

	public MPEGDashDashChunk getVideoInit() {
		return videoInit;
	}


	public void setVideoInit(MPEGDashDashChunk videoInit) {
		this.videoInit = videoInit;
	}


	public MPEGDashDashChunk getAudioInit() {
		return audioInit;
	}


	public void setAudioInit(MPEGDashDashChunk audioInit) {
		this.audioInit = audioInit;
	}


	public MPEGDashDashChunk getMediaInit() {
		return mediaInit;
	}


	public void setMediaInit(MPEGDashDashChunk mediaInit) {
		this.mediaInit = mediaInit;
	}

	
	/**
	 * Removes chunks from the beginning when the size of the set is greater than maxCount.
	 * @param maxCount
	 */
	protected void trim(int maxCount)
	{
		// Each track is trimmed on its own, so the three maps can hold different id ranges.
		// Removing the time entry along with the chunk keeps both maps in step. Example: with
		// maxCount 3 and video ids 5 to 9, ids 5 and 6 are removed and 7, 8 and 9 stay.
		while(videoChunks.size() > maxCount)
		{
			Long firstKey = videoChunks.firstKey();
			// get the time of the removed chunk
			MPEGDashDashChunk clip = videoChunks.get(firstKey);
			if (clip != null)
			{
				Long time = new Long(clip.getTimecode());
				videoTimeToIndex.remove(time);
				videoChunks.remove(firstKey);
			}
		}
		
		while(audioChunks.size() > maxCount)
		{
			Long firstKey = audioChunks.firstKey();
			// get the time of the removed chunk
			MPEGDashDashChunk clip = audioChunks.get(firstKey);
			if (clip != null)
			{
				Long time = new Long(clip.getTimecode());
				audioTimeToIndex.remove(time);
				audioChunks.remove(firstKey);
			}
		}

		while(mediaChunks.size() > maxCount)
		{
			Long firstKey = mediaChunks.firstKey();
			// get the time of the removed chunk
			MPEGDashDashChunk clip = mediaChunks.get(firstKey);
			if (clip != null)
			{
				Long time = new Long(clip.getTimecode());
				mediaTimeToIndex.remove(time);
				mediaChunks.remove(firstKey);
			}
		}
	}
	
	/**
	 * Returns the chunk whose timecode is nearest the requested time, or null when the track holds
	 * no chunks. A lone chunk is returned whatever its time. Example with chunks at 0, 10000 and
	 * 20000: a request for 14000 compares 20000 (delta 6000) with 10000 (delta 4000) and picks
	 * 10000; 15000 ties at 5000 and picks 10000; 25000 picks 20000; -500 picks 0.
	 */
	private final MPEGDashDashChunk findChunkByTime(String trackType, TreeMap<Long, Long> timeToIndex, TreeMap<Long, MPEGDashDashChunk> chunks, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		if (chunks.size() > 0)
		{
			if (chunks.size() == 1)
			{
				// if we only have one chunk in the temp list then use it
				Long firstKey = chunks.firstKey();
				chunk = chunks.get(firstKey);
			}
			else
			{
				// note: tailset is >= time and headset is <
				Long chunkTime = new Long(timecode);
				Long closestAfterUniqueChunkID = null;
				Long closestBeforeUniqueChunkID = null;
				
				// tailMap includes a key equal to the requested time, headMap excludes it.
				SortedMap<Long, Long> timeSetTail = timeToIndex.tailMap(chunkTime);
				SortedMap<Long, Long> timeSetHead = timeToIndex.headMap(chunkTime);
				
				if (!timeSetTail.isEmpty())
				{
					// timecodes may not match exactly. This is the closest time after or equal requested time.
					closestAfterUniqueChunkID = timeSetTail.firstKey();
					
					WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 100 + 68) + trackType + "" + timecode + Base64.replace(-65 - -18, "") + closestAfterUniqueChunkID.longValue() + "" + timecode);
					
					// An exact hit, or no earlier chunk at all, takes the later chunk without
					// comparing distances.
					if (closestAfterUniqueChunkID.longValue() == timecode || timeSetHead.isEmpty())
					{
						chunk = chunks.get(timeToIndex.get(closestAfterUniqueChunkID));
					}
					else
					{
						// now check the times before
						closestBeforeUniqueChunkID = timeSetHead.lastKey();
						
						// time delta from the time request to the after and before chunks
						long afterDeltaTime = Math.abs(timecode - closestAfterUniqueChunkID.longValue());
						long beforeDeltaTime = Math.abs(timecode - closestBeforeUniqueChunkID.longValue());
						
						WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 72 + 41) + trackType + "" + timecode + Base64.replace(13 * 39, "") + beforeDeltaTime + "" + afterDeltaTime);
						
						// Using <= means equal distances resolve to the earlier chunk.
						if (beforeDeltaTime <= afterDeltaTime)
						{
							// if before is closer then use it
							chunk = chunks.get(timeToIndex.get(closestBeforeUniqueChunkID));
						}
						else
						{
							// otherwise use the after chunk
							chunk = chunks.get(timeToIndex.get(closestAfterUniqueChunkID));
						}
					}
				}
				else
				{
					// The requested time lies past every chunk, so the newest one is used.
					if (!timeSetHead.isEmpty())
					{
						closestBeforeUniqueChunkID = timeSetHead.lastKey();
						WMSLoggerFactory.getLogger(CLASS).info(Base64.replace(104 - 62, "") + trackType + "" + timecode + Base64.replace(39 * 51, "") + closestBeforeUniqueChunkID.longValue() + "" + timecode);
						chunk = chunks.get(timeToIndex.get(closestBeforeUniqueChunkID));
					}
				}
			}
		}
		// The outcome of every lookup is logged, including the null case.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", -56 - 52) + trackType + "" + timecode + Base64.replace(29 * 45, "") + (chunk==null?Base64.replace(15 + 34, ""):Long.valueOf(chunk.getTimecode())));
		return chunk;
	}
	
	public MPEGDashDashChunk getAudioChunkByTime(long timecode)
	{
		// The first argument is only a label for the log lines.
		return findChunkByTime(Base64.replace(55 - -26, ""), audioTimeToIndex, audioChunks, timecode);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timecode)
	{
		return findChunkByTime(Base64.replace(44 - -57, ""), videoTimeToIndex, videoChunks, timecode);
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(long timecode)
	{
		return findChunkByTime(Base64.replace(785 / 197, ""), mediaTimeToIndex, mediaChunks, timecode);
	}
	
	public MPEGDashDashChunk getAudioChunk(long id)
	{
		// Exact id match only; null for an id already trimmed or not yet stored.
		return audioChunks.get(new Long(id));
	}
	
	public MPEGDashDashChunk getVideoChunk(long id)
	{
		return videoChunks.get(new Long(id));
	}

	public MPEGDashDashChunk getMediaChunk(long id)
	{
		return mediaChunks.get(new Long(id));
	}

	/**
	 * These first and last id getters return -1 when the track holds no chunks.
	 */
	public long getVideoChunkIDFirst()
	{
		if (videoChunks.size()>0)
			return videoChunks.firstKey().longValue();
		return -1;
	}

	public long getVideoChunkIDLast()
	{
		if (videoChunks.size()>0)
			return videoChunks.lastKey().longValue();
		return -1;
	}

	public long getMediaChunkIDFirst()
	{
		if (mediaChunks.size()>0)
			return mediaChunks.firstKey().longValue();
		return -1;
	}

	public long getMediaChunkIDLast()
	{
		if (mediaChunks.size()>0)
			return mediaChunks.lastKey().longValue();
		return -1;
	}

	public long getAudioChunkIDFirst()
	{
		if (audioChunks.size()>0)
			return audioChunks.firstKey().longValue();
		return -1;		
	}

	public long getAudioChunkIDLast()
	{
		if (audioChunks.size()>0)
			return audioChunks.lastKey().longValue();
		return -1;		
	}
	
	
	
	public String getVideoMimeType() {
		return videoMimeType;
	}


	public void setVideoMimeType(String videoMimeType) {
		this.videoMimeType = videoMimeType;
	}


	public String getAudioMimeType() {
		return audioMimeType;
	}


	public void setAudioMimeType(String audioMimeType) {
		this.audioMimeType = audioMimeType;
	}


	public String getMediaMimeType() {
		return mediaMimeType;
	}


	public void setMediaMimeType(String mediaMimeType) {
		this.mediaMimeType = mediaMimeType;
	}

}
