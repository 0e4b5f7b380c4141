/*
 * Assembles audio, video and data packets that arrive in pieces, stores each complete packet with
 * its time delta, and hands batches of them to a MediaStreamRecordWriter that runs on a
 * single-thread executor. Callers feed bytes through the add*Data methods, optionally calling
 * start*Packet first to drop a half-built packet. A complete packet goes to a flush method, which
 * computes its delta and calls writeSyncedPackets. That method tracks each track's start and end
 * times and, while publishing, queues a batch once the present audio and video tracks reach the
 * current sync time plus the buffer time. publish queues whatever remains, waits for the writer,
 * shuts the executor down and resets all per-recording state, and startPublishing reopens
 * recording afterwards.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Lower bound for the chunk span: writeSyncedPackets uses the larger of this and the stream's
	 * buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	IMediaStream 	mediaStream = null;
	private ByteBuffer 	audioBuffer = null;
	private ByteBuffer 	videoBuffer = null;
	private ByteBuffer	dataBuffer	= null;
    /**
     * Each chunk list runs parallel to its times list, so index i in audioChunks is timed by index
     * i in audioTimes; dataTypes also runs parallel to dataTimes and dataChunks.
     */
    private List 	audioChunks 	= new ArrayList();
    private List 	videoChunks 	= new ArrayList();
    private List 	dataChunks 	 	= new ArrayList();
	private List	audioTimes 		= new ArrayList();
	private List	videoTimes 		= new ArrayList();
	private List	dataTimes		= new ArrayList();
	private List	dataTypes		= new ArrayList();
	/**
	 * Absolute time of the previous complete packet on each track, used to turn packet times into
	 * deltas; -1 means that track has had no packet yet.
	 */
	private long   	lastAudioTime 	= -1;
	private long	lastVideoTime 	= -1;
	private long	lastDataTime	= -1;
	private long	audioEndTime    = -1;			///< Finish of last audio TS
	private long	firstAudioTime 	= -1;			///< TS of First audio sample
	private long	videoEndTime 	= -1;			///< Finish of last video TS
	private long    dataEndTime     = -1;			///< Finish of last data TS
	private long   	firstVideoTime 	= -1;			///< TS of First video frame
	private long    firstDataTime   = -1;			///< TS of First data packet
	private int		audioCount		= 0;			///< Number of audio packets in cache
	private int		videoCount		= 0;			///< Number of video packets in cache
	private int		dataCount		= 0;			///< Number of data packets in cache
	private long	syncTime		= -1;			///< Start of the current chunk
	private long	firstTime		= -1;			///< First time stamp written
	/**
	 * Stays true until the first batch is queued; that batch takes firstTime and timestampOffset
	 * from the packets collected so far.
	 */
	private boolean firstWrite		= true;
	/**
	 * A flag set here means the first entry of that times list has already had timestampOffset
	 * applied, so it is not shifted twice.
	 */
	private boolean audioTimesAdjusted = false;
	private boolean videoTimesAdjusted = false;
	private boolean dataTimesAdjusted = false;
	/**
	 * Offset returned by FLVUtils.adjustFirstPacketTCs on the first write; it is later subtracted
	 * from the first time of any track that had no packets at that moment.
	 */
	private long	timestampOffset = 0;
	/**
	 * Set from the writer at the end of publish and zeroed whenever a new writer is created;
	 * resetRecord leaves it alone, so it stays readable after a recording ends.
	 */
	private long	duration	= 0;

	
	/**
	 * Created lazily by getExecutor and dropped by shutdownExecutor, so each recording gets a
	 * fresh executor.
	 */
	private ThreadPoolExecutor	writerExecutor = null;
	private MediaStreamRecordWriter		recordWriter 	= null;
	private IMediaWriter				mediaWriter 	= null;
	/**
	 * Starts true; publish clears it, and the flush methods then only track times without storing
	 * packets until init or startPublishing sets it again.
	 */
	private boolean					recording		= true;
	private boolean					publishing 		= false;
	private boolean					versionFile		= false;
	private boolean					waitForVideoKeyFrame 	= false;
	/**
	 * Guards videoCodecId and audioCodecId, which the packet path writes and other threads may
	 * read through the getters.
	 */
	private Object					codecLock				= new Object();
	private int						videoCodecId			= -1;
	private int						audioCodecId			= -1;
	
	public RecordReceiver(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
	}
	
	private final ThreadPoolExecutor getExecutor()
	{

		if (this.writerExecutor == null)
		{
			// A single thread with an unbounded queue, so batches given to the writer run one at a
			// time in submission order.
			writerExecutor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}
		
		return this.writerExecutor;
	}
	
	private final void shutdownExecutor()
	{
		if (this.writerExecutor != null)
		{
			try
			{
				// shutdown lets any task already queued finish; the field is cleared either way so
				// the next getExecutor builds a new pool.
				writerExecutor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace(85 + 4, "") + e.toString());
			}
		}		
		this.writerExecutor = null;
	}
	
	private final IMediaWriter createMediaWriter(IMediaStream mediaStream)
	{
		String fileext = mediaStream.getExt().toLowerCase();
		// The writer is chosen by the stream's lower-cased file extension from the virtual host's
		// media writers, then given this receiver's version-file and key-frame settings.
		IMediaWriter mw = MediaWriterFactory.getInstance(mediaStream.getStreams().getVHost().getMediaWriters(), fileext, mediaStream);
		mw.setVersionFile(versionFile);
		mw.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mw;
	}
	
	public void init()
	{
		recording = true;
	}
	
	public void startPublishing()
	{
		if (!recording)
		{
			resetRecord();
		}
		recording = true;
		publishing = true;
	}

    public void stopPublishing()
    {
    }
   
	public void resetRecord()
	{
		audioChunks 	= new ArrayList();
		videoChunks 	= new ArrayList();
		dataChunks 	 	= new ArrayList();
		audioTimes 		= new ArrayList();
		videoTimes 		= new ArrayList();
		dataTimes		= new ArrayList();
		dataTypes		= new ArrayList();
		lastAudioTime 	= -1;
		lastVideoTime 	= -1;
		lastDataTime	= -1;
		audioEndTime    = -1;			
		firstAudioTime 	= -1;			
		videoEndTime 	= -1;			
		dataEndTime     = -1;			
		firstVideoTime 	= -1;			
		firstDataTime   = -1;			
		audioCount		= 0;			
		videoCount		= 0;			
		dataCount		= 0;			
		syncTime		= -1;			
		firstTime		= -1;			
		firstWrite		= true;
		audioTimesAdjusted = false;
		videoTimesAdjusted = false;
		dataTimesAdjusted = false;
		timestampOffset = 0;
		
		mediaWriter = null;
		recordWriter = null;
	}
	
	private final void ensureRecordWriter()
	{
		// A writer already exists, so nothing is done; if creation failed earlier, mediaWriter is
		// still null and creation is tried again on the next call.
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			// Each new writer starts a new recording, so the duration from the previous one is
			// cleared.
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace(51 * 57, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Called at the start of a new video packet: a buffer that is still present was never filled
	 * to its size.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			// previous packet was left incomplete; drop it
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 1124 / 162));
			videoBuffer = null;
		}
	}
	
	public void addVideoData(byte[] data, int offset, int len, int pktSize, long packetTime)
	{
		// Ensures the writer exists before any bytes are stored, because the flush below can queue
		// a batch to recordWriter.
		ensureRecordWriter();
		
		try
		{
		    if (videoBuffer == null)
		    	videoBuffer = ByteBuffer.allocate(pktSize);
			
		    videoBuffer.put(data,offset,len);
		    
			// The packet is complete only when exactly pktSize bytes have arrived; for example,
			// with pktSize 300, pieces of 128, 128 and 44 complete it on the third call.
			if (videoBuffer.position() == pktSize)
			{
				if(pktSize > 0) {
					// The codec id is the low four bits of the first packet byte, so 0x17 yields
					// 7.
					int currentVideoCodecId = videoBuffer.get(0) & 0x0F;
					 
					synchronized(codecLock) {
						this.videoCodecId = currentVideoCodecId;
					}
				}
					
				flushVideoPacket(packetTime);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace(1092 / 233, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			// previous packet was left incomplete; drop it
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 1441 / 240));
			dataBuffer = null;
		}
	}
	
	public void addDataData(byte[] data, int offset, int len, int pktSize, long packetTime)
	{
		ensureRecordWriter();
		
		try
		{
		    if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(pktSize);
			
		    dataBuffer.put(data,offset,len);
		    
			if (dataBuffer.position() == pktSize)
			{
				boolean skipWrite = false;
				try
				{
					// array returns the whole backing array of the buffer, which allocate sized to
					// exactly pktSize, so the parse below sees every packet byte.
					dataBuffer.flip();
					byte[] marshalledBytes = dataBuffer.array();
					if (marshalledBytes != null && marshalledBytes.length > 0) {
						int startOfAMF0 = 0;
						// A leading zero byte is skipped, so AMF decoding begins at the second
						// byte.
						if (marshalledBytes[0] == 0x00)
							startOfAMF0++;
						AMFDataList amfList = new AMFDataList(marshalledBytes, startOfAMF0, marshalledBytes.length - startOfAMF0);
						if (amfList.size() >= 3)
						{
							// AMF type 2 is a string; only packets whose first two values are
							// strings equal to two fixed values are treated as metadata.
							if (amfList.get(0).getType() == 2 && amfList.get(1).getType() == 2)
							{
								String stringCommand = amfList.getString(0);
								String stringData = amfList.getString(1);
								if (stringCommand.equals(JSON.insert("", 4 + 111)) && stringData.equals(JSON.insert("", 35 * 25)))
								{
									// handed to the writer as metadata instead of being recorded as a packet
									skipWrite = true;
									// The third value may be an AMF object (type 3) or an ECMA
									// mixed array (type 8); each key and value is passed to the
									// media writer, and any other type is ignored while the packet
									// is still not recorded.
									if (amfList.get(2).getType() == 3) {
										AMFDataObj handoffParams = (AMFDataObj)amfList.get(2);
										Iterator keys = handoffParams.getKeys().iterator();
											while (keys.hasNext()) {
												String key = (String)keys.next();
												AMFData data1 = handoffParams.get(key);
												if (mediaWriter != null)
													mediaWriter.putMetaData(key, data1);
											}
									} else if (amfList.get(2).getType() == 8) {
										AMFDataMixedArray handoffParams = (AMFDataMixedArray)amfList.get(2);
										Iterator keys = handoffParams.getKeys().iterator();
											while (keys.hasNext()) {
												String key = (String)keys.next();
												AMFData data1 = handoffParams.get(key);
												if (mediaWriter != null)
													mediaWriter.putMetaData(key, data1);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// A parse failure only logs a warning; skipWrite stays false, so the packet is
					// recorded as an ordinary data packet.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.insert("", 788 / 188) + e.toString());
				}
				
				if(!skipWrite)
					flushDataPacket(packetTime,mediaStream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace(37 * 59, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startAudioPacket()
	{
		
		// previous packet was left incomplete; drop it
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.replace(25 * 47, ""));
			audioBuffer = null;
		}
	}
	
	public void addAudioData(final byte[] data, final int offset, final int len, final int pktSize, final long packetTime)
	{
		ensureRecordWriter();
		
		try
		{
				if (audioBuffer == null)
					audioBuffer = ByteBuffer.allocate(pktSize);
				// Unlike the video and data paths, zero-length pieces are skipped, which leaves a
				// zero-size packet complete at once.
				if (len > 0)
					audioBuffer.put(data, offset, len);
	
				if (audioBuffer.position() == pktSize)
				{
					
					if (pktSize > 0) {
						// The audio codec id is the high four bits of the first byte, so 0xAF
						// yields 10.
						int currentAudioCodecId = (audioBuffer.get(0) >> 4) & 0x0F;
						
						synchronized(codecLock) {
							this.audioCodecId = currentAudioCodecId;
						}
					}
					flushAudioPacket(packetTime);
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace(29 * 61, "") + e.toString());
			e.printStackTrace();
		}
	}
    
    private final void flushVideoPacket(long packetTime)
    {
    	boolean firstVideoPacket = lastVideoTime == -1;
    	// The first packet stores its absolute time and each later one stores the gap from the
    	// previous packet; packets at 1000, 1033 and 1066 store 1000, 33 and 33.
    	long deltaTime = (firstVideoPacket?0:packetTime-lastVideoTime);
    	if (firstVideoPacket)
    		deltaTime = packetTime;

    	// Updated even when not recording, so deltas stay correct once recording resumes.
    	lastVideoTime = packetTime;
    	
		// Write out video to asset
		if (recording)
		{
	  	  	// Rewinding puts the position back to zero so the writer reads the packet from its
	  	  	// first byte.
	  	  	videoBuffer.rewind();
			videoChunks.add(videoBuffer);
			videoTimes.add(new Long(deltaTime));

			// -1 marks the other two tracks as having no packet in this call.
			writeSyncedPackets(-1l,deltaTime,-1l);
		}
		// Clearing the buffer makes the next addVideoData allocate a new one, since the stored
		// buffer now belongs to the chunk list.
		videoBuffer = null;
    }

    private final void flushDataPacket(long packetTime, int dataType)
    {
    	boolean firstDataPacket = lastDataTime == -1;
    	long deltaTime = (firstDataPacket?0:packetTime-lastDataTime);
    	if (firstDataPacket)
    		deltaTime = packetTime;

    	lastDataTime = packetTime;
    	
		// Write out data to asset
		if (recording)
		{
	  	  	dataBuffer.rewind();
			dataChunks.add(dataBuffer);
			dataTimes.add(new Long(deltaTime));
			// The stream's data type is stored with each data packet, in step with dataTimes.
			dataTypes.add(new Integer(dataType));

			writeSyncedPackets(-1l,-1l,deltaTime);
		}
		dataBuffer = null;
    }

    private final void flushAudioPacket(long packetTime)
    {
    	boolean firstAudioPacket = lastAudioTime == -1;
    	long deltaTime = (firstAudioPacket?0:packetTime-lastAudioTime);
    	if (firstAudioPacket)
    		deltaTime = packetTime;

    	lastAudioTime = packetTime;
    	
		if (recording)
		{
	  	  	audioBuffer.rewind();
			audioChunks.add(audioBuffer);
			audioTimes.add(new Long(deltaTime));

			writeSyncedPackets(deltaTime,-1l,-1l);
		}
		audioBuffer = null;
    }
    
    /**
     * Only one of the three arguments is non-negative per call, and it selects the track whose
     * count and end time are updated. Each end time is the running sum of that track's deltas,
     * which is the absolute time of its last packet because the first delta is absolute.
     */
    private final void writeSyncedPackets(long audioTime, long videoTime, long dataTime)
    {
    	ensureRecordWriter();
    	
		//
		// Track start and end time of each track; once a sync time is known,
		// completed chunks are handed to the record writer
		//
		int bufferTime = Math.max(RECORD_CHUNKTIME, mediaStream.getBufferTime());
		
		if (audioTime >= 0)
		{
			audioCount++;
			if (firstAudioTime == -1)
			{
				firstAudioTime = audioTime;
				audioEndTime = audioTime;
			}
			else
				audioEndTime += audioTime;
		}
		else if (videoTime >= 0)
		{
			videoCount++;
			if (firstVideoTime == -1)
			{
				firstVideoTime = videoTime;
				videoEndTime = videoTime;
			}
			else
				videoEndTime += videoTime;
		}
		else if (dataTime >= 0)
		{
			dataCount++;
			if (firstDataTime == -1)
			{
				firstDataTime = dataTime;
				dataEndTime = dataTime;
			}
			else
				dataEndTime += dataTime;
		}
			
		// With packets on all three tracks, sync starts at the earliest first time; for example,
		// first times 1000, 980 and 1200 give a syncTime of 980.
		if (syncTime == -1 && videoCount > 0 && audioCount > 0 && dataCount > 0)
			syncTime = Math.min(Math.min(firstVideoTime, firstAudioTime), firstDataTime);
		
		// Otherwise only one track is checked, in the order audio, video, data: when audio has
		// packets, syncTime waits until audio alone spans more than bufferTime, and the video and
		// data checks are not reached.
		if (syncTime == -1)
		{
			if (audioCount > 0)
			{
				if (audioEndTime > firstAudioTime+bufferTime)
					syncTime = firstAudioTime;
			}
			else if (videoCount > 0)
			{
				if (videoEndTime > firstVideoTime+bufferTime)
					syncTime = firstVideoTime;
			}
			else if (dataCount > 0)
			{
				if (dataEndTime > firstDataTime+bufferTime)
					syncTime = firstDataTime;
			}
		}
		
		if (publishing)
		{
			// Check to see if the recording of packet list allows commit
			long testAudioTime = audioCount > 0 ? audioEndTime : Long.MAX_VALUE;
			long testVideoTime = videoCount > 0 ? videoEndTime : Long.MAX_VALUE;
			long testDataTime = dataCount > 0 ? dataEndTime : Long.MAX_VALUE;
			long minTime = Math.min(testAudioTime,testVideoTime);
			// For example, syncTime 980, bufferTime 5000, audio ending at 6010 and video at 6000
			// give a minTime of 6000, which is not below 5980, so a batch is committed.
			if (syncTime >= 0 && minTime >= syncTime+bufferTime)
			{
				int audioTimesNum = audioTimes.size();
				int videoTimesNum = videoTimes.size();
				int dataTimesNum = dataTimes.size();
					
				if (firstWrite)
				{
					// firstTime is the earliest first time among the tracks that have packets.
					firstTime = Math.min(videoCount > 0 ? firstVideoTime : Long.MAX_VALUE, Math.min(audioCount > 0 ? firstAudioTime : Long.MAX_VALUE, dataCount > 0 ? firstDataTime : Long.MAX_VALUE));
					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);	
					// Tracks that held entries during the first adjustment are marked as done; a
					// track still empty now gets its first entry shifted by timestampOffset in one
					// of the steps below.
					audioTimesAdjusted = audioTimesNum > 0;
					videoTimesAdjusted = videoTimesNum > 0;
					dataTimesAdjusted = dataTimesNum > 0;
				}
				
				if (!audioTimesAdjusted && audioTimesNum > 0)
				{
					long ts = ((Long)audioTimes.get(0)).longValue();
					audioTimes.set(0, new Long(ts-timestampOffset));
					audioTimesAdjusted = true;
				}

				if (!videoTimesAdjusted && videoTimesNum > 0)
				{
					long ts = ((Long)videoTimes.get(0)).longValue();
					videoTimes.set(0, new Long(ts-timestampOffset));
					videoTimesAdjusted = true;
				}
				
				if (!dataTimesAdjusted && dataTimesNum > 0)
				{
					long ts = ((Long)dataTimes.get(0)).longValue();
					dataTimes.set(0, new Long(ts-timestampOffset));
					dataTimesAdjusted = true;
				}

				// Rebuild recording arrays - packets past the chunk boundary stay in the recording arrays
				List saveAudioChunks = this.audioChunks;
				List saveVideoChunks = this.videoChunks;
				List saveDataChunks = this.dataChunks;
				List saveAudioTimes = this.audioTimes;
				List saveVideoTimes = this.videoTimes;
				List saveDataTimes = this.dataTimes;
				List saveDataTypes = this.dataTypes;
				
				this.audioChunks = new ArrayList();
				this.videoChunks = new ArrayList();
				this.dataChunks = new ArrayList();
				this.audioTimes = new ArrayList();
				this.videoTimes = new ArrayList();
				this.dataTimes = new ArrayList();
				this.dataTypes = new ArrayList();

				Object lastAudioChunk = null;
				Object lastVideoChunk = null;
				Object lastDataChunk = null;
				
				// Walks backwards from the newest packet and moves entries into the fresh lists
				// while firstTime plus the stored time reaches syncTime+bufferTime; the walk stops
				// at the first entry that falls below.
				ListIterator li1 = saveAudioTimes.listIterator(saveAudioTimes.size());
				ListIterator li2 = saveAudioChunks.listIterator(saveAudioChunks.size());
			    while (li1.hasPrevious() && li2.hasPrevious()) 
			    {
			    	Object packetTime = li1.previous();
			    	Object packetData = li2.previous();
			    	if (firstTime+((Long)packetTime).longValue() < syncTime+bufferTime)
			    	{
			    		// This packet belongs to the chunk being written, so stop here.
			    		break;
			    	}
			    	this.audioTimes.add(0,packetTime);
			    	this.audioChunks.add(0,packetData);
			    	li1.remove();
			    	li2.remove();
			    }

				li1 = saveVideoTimes.listIterator(saveVideoTimes.size());
				li2 = saveVideoChunks.listIterator(saveVideoChunks.size());
			    while (li1.hasPrevious() && li2.hasPrevious()) 
			    {
			    	Object packetTime = li1.previous();
			    	Object packetData = li2.previous();
			    	if (firstTime+((Long)packetTime).longValue() < syncTime+bufferTime)
			    	{
			    		// This packet belongs to the chunk being written, so stop here.
			    		break;
			    	}
			    	this.videoTimes.add(0,packetTime);
			    	this.videoChunks.add(0,packetData);
			    	li1.remove();
			    	li2.remove();
			    }
	
				li1 = saveDataTimes.listIterator(saveDataTimes.size());
				li2 = saveDataTypes.listIterator(saveDataTypes.size());
				ListIterator li3 = saveDataChunks.listIterator(saveDataChunks.size());
				
			    // The data walk moves times, types and chunks together, keeping the three new
			    // lists aligned.
			    while (li1.hasPrevious() && li3.hasPrevious() && li2.hasPrevious()) 
			    {
			    	Object packetTime = li1.previous();
			    	Object packetTypes = li2.previous();
			    	Object packetData = li3.previous();
			    	if (firstTime+((Long)packetTime).longValue() < syncTime+bufferTime)
			    	{
			    		// This packet belongs to the chunk being written, so stop here.
			    		break;
			    	}
			    	this.dataTimes.add(0,packetTime);
			    	this.dataTypes.add(0,packetTypes);
			    	this.dataChunks.add(0,packetData);
			    	li1.remove();
			    	li3.remove();
			    }
			    
				// Queue up the current list for writing.
				if (recordWriter != null)
				{
					// add and the running check happen under the writer's monitor, so the writer
					// is started on the executor only when it is not already running.
					synchronized(recordWriter)
					{
						// The second-to-last argument tells the writer whether this is the first
						// batch; false in the last argument separates this mid-recording batch
						// from the final one queued by publish.
						recordWriter.add(saveAudioChunks,saveVideoChunks,saveDataChunks,saveAudioTimes,saveVideoTimes,saveDataTimes,saveDataTypes,firstWrite,false);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
						
					}
				}
				
				firstWrite = false;
				// The next commit needs the tracks to reach one more bufferTime past the previous
				// boundary.
				syncTime += bufferTime;
			}
		}
    }
    
    /**
     * Returns the number of bytes needed to fill the buffer.
     */
    public int getAudioMissing(int pktSize)
    {
    	// Bytes still needed to complete the current packet; for example, with pktSize 100 and 60
    	// bytes buffered it returns 40, and with no buffer it returns the whole size.
    	if (audioBuffer != null)
    		return pktSize-audioBuffer.position();
    	return pktSize;
    }

    /**
     * Returns the number of bytes needed to fill the buffer.
     */
    public int getVideoMissing(int pktSize)
    {
    	if (videoBuffer != null)
    		return pktSize-videoBuffer.position();
    	return pktSize;
    }

    /**
     * Returns the number of bytes needed to fill the buffer.
     */
    public int getDataMissing(int pktSize)
    {
    	if (dataBuffer != null)
    		return pktSize-dataBuffer.position();
    	return pktSize;
    }

    public void publish()
    {
    	try
    	{
			if (recording)
			{
		    	// Nothing is written unless at least one packet was counted in this recording.
		    	if (videoCount + audioCount + dataCount > 0)
		    	{
		    		ensureRecordWriter();
					if (recordWriter != null) 
					{
						synchronized (recordWriter) {
							int audioTimesNum = audioTimes.size();
							int videoTimesNum = videoTimes.size();
							int dataTimesNum = dataTimes.size();
								
							// When no batch has been written yet, the same first-write setup as in
							// writeSyncedPackets is done here on the remaining packets.
							if (firstWrite && (audioTimesNum + videoTimesNum + dataTimesNum) > 0)
							{
								firstTime = Math.min(videoCount > 0 ? firstVideoTime : Long.MAX_VALUE, Math.min(audioCount > 0 ? firstAudioTime : Long.MAX_VALUE, dataCount > 0 ? firstDataTime : Long.MAX_VALUE));
	
								timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
								
								audioTimesAdjusted = audioTimesNum > 0;
								videoTimesAdjusted = videoTimesNum > 0;
								dataTimesAdjusted = dataTimesNum > 0;
							}
							
							if (!audioTimesAdjusted && audioTimesNum > 0)
							{
								long ts = ((Long)audioTimes.get(0)).longValue();
								audioTimes.set(0, new Long(ts-timestampOffset));
								audioTimesAdjusted = true;
							}
	
							if (!videoTimesAdjusted && videoTimesNum > 0)
							{
								long ts = ((Long)videoTimes.get(0)).longValue();
								videoTimes.set(0, new Long(ts-timestampOffset));
								videoTimesAdjusted = true;
							}
	
							if (!dataTimesAdjusted && dataTimesNum > 0)
							{
								long ts = ((Long)dataTimes.get(0)).longValue();
								dataTimes.set(0, new Long(ts-timestampOffset));
								dataTimesAdjusted = true;
							}
	
							// Queues all remaining packets; the final true marks this as the last
							// batch.
							recordWriter.add(audioChunks,videoChunks,dataChunks,audioTimes,videoTimes,dataTimes,dataTypes,firstWrite,true);
							if (!recordWriter.isRunning())
							{
								recordWriter.setRunning(true);
								getExecutor().execute(recordWriter);
							}
				        }
				        
						// Let writer complete.
						synchronized (recordWriter)
						{
							// Blocks on the writer's monitor until notified, but only while the
							// writer still reports running; wait releases the monitor so the
							// writer can take it.
							if (recordWriter.isRunning())
							{
								recordWriter.wait();
							}
						}

				        // The executor is shut down only after the wait, so queued writer work is
				        // not interrupted.
				        shutdownExecutor();
				        
				        duration = recordWriter.getDuration();
					}
		    	}
			}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace(213 / 64, "") + e.toString());
			e.printStackTrace();
			return;
		}
		finally
		{
			// Runs on success and on failure: recording stops and all buffers, lists and writers
			// are dropped, while duration keeps the value read above.
			recording = false;
			publishing = false;
		    
		    resetRecord();
		}
    }
    
    public long getDuration()
    {
    	return duration;
    }
    
    public void setDuration(long dur)
    {
    	duration = dur;
    }
    
	public void updateLoggingValues()
	{
		// Fills the global log values only when one fixed global key holds a fixed value; any
		// other non-null value sets the size and length entries to zero instead.
		String logValue = (String)WMSLoggerFactory.getGlobalLogValue(Base64.replace(-22 - 49, ""));
		
		if (logValue != null)
		{
			if (logValue.equals(Base64.replace(-41 - -9, "")))
			{
				File streamFile = mediaStream.getStreamFileForRead();
				String filePath = streamFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 37 * 43), filePath);
				
				String fileName = "";
				// The file name is the last element after splitting the path on a fixed pattern,
				// and it is logged only when that element is non-empty.
				String[] parts = filePath.split(Base64.replace(-36 - 41, ""));
				if (parts.length > 0)
					fileName = parts[parts.length-1];
				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.replace(24 - 61, ""), fileName);

				// Size is zero when the file does not exist, and the length in seconds is duration
				// divided by 1000.
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 707 / 123), new Long(streamFile.exists()?streamFile.length():0));
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 39 * 3), new Double(duration/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 7 * 55), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 96 - 29), new Double(0.0));
			}
		}
	}
    
    public double length()
    {
    	// Duration divided by 1000, so 12500 gives 12.5.
    	return duration / 1000.0;
    }
    
    public long size()
    {
		File streamFile = mediaStream.getStreamFileForRead();
		// Returns zero when the stream has no file or the file does not exist.
		return streamFile != null ? (streamFile.exists()?streamFile.length():0) : 0;
    }

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public int getVideoCodecId()
	{
		int codecId;
		// Reads under codecLock so a caller on another thread sees the value last stored by the
		// packet path or a setter.
		synchronized (codecLock)
		{
			codecId = videoCodecId;
		}
			
		return codecId;
	}
	
	public int getAudioCodecId()
	{
		int codecId;
		synchronized (codecLock)
		{
			codecId = audioCodecId;
		}
		
		return codecId;
	}
	
	public void setVideoCodecId(int codecId)
	{
		synchronized (codecLock)
		{
			videoCodecId = codecId;
		}		
	}
	
	public void setAudioCodecId(int codecId)
	{
		synchronized (codecLock)
		{
			audioCodecId = codecId;
		}
	}
}
