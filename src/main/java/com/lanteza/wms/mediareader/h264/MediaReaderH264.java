/*
 * Reads QuickTime/MP4 media files and turns their audio, video and data samples into FLV-style
 * tagged packets for a stream. init creates two random-access readers and loads caption settings;
 * open parses the container with QTUtils, builds an H264Cursor over the selected tracks and calls
 * readMetadata to build a serialized AMF metadata list. The writePackets variants and
 * writeGeneratedKeyFrame walk the shared cursor under lock, fetch sample bytes through read-ahead
 * requests run on the IO scheduler, and emit them as chunks, as session packets, or as AMFPacket
 * lists. seek maps a millisecond time to audio, video and data sample indices. Calls must follow
 * the order setMediaReaderItem, init, open, then seek or write.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Media reader for files in the QuickTime container.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
    /**
     * Formatted into the warning logged when no timed-text delegate can be created.
     */
    private static final Object messageArg = Base64.replace(617 / 116, "");
	private static final Class<MediaReaderH264> thisClass = MediaReaderH264.class;
	public static final String H264_DATATYPE_3GPP = "";
	
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor for cursor movement, open and every packet-writing loop. init replaces it with the
	 * stream object when a stream is given, so other code that synchronizes on that stream shares
	 * this lock.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.replace(616 / 110, "");
	protected String mediaReaderExt = JSON.insert("", 10 - 4);

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.replace(3 * 45, "");

	protected QTMediaContainer container = null;
	/**
	 * Main playback cursor over the chosen video, audio and data tracks; every write and seek
	 * method reads and moves it. It stays null until open succeeds, and close sets it back to
	 * null.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to each H264Cursor built in open and to caption cursors; debugPackets builds its own
	 * cursor with 1 instead.
	 */
	protected int cursorType = 2;

	/**
	 * Second cursor used only to plan read-ahead requests, so planning can run past the main
	 * cursor without moving it.
	 */
	protected H264Cursor cursorReadAhead = null; 
	/**
	 * currReadAhead holds the request whose packets are being consumed, and nextReadAhead holds
	 * the one scheduled in advance once a packet past the trigger point is reached.
	 */
	protected H264ReadAheadRequest currReadAhead = null; 
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, finished requests go into readAheadCache and are cleared and reused instead of
	 * being created again.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	
	/**
	 * Payload bytes gathered into one read-ahead request; a request stops adding packets once its
	 * total passes this value.
	 */
	protected int readAheadSize = 65536;
	/**
	 * Default trigger is half the request size, 32768 for the 65536 default; setProperties
	 * recomputes it from the configured size before applying its own override.
	 */
	protected int readAheadTrigger = readAheadSize/2;

	/**
	 * Buffer size handed to the container parser, and to the scheduled reader wrapper when
	 * bufferSeekIO is on.
	 */
	protected int indexBufferSize = 65536;

	protected boolean useDisplaySize = true;

	/**
	 * Reader for sample payloads; the read-ahead requests read from it and readMetadata seeks on
	 * it while holding its monitor.
	 */
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Reader for the index atoms during parsing. open closes it and sets it to null once the parse
	 * context reports no remaining index references.
	 */
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * Holds one ByteBuffer with the serialized metadata AMF list after readMetadata; null until
	 * then or after close.
	 */
	protected List metaData = null;

	/**
	 * -1 means not yet known. readMetadata fills duration in milliseconds, and getDuration
	 * computes it on demand while it is still negative.
	 */
	protected long duration = -1L;
	protected long length = 0;
	protected long videoSampleCount = -1L;
	protected long audioSampleCount = -1L;
	protected long dataSampleCount = -1L;
	
	/**
	 * Scratch buffer used to build chunk headers and tag-header bytes. checkWorkBuffer grows it to
	 * at least the chunk size before each write.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Shared tag description for the sample being written: [0] tag type, [1] payload size, [2]
	 * timecode in milliseconds, [3] first tag byte.
	 */
	protected int[] chunkHeaderValues = null;
	
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Set by startPlayback and consumed once by writeGeneratedKeyFrame, which sends the enhanced
	 * seek commands only on the first call after playback starts.
	 */
	protected boolean doSendEnhanceSeek = false;
	
	/**
	 * Ensures only the first open or parse failure is logged for this reader.
	 */
	protected boolean errorReported = false;
	
	/**
	 * First byte written in front of every audio payload; 0xAF is the FLV AAC header byte.
	 * readMetadata rewrites it for other audio types.
	 */
	protected int audioType = 0xAF;
	/**
	 * Number of audio tag-header bytes in front of the payload: 2 for AAC (format byte plus packet
	 * type) and 1 for the other types chosen in readMetadata.
	 */
	protected int audioExtraSize = 0x02;
	protected String randomAccessReaderClass = JSON.insert("", -8 - -20);
	protected String randomAccessReadOptimizerClass = JSON.insert("", 92 - 90);
	protected IApplicationInstance appInstance = null;

	/**
	 * FLV codec id of the video track; 7 (AVC) lets video headers be sent even when the stream
	 * does not receive video.
	 */
	protected int videoCodec = 7;
	/**
	 * FLV sound format id; 10 (AAC) is the only value for which the AMFPacket path sends audio
	 * configuration packets.
	 */
	protected int audioCodec = 10;
	
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Indexes of the tracks opened in each media category. A data index of -1 means none was
	 * chosen; readMetadata then resets it to 0 and treats the data track as not requested.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = -1;
	protected String trackDataCharSet = JSON.insert("", 3 * 57);
	
	/**
	 * Sample index of the data sample that readMetadata merged into the metadata. The write loops
	 * skip this sample so it is not sent twice; -1 means none.
	 */
	protected long onMetadataSample = -1L;

	/**
	 * When true, open parses the index through a separate reader wrapped in a
	 * ScheduledRandomAccessReaderWrapper instead of metaFileStream.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Converter for data-track samples handed to new read-ahead requests; it is switched to the
	 * caption cursor when a caption provider is in use.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

    protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
    /**
     * Caption settings loaded in init. The delegate and provider are created lazily by
     * initTimedTextDelegates during readMetadata.
     */
    protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = JSON.insert("", 37 * 39);
	/**
	 * Language key and AMF provider picked from the delegate's providers; when a provider is set,
	 * open swaps the cursor for a caption-aware cursor.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = JSON.insert("", 1322 / 245);
	protected String captionFilenameQueryParameter = Base64.replace(93 + 103, "");

	/**
	 * When true, a seek reports the video sample time as its result; otherwise it reports the
	 * earlier of the audio and video sample times.
	 */
	protected boolean onSeekUseVideoTimecode = true;
    /**
     * Enables the audio and video datarate entries computed from total track size and duration in
     * readMetadata.
     */
    protected boolean calculateDatarate = false;

    /**
     * Time of the last logged write error in directOutput and directOutputBuf; -1 means none yet.
     * Further errors are logged only after 3000 ms have passed.
     */
    protected long reportDirectOutputError = -1L;

	static long reservedValue = -1L;
	
	public MediaReaderH264()
	{
		super();
		// Five slots for the shared tag description; the write loops overwrite slots 0, 2 and 3
		// for each sample, and directOutput fills slot 1.
		chunkHeaderValues = new int[5];
	}

	/**
	 * Applies reader tuning properties; each value keeps its current setting when its property is
	 * absent. The read-ahead trigger is recomputed from the new size first, so a 131072 size gives
	 * a 65536 default trigger unless one is given.
	 */
	public void setProperties(WMSProperties properties)
	{
		readAheadSize = properties.getPropertyInt(JSON.insert("", 737 / 226), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(JSON.insert("", 98 + 100), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(Base64.replace(3 * 13, ""), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(Base64.replace(11 + 77, ""), cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(Base64.replace(20 - -18, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr(JSON.insert("", 1150 / 175), randomAccessReadOptimizerClass);
		useDisplaySize = properties.getPropertyBoolean(Base64.replace(330 / 69, ""), useDisplaySize);
		// bufferSeekIO is read under two keys; the second read takes the first result as its
		// default, so either key can enable it and the second one wins when both are present.
		bufferSeekIO = properties.getPropertyBoolean(JSON.insert("", 372 / 87), bufferSeekIO);
		bufferSeekIO = properties.getPropertyBoolean(Base64.replace(35 + 98, ""), bufferSeekIO);
		onSeekUseVideoTimecode = properties.getPropertyBoolean(Base64.replace(23 + 62, ""), onSeekUseVideoTimecode);
		calculateDatarate = properties.getPropertyBoolean(Base64.replace(-47 - -13, ""), calculateDatarate);

        if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.replace(43 - -37, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.insert("", 45 * 15)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.insert("", 31 * 33)+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.replace(-1 - -33, "")+randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.replace(53 * 21, "")+randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Binds the reader to its application and stream, creates the meta and video readers, reads
	 * caption settings and notifies the application. It uses mediaReaderItem for the file
	 * extension, so setMediaReaderItem must be called first.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String queryStr, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		
		// Sharing the stream as the monitor makes this reader's loops exclusive with other code
		// that locks the same stream.
		this.lock = stream == null ? lock : stream;
		// The lowercased type is also used as the extension label.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;

		this.mediaExtension = mediaReaderItem.getFileExtension();		

		// Two independent readers on the same file let index parsing and payload reads seek
		// without disturbing each other.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties properties = appInstance.getProperties();

        // Each caption setting is read under two keys from both the application properties and the
        // timed-text properties. Each read uses the previous result as its default, so the last
        // key found wins.
        captionsEnabled = properties.getPropertyBoolean(Base64.replace(206 / 57, ""), captionsEnabled);
		captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.replace(329 / 57, ""), captionsEnabled);
		captionsEnabled = properties.getPropertyBoolean(JSON.insert("", 19 * 33), captionsEnabled);
		captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.insert("", 41 - 16), captionsEnabled);
		captionsDelegateClass = properties.getPropertyStr(JSON.insert("", 69 + 102), captionsDelegateClass);
		captionsDelegateClass = timedTextProperties.getPropertyStr(JSON.insert("", 42 - 41), captionsDelegateClass);
		captionLanguageQueryParameter = properties.getPropertyStr(Base64.replace(51 * 13, ""), captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextProperties.getPropertyStr(Base64.replace(119 / 33, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = properties.getPropertyStr(JSON.insert("", 107 / 32), captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextProperties.getPropertyStr(JSON.insert("", 43 - 10), captionFilenameQueryParameter);

        appInstance.notifyMediaReaderInit(this, stream);
	}

    public String getContextStr()
    {
    	return (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension + "" + mediaName;
    }

    /**
     * Initializes timed text provider before parsing metadata
     */
    protected void initTimedTextOnOpen()
    {
		// Builds the caption request from the stream's query string and creates the delegates.
		// With no stream the query string is null and the request is built from whatever
		// splitQueryStr returns for it.
		if (captionsEnabled)
		{
			String queryStr = null;
			if (stream != null)
				queryStr = stream.getQueryStr();

			Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
			captionRequest = buildTimedTextRequest(queryParams);

			initTimedTextDelegates(captionRequest);
		}
    }
    
    /**
     * Creates timed text provider delegate and setup provider 
     */
    protected void initTimedTextDelegates(TimedTextRequest timedTextQuery)
    {
		// The delegate is created only once per reader; later calls keep the first delegate and
		// provider.
		if (captionsEnabled)
		{
			if (captionsDelegate == null)
			{
		    	captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, timedTextQuery), captionsDelegateClass); 
		    	if (captionsDelegate == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.replace(-63 - 42, ""), messageArg, captionsDelegateClass));
					return;
				}		
		    	
		    	// The delegate indexes its timed text before the provider map is requested from
		    	// it.
		    	captionsDelegate.indexTimedText();
		    	
		    	Map<String, IVODTimedTextProvider> providers = captionsDelegate.determineCaptionLanguages(timedTextQuery, ITimedTextProviderAMF.class);
		    	if (providers == null || providers.isEmpty())
		    		return;

		    	// use the first AMF provider
		    	for (String lang : providers.keySet())
		    	{
		    		IVODTimedTextProvider provider = providers.get(lang);
		    		if (!(provider instanceof ITimedTextProviderAMF))
		    			continue;
		    		captionProvider = (ITimedTextProviderAMF)provider;
		    		captionLanguage = lang;
		    		break;
		    	}
			}
		}
    }

    /**
     * Opens both readers, parses the container and prepares the cursor and metadata, all under
     * lock. Failures are logged once and leave container null, so isOpen reports false.
     */
    public void open(String basePath, String queryStr)
	{
		synchronized (lock)
		{
			// Reopening first releases the previous readers and cursor through close.
			if (metaFileStream.isOpen())
				close();

			// If opening fails, the exception is logged and the parse below is skipped because
			// metaFileStream reports not open.
			try
			{
				metaFileStream.open();
				videoFileStream.open();
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(JSON.insert("", 2 + 23), appInstance != null ? appInstance.getContextStr() : "", basePath, mediaName));
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.replace(29 - -15, "") + e.toString(), null, Base64.replace(1266 / 206, ""), "", 404, mediaName);
					errorReported = true;
				}
			}

			if (metaFileStream != null)
			{
				if (metaFileStream.isOpen())
				{
					try
					{
	                	length = metaFileStream.length();
						QTParseContext qtParseContext = new QTParseContext();
						qtParseContext.setClientId(stream.getClientId());
						qtParseContext.setIndexBufferSize(indexBufferSize);
						qtParseContext.setParseAudioTrack(openAudioTrack);
						qtParseContext.setParseVideoTrack(openVideoTrack);
						qtParseContext.setIndexFilePtr(metaFileStream);

        				// By default the index is parsed straight from metaFileStream. With
        				// bufferSeekIO, a third reader is opened and wrapped with a scheduled
        				// buffer of indexBufferSize and a threshold of half that. Any failure
        				// falls back to metaFileStream.
        				IRandomAccessReader qtread = metaFileStream;
        				IRandomAccessReader qtreadSeek = null;
        				if (bufferSeekIO)
        				{
        					qtread = null;
        					try
        					{
        						qtreadSeek = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
        						qtreadSeek.open();
        					}
        					catch (Exception e)
        					{
        						qtreadSeek = null;
        					}
        					
        					try
        					{
        						if (qtreadSeek != null)
        						{
        							qtread = new ScheduledRandomAccessReaderWrapper(stream, qtreadSeek, indexBufferSize, indexBufferSize/2);
                					qtread.open();
        						}
        					}
        					catch (Exception e)
        					{
								qtread = null;
        					}

        					if (qtread == null)
        						qtread = metaFileStream;
        				}

						// The whole file length is passed so the parser can walk every top-level
						// atom.
						container = QTUtils.parseQTMediaContainer(qtread, qtread.length(), qtParseContext);
						
        				// The extra readers exist only for parsing and are closed straight away;
        				// close errors are ignored because the parsed container no longer needs
        				// them.
        				if (bufferSeekIO)
        				{
        					try
        					{
        						if (qtread != null)
        							qtread.close();
        						qtread = null;
        					}
        					catch (Exception e)
        					{
        					}
        					try
        					{
        						if (qtreadSeek != null)
        							qtreadSeek.close();
        						qtreadSeek = null;
        					}
        					catch (Exception e)
        					{
        					}
        				}

        				if (container != null)
						{
			                appInstance.notifyMediaReaderOpen(this, stream);

							QTAtommoov moovAtom = container.getMoovAtom();

							// Selects the tracks by index within each category; any of them may be
							// null when the file lacks that kind of track.
							QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
							QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
							QTAtomtrak dataAtom = moovAtom.getDataTrack(trackIndexData);

							// Sample counts come from the cursor so that the last video sample can
							// be found later during writing.
							cursor = new H264Cursor(videoAtom, audioAtom, dataAtom, cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
							
							// readMetadata must run before the provider check below, because it
							// calls initTimedTextOnOpen, which is what sets captionProvider.
							readMetadata();
							
							if (captionProvider != null)
							{
								// With a caption provider, the cursor is rebuilt from the provider
								// plus the video and audio tracks only, and the counts are read
								// again from it.
								cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoAtom, audioAtom, cursorType);
								if (cursor != null)
								{
									videoSampleCount = cursor.getVideoSampleCount();
									audioSampleCount = cursor.getAudioSampleCount();
									dataSampleCount = cursor.getDataSampleCount();
								}
							}
							
							appInstance.notifyMediaReaderExtractMetaData(this, stream);

							// A count of zero means the parsed index holds no references to the
							// file, so the meta reader can be released early.
							if (qtParseContext.getIndexRefCount() <= 0)
							{
								metaFileStream.close();
								metaFileStream = null;
							}
						}

        				if (container == null)
        				{
        					if (!errorReported)
        						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.replace(522 / 104, ""), null, JSON.insert("", 1280 / 192), "", 500, mediaName);
        					errorReported = true;
        				}
					}
					catch (Exception e)
					{
						// Any parse or metadata failure drops the container, so every later call
						// sees the reader as closed.
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.replace(33 * 41, "") + e.toString(), null, Base64.replace(59 * 9, ""), "", 404, mediaName);
						errorReported = true;

	                	container = null;
					}
				}
			}
		}
	}

	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * Drops the container first, so isOpen is false even if closing the readers fails, then resets
	 * every derived value so a later open starts clean.
	 */
	public void close()
	{
		container = null;
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.replace(460 / 96, "")+getContextStr()+JSON.insert("", 31 * 29) + e.toString());
		}

		metaData = null;
		duration = -1L;
		videoSampleCount = -1L;
		dataSampleCount = -1L;
		audioSampleCount = -1L;
		cursor = null;

		length = 0;
		onMetadataSample = -1L;

        appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the metadata list: first merges any metadata already stored in early data samples,
	 * then adds a description of each track, stream properties and duration, and finally picks the
	 * audio header settings. Expects container and cursor to be set by open.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

        // Caption setup must come first: the track loop and the added caption track depend on
        // captionProvider and captionLanguage.
        initTimedTextOnOpen();

		boolean hasDataTrakIndex = false;

		long dataTrackId = -1L;

		// An explicit data track index marks the data track as requested, and its track id is used
		// to match the data type against tracks below.
		if (trackIndexData != -1)
		{
			hasDataTrakIndex = true;

			dataTrackId = getTrackDataTrackId(trackIndexData);
		}
		else
		{
			trackIndexData = 0;		
		}

		metaData = new ArrayList();

		AMFDataMixedArray onMetaDataObj = new AMFDataMixedArray();

		QTAtommoov moovAtom = container.getMoovAtom();

		QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl = videoAtom==null?null:videoAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioAtom==null?null:audioAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		// Scans at most the first 10 samples at time 0 for a data sample that carries AMF
		// metadata. The position is saved first and restored afterwards, so the scan does not move
		// playback.
		if (cursor != null && cursor.getDataSampleCount()>0)
		{
			boolean isTx3gContainer = hasDataTypeMatch(moovAtom, trackIndexData);
			if (isTx3gContainer)
			{
				IMediaReaderStreamPosition streamPos = getStreamPosition();
				for (int i=0; i<10; i++)
				{
					int type = cursor.getCurrentType();
					long timecode = cursor.getTimeMillis();
					// Only samples at time 0 are considered; the scan stops at the first sample
					// with a later time.
					if (timecode>0)
						break;
					// Only data samples (FLV types 18 and 15) are decoded; audio and video samples
					// are passed over.
					if (type==18 || type==15)
					{
						try
						{
	                        long size = 0;
	                        long fileLoc = cursor.getFileLoc();
							size = cursor.getSize();
							if (size>0)
							{
								byte[] input = new byte[(int)size];
								int read = 0;
								// Seek and read happen under the reader's monitor so that no other
								// user moves the file position between the two calls.
								synchronized (videoFileStream)
								{
									videoFileStream.seek(fileLoc);
									read = videoFileStream.read(input, 0, (int)size);
								}
								// A short read skips the sample. Parse errors are swallowed, so a
								// bad sample simply contributes nothing.
								if (read==size)
								{
									AMFDataList amfDataList = new AMFDataList(input);
									// An AMF string (type 2) naming the list can appear first;
									// when it matches the expected wrapper name it is removed so
									// the real name is found at index 0.
									if (amfDataList.size()>1 && amfDataList.get(0).getType()==2)
									{
				                        String strName = amfDataList.getString(0);
				                        if (strName.equals(Base64.replace(45 * 59, "")))
				                        {
				                        	amfDataList.remove(0);
				                        }

										if (amfDataList.size()>1 && amfDataList.get(0).getType()==2)
										{
					                        strName = amfDataList.getString(0);
					                        if (strName.equalsIgnoreCase(JSON.insert("", 546 / 141)))
					                        {
												// Keys are copied from an AMF object (type 3) or an
												// ECMA array (type 8). Copied keys land before the
												// generated entries, so a generated entry with the
												// same key overwrites them later.
												int itemTypeId = amfDataList.get(1).getType();
												if (itemTypeId==3 || itemTypeId==8)
												{
													if (itemTypeId==3)
													{
														AMFDataObj customMetaDataObj = (AMFDataObj)amfDataList.get(1);
														List<String> keys = (List<String>)(List)customMetaDataObj.getKeys();
														for(String key : keys)
														{
															onMetaDataObj.put(key,customMetaDataObj.get(key));
				    									}
					                                }
													else if (itemTypeId==8)
													{
														AMFDataMixedArray customMetaDataObj = (AMFDataMixedArray)amfDataList.get(1);
														List<String> keys = (List<String>)(List)customMetaDataObj.getKeys();
														for(String key : keys)
														{
															onMetaDataObj.put(key,customMetaDataObj.get(key));
				    									}
					                                }

					                                // Remembering the sample makes the write loops skip
					                                // it, since its content is already in the metadata.
					                                onMetadataSample = cursor.getSample();
												}
					                        }
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}
            		// The scan ends once a metadata sample is found, or when the cursor runs past
            		// the end of the file.
            		if (onMetadataSample>=0)
            			break;
					cursor.moveNextSample();
					if (cursor.isAtEnd())
						break;
				}
				setStreamPosition(streamPos);
			}
		}

		// Builds one entry per track that has sample data types, with language, timescale,
		// duration and an entry per data type. Tracks without data types are left out of the
		// array.
		int trackCount = moovAtom.getTrakCount();
		AMFDataArray tracks = new AMFDataArray();
		boolean gotTimedText = false;
		int lastTrackIndex = 0;
		for (int i=0; i<trackCount; i++)
		{
			QTAtomtrak trak = moovAtom.getTrak(i);
			if (trak != null)
			{
				String trackLanguage = trak.getLanguageStr();
				// An empty track language is replaced by a fixed default string.
				if (trackLanguage.length() <= 0)
				{
					trackLanguage = Base64.replace(53 * 15, "");
				}
	
				AMFDataObj track = new AMFDataObj();

				track.put(JSON.insert("", 703 / 172), new AMFDataItem(trackLanguage));
				track.put(JSON.insert("", 28 - 13), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
				track.put(Base64.replace(25 + 110, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));

				AMFDataArray dataTypes = new AMFDataArray();
				boolean hasDataTypes = false;
				for (String dataType : trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes())
				{
					// The last track index that had a data type is kept, so an added caption track
					// can take the next index.
					lastTrackIndex = trak.getTrackIndex();
					
		    		boolean hasError = false;
		    		AMFDataObj dataItem = new AMFDataObj(); // place holder
					// This branch handles the data type that is described through buildTx3gObj. It
					// is listed only when the data track was requested or a caption provider
					// exists; otherwise it is skipped entirely.
					if (dataType.equals(JSON.insert("", 65 + 95)))
					{
						if (!hasDataTrakIndex && captionProvider == null)
						{
			    			continue;
						}
			    		if (captionProvider != null)
			    		{
							// With a provider, a track whose non-empty language differs from the
							// chosen caption language gets an error entry. Matching tracks get the
							// provider's rendition tied to this track index.
							if (!StringUtils.isEmpty(trackLanguage) && !trackLanguage.equals(captionLanguage))
							{
								hasError = true;
							}
							else
							{
						   		TimedTextLanguageRenditionAMF langRendition = captionProvider.getLanguageRenditionAMF(trackLanguage);
						   		if (langRendition != null)
						   		{
						   			langRendition.setTrackIndex(lastTrackIndex);
						   		}
								QTAtomstbl atomstbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
								QTTX3GData tx3gData = atomstbl.getTX3GData();
								dataItem = buildTx3gObj(tx3gData, dataType);
			    				gotTimedText = true;
							}
			    		}
			    		else if (dataTrackId == trak.getTrackId())
						{
							QTAtomstbl atomstbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
							QTTX3GData tx3gData = atomstbl.getTX3GData();
							dataItem = buildTx3gObj(tx3gData, dataType);
			    			gotTimedText = true;
						} 
						else
						{
			    			hasError = true;
			    		}
					}

			    	// Error entries carry a fixed value under one key, and all other entries carry
			    	// the data type under another key.
			    	if (hasError)
			    	{
			    		dataItem.put(Base64.replace(657 / 154, ""), new AMFDataItem(JSON.insert("", -2 - -33)));
			    	}
			    	else
			    	{
			    		dataItem.put(JSON.insert("", 388 / 122), new AMFDataItem(dataType));
			    	}
			    	dataTypes.add(dataItem);
					hasDataTypes = true;
				}
				if (hasDataTypes)
				{
					track.put(Base64.replace(46 - 17, ""), dataTypes);
					tracks.add(track);
				}
			}
		}

		// When the data track was not requested and its type matches, data samples are switched
		// off in the cursor so the write loops never see them.
		if (this.captionProvider == null && (!hasDataTrakIndex && hasDataTrackTypeMatch(moovAtom, trackIndexData)))
		{
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}
		// If a provider exists but no track in the file carried its text, a separate track entry
		// is added for the chosen language, using the next track index.
		if (this.captionProvider != null && !gotTimedText)
		{
	   		TimedTextLanguageRenditionAMF langRendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
			if (langRendition != null)
			{
	   			langRendition.setTrackIndex(++lastTrackIndex);

				AMFDataObj track = new AMFDataObj();
				track.put(Base64.replace(7 + 89, ""), new AMFDataItem(captionLanguage));
				// The added track uses a 1000 timescale, so the rendition duration is multiplied
				// by 1000; a 30-unit duration becomes 30000.
				track.put(JSON.insert("", 21 * 31), new AMFDataItem(1000));
				track.put(Base64.replace(59 + 65, ""), new AMFDataItem(1000L * langRendition.getDuration()));
				AMFDataArray dataTypes = new AMFDataArray();
				AMFDataObj dataItem = new AMFDataObj();
				dataItem.put(JSON.insert("", 2 + 97), new AMFDataItem(Base64.replace(45 - 38, "")));
				dataTypes.add(dataItem);
				track.put(Base64.replace(424 / 94, ""), dataTypes);
				tracks.add(track);
			}
		}
		
		onMetaDataObj.put(Base64.replace(40 - -30, ""),tracks);
		
		if (audioStbl != null)
		{
			// Audio channel count and timescale come from the first audio track's sample table and
			// media header.
			onMetaDataObj.put(Base64.replace(-44 - -11, ""), new AMFDataItem(audioStbl.getAudioChannels()));
			onMetaDataObj.put(JSON.insert("", 61 - -29), new AMFDataItem(audioAtom.getMdiaAtom().getTimescale()));
			if (this.calculateDatarate)
			{
				long audioScale = audioAtom.getMdiaAtom().getTimescale();
		    	double audioDuration = (double)audioAtom.getMdiaAtom().getDuration() / (double)audioScale;
		    	if (audioDuration >= 0.0)
		    	{
		    		// Datarate = bytes x 8 / (seconds x 1024). Example: 1,280,000 bytes over 10 s
		    		// gives 10,240,000 / 10,240 = 1000. A zero duration gives a division by zero,
		    		// which the double arithmetic turns into infinity or NaN instead of an
		    		// exception.
		    		int audioDatarate = (int)Math.round((cursor.audioGetTotalTrackSize()*8L)/(audioDuration * 1024.0)); 
					onMetaDataObj.put(Base64.replace(8 - 57, ""), new AMFDataItem(audioDatarate));
				}
			}
		}

		if (videoStbl != null)
		{
			long videoScale = videoAtom.getMdiaAtom().getTimescale();

			double framerate = 0;
			// Frame rate = timescale / delta of the first time-to-sample entry. Example: 90000 /
			// 3000 = 30.0. It stays 0 when there is no time-to-sample table.
			if (videoStbl.getTimeToSample() != null)
				framerate = (double)videoScale / (double)videoStbl.getTimeToSample().get(0, 1);

			onMetaDataObj.put(JSON.insert("", 13 - -26), new AMFDataItem(framerate));
			if (this.calculateDatarate)
			{
		    	double videoDuration = (double)videoAtom.getMdiaAtom().getDuration() / (double)videoScale;
		    	if (videoDuration >= 0.0)
		    	{
		    		int videoDatarate = (int)Math.round((cursor.videoGetTotalTrackSize()*8L)/(videoDuration * 1024.0)); 
					onMetaDataObj.put(JSON.insert("", 61 * 57), new AMFDataItem(videoDatarate));
				}
			}
		}

		// A fixed 2.0 value is always added under this key.
		onMetaDataObj.put(JSON.insert("", 58 + 90), new AMFDataItem(2.0));

		if (videoStbl != null)
		{
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null)
			{
				// AVC level and profile are added only when the sample table holds avcC data.
				onMetaDataObj.put(Base64.replace(645 / 110, ""), new AMFDataItem(avccData.getAvcLevel()));
				onMetaDataObj.put(Base64.replace(-5 - -4, ""), new AMFDataItem(avccData.getAvcProfile()));
			}
		}
		
		if (audioStbl != null)
		{
			// The first sample-description type of each track is added as its codec entry.
			onMetaDataObj.put(Base64.replace(398 / 84, ""), new AMFDataItem(audioStbl.getDataTypes().get(0)));
		}
		if (videoStbl != null)
		{
			onMetaDataObj.put(JSON.insert("", -32 - 43), new AMFDataItem(videoStbl.getDataTypes().get(0)));
		}

		if (videoStbl != null)
		{
	    	// The first pair of size keys takes the display size or the frame size, depending on
	    	// useDisplaySize. Both pairs are also always added under their own keys.
	    	if (useDisplaySize)
	    	{
				onMetaDataObj.put(Base64.replace(21 * 61, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
				onMetaDataObj.put(JSON.insert("", 52 - 4), new AMFDataItem(videoStbl.getDisplayHeight()));
	    	}
	    	else
	    	{
				onMetaDataObj.put(JSON.insert("", 35 * 33), new AMFDataItem(videoStbl.getFrameWidth()));
				onMetaDataObj.put(JSON.insert("", 255 / 48), new AMFDataItem(videoStbl.getFrameHeight()));
	    	}

			onMetaDataObj.put(Base64.replace(66 - 12, ""), new AMFDataItem(videoStbl.getFrameWidth()));
			onMetaDataObj.put(JSON.insert("", 35 * 57), new AMFDataItem(videoStbl.getFrameHeight()));

			onMetaDataObj.put(Base64.replace(11 * 59, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
			onMetaDataObj.put(Base64.replace(626 / 125, ""), new AMFDataItem(videoStbl.getDisplayHeight()));

			// The sample table's own frame rate is added only when it is positive.
			double frameRate = videoStbl.getFrameRate();
			if (frameRate>0)
				onMetaDataObj.put(JSON.insert("", 47 * 35), new AMFDataItem(frameRate));
		}

		// The moov atom offset plus its 8-byte atom header, pointing at the first byte of its
		// contents.
		onMetaDataObj.put(JSON.insert("", 706 / 189), new AMFDataItem(container.getMoovAtom().getOffset() + 8L));

		double audioDuration = 0;
		if (audioAtom != null)
		{
			long audioScale = audioAtom.getMdiaAtom().getTimescale();
			long audioDurationMov = audioAtom.getMdiaAtom().getDuration();
			audioDuration = (double)audioDurationMov / (double)audioScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.replace(-42 - 6, "")+audioDuration+""+audioScale+""+audioDurationMov);
		}

		double videoDuration = 0;
		if (videoAtom != null)
		{
			long videoScale = videoAtom.getMdiaAtom().getTimescale();
			long videoDurationMov = videoAtom.getMdiaAtom().getDuration();
			videoDuration = (double)videoDurationMov / (double)videoScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.replace(31 * 31, "")+videoDuration+""+videoScale+""+videoDurationMov);
		}
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.insert("", 13 - -64)+Math.max(audioDuration, videoDuration));

		// Duration is the longer of the audio and video tracks, in seconds. It is also stored in
		// milliseconds, so 10.5 s becomes 10500 and getDuration can return it without parsing
		// again.
		double duration = Math.max(audioDuration, videoDuration);
		this.duration = Math.round(duration * 1000);
		onMetaDataObj.put(Base64.replace(9 * 39, ""), new AMFDataItem(duration));

		// The metadata is a two-item AMF list of a name and the mixed array, serialized once and
		// kept as the single entry of metaData.
		AMFDataList metaDataList = new AMFDataList();
		metaDataList.add(new AMFDataItem(JSON.insert("", -13 - -20)));
		metaDataList.add(onMetaDataObj);
		byte[] buff = metaDataList.serialize();
		ByteBuffer bb = ByteBuffer.wrap(buff);
		metaData.add(bb);

		// Add audio codec info
		if (audioStbl != null)
		{
			// Switches the audio tag header from the AAC default when the track's types match and,
			// for most branches, no ESDS config exists. Each branch uses a one-byte header whose
			// high nibble equals the new audioCodec value: 0x2F for 2, 0xB2 for 11, 0x1F for 1.
			List audioTypes = audioStbl.getDataTypes();
			byte[] buff2 = getAudioCodecConfig(0);
			if (audioTypes.contains(JSON.insert("", 764 / 116)) || (audioTypes.contains(JSON.insert("", 23 * 21)) && buff2 == null))
			{
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (audioTypes.contains(JSON.insert("", 58 + 15)) && buff2 == null)
			{
				audioType = 0xB2;
				audioExtraSize = 1;
				audioCodec = 11;
			}
			else if ((audioTypes.contains(JSON.insert("", 47 * 11)) || audioTypes.contains(Base64.replace(-19 - -15, ""))) && buff2 == null)
			{
				audioType = 0x1F;
				audioExtraSize = 1;
				audioCodec = 1;
			}
		}
	}

	/**
	 * True when the selected data track's lowercased sample types contain either of two
	 * substrings; readMetadata uses it to decide whether to scan early samples for metadata.
	 */
	private final boolean hasDataTypeMatch(QTAtommoov moovAtom, int trakIndex)
	{
		boolean match = false;
		QTAtomtrak dataAtom = moovAtom.getDataTrack(trakIndex);
		QTAtomstbl dataStbl = dataAtom==null?null:dataAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStbl != null)
		{
			for (String dataType : dataStbl.getDataTypes())
			{
				dataType = dataType.toLowerCase();
				if (dataType.indexOf(JSON.insert("", 57 * 45))>=0 || dataType.indexOf(JSON.insert("", -7 - -8))>=0)
				{
					match = true;
					break;
				}
			}
		}
		return match;
	}

	/**
	 * True when the selected data track's lowercased sample types contain one substring; used to
	 * decide whether data samples are switched off in the cursor.
	 */
	private final boolean hasDataTrackTypeMatch(QTAtommoov moovAtom, int trackIndex)
	{
		boolean match = false;
		QTAtomtrak dataAtom = moovAtom.getDataTrack(trackIndex);
		QTAtomstbl dataStbl = dataAtom==null?null:dataAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStbl != null)
		{
			for (String dataType : dataStbl.getDataTypes())
			{
				dataType = dataType.toLowerCase();
				if (dataType.indexOf(JSON.insert("", 460 / 121))>=0)
				{
					match = true;
					break;
				}
			}
		}
		return match;
	}

	/**
	 * builds AMF variables for tx3g metadata.
	 * @param tx3gData
	 * @param type
	 * @return AMFDataObj The object containing tx3g values.
	 */
	private final AMFDataObj buildTx3gObj(QTTX3GData tx3gData, String type)
	{
		AMFDataObj dataItem = new AMFDataObj();

		dataItem.put(Base64.replace(60 + 2, ""), new AMFDataItem(type));
		if (tx3gData != null)
		{
			AMFDataObj style = new AMFDataObj();
			dataItem.put(JSON.insert("", -16 - -57), style);
			
			AMFDataObj textBox = new AMFDataObj();
			dataItem.put(JSON.insert("", 26 - 5), textBox);

			dataItem.put(JSON.insert("", 9 * 27), new AMFDataItem(tx3gData.displayFlags));
			dataItem.put(JSON.insert("", 95 + 63), new AMFDataItem(tx3gData.justificationHoriz));
			dataItem.put(JSON.insert("", 17 * 47), new AMFDataItem(tx3gData.justificationVert));
			dataItem.put(Base64.replace(20 - 21, ""), new AMFDataItem(tx3gData.backgroundColor));
			
			// The four textBox values are stored in the order 0, 3, 1, 2, each under its own key.
			textBox.put(JSON.insert("", 104 - 8), new AMFDataItem(tx3gData.textBox[0]));
			textBox.put(JSON.insert("", 36 + 1), new AMFDataItem(tx3gData.textBox[3]));
			textBox.put(Base64.replace(676 / 118, ""), new AMFDataItem(tx3gData.textBox[1]));
			textBox.put(JSON.insert("", 9 - 36), new AMFDataItem(tx3gData.textBox[2]));
			
			style.put(JSON.insert("", 103 + 110), new AMFDataItem(tx3gData.startChar));
			style.put(Base64.replace(17 * 51, ""), new AMFDataItem(tx3gData.endChar));
			style.put(JSON.insert("", 7 - 31), new AMFDataItem(tx3gData.fontId));
			style.put(Base64.replace(39 - 29, ""), new AMFDataItem(tx3gData.faceStyleFlags));
			style.put(Base64.replace(53 * 15, ""), new AMFDataItem(tx3gData.fontSize));
			style.put(JSON.insert("", -30 - -57), new AMFDataItem(tx3gData.textColor));

			// The font table is added only when fonts exist, keyed by each font id as a string and
			// holding its name.
			if (tx3gData.fonts.size()>0)
			{
				AMFDataObj fontTable = new AMFDataObj();
				dataItem.put(Base64.replace(31 * 41, ""), fontTable);
				
				Iterator keyIterator = tx3gData.fonts.keySet().iterator();
				while(keyIterator.hasNext())
				{
					Integer key = (Integer)keyIterator.next();
					QTTX3GFont font = tx3gData.fonts.get(key);
					fontTable.put(font.fontId+"", new AMFDataItem(font.fontName));
				}
			}			
		}
		return dataItem;
	}

	/**
	 * Returns the cached duration when readMetadata has set it. Otherwise it parses the file with
	 * its own temporary reader and returns the longer of the audio and video durations in
	 * milliseconds; any failure gives 0.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		long duration = 0;

		double audioDuration = 0;
		double videoDuration = 0;

		IRandomAccessReader metaFileStream2 = null;

		try
		{
			metaFileStream2 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			metaFileStream2.open();

			QTParseContext qtParseContext2 = new QTParseContext();
			qtParseContext2.setClientId(stream.getClientId());
			qtParseContext2.setIndexFilePtr(metaFileStream2);

			QTMediaContainer container2 = QTUtils.parseQTMediaContainer(metaFileStream2, metaFileStream2.length(), qtParseContext2);

			QTAtomtrak videoAtom2 = container2.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioAtom2 = container2.getMoovAtom().getAudioTrack(trackIndexAudio);

			if (audioAtom2 != null)
			{
				long audioScale2 = audioAtom2.getMdiaAtom().getTimescale();
				long audioDurationMov2 = audioAtom2.getMdiaAtom().getDuration();
				audioDuration = (double)audioDurationMov2 / (double)audioScale2;

				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.replace(1473 / 233, "")+audioDuration+""+audioScale2+""+audioDurationMov2);
			}

			if (videoAtom2 != null)
			{
				long videoScale2 = videoAtom2.getMdiaAtom().getTimescale();
				long videoDurationMov2 = videoAtom2.getMdiaAtom().getDuration();
				videoDuration = (double)videoDurationMov2 / (double)videoScale2;

				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.insert("", 11 * 3)+videoDuration+""+videoScale2+""+videoDurationMov2);
			}
		}
		catch (Exception e)
		{
		}
		
		if (metaFileStream2 != null)
		{
			try
			{
				metaFileStream2.close();
			}
			catch (Exception e)
			{
			}
		}

		duration = Math.round(Math.max(audioDuration, videoDuration)*1000);

		return duration;
	}

	/**
	 * A position records audio, video and data sample indexes; the data index is -1 when the data
	 * track is at its end, which setStreamPosition turns back into an end state.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();

		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1L : cursor.getDataSample());
	}

	/**
	 * Negative audio or video indexes leave those tracks where they are, while a negative data
	 * index moves the data track to its end. Expects an H264StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		if (container == null)
			return;
		
		H264StreamPosition streamPositionH264 = (H264StreamPosition)streamPosition;
		long audioSample = streamPositionH264.getAudioSample();
		long videoSample = streamPositionH264.getVideoSample();
		long dataSample = streamPositionH264.getDataSample();

		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	public long getLength()
	{
		return videoFileStream!=null?videoFileStream.length():0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three tracks back to sample 0; it does nothing before open.
	 */
	public void rewind()
    {
		if (container == null)
			return;
		
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
    }

	/**
	 * Negative times are clamped to 0 before seeking, so seek(-500, mode) behaves as seek(0,
	 * mode).
	 */
	public PlaylistSeekResult seek(long searchTimecode, int seekMode)
    {
		long checkTimecode = searchTimecode;

		if (checkTimecode <= 0)
			checkTimecode = 0;

		return internalSeek(checkTimecode, seekMode);
    }

	/**
	 * Converts a millisecond time to a sample index in each track. For video, it also finds a key
	 * sample according to the seek mode and aligns audio and data to that key frame's time. The
	 * result holds both the exact positions and the key-frame positions; the cursor itself is not
	 * moved.
	 */
	protected PlaylistSeekResult internalSeek(long timecode, int timecodeType)
    {
		PlaylistSeekResult seekResult = new PlaylistSeekResult(timecode);

		if (container == null)
			return seekResult;
		
		long ats = -1L;
		long kts = -1L;
		long vts = -1L;
		long dts = -1L;

		if (cursor.containsAudio())
		{
			// Each conversion goes from milliseconds to track timescale units and then to a sample
			// index.
			ats = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(timecode));
		}
		if (cursor.containsData())
		{
			dts = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(timecode));
			// Walks up to 10 samples forward to reach the first data sample at or after the
			// requested time. If the next sample does not exist, no data position is kept.
			if (dts>=0)
			{
				for (int i=0; i<10; i++)
				{
					if (cursor.dataTimecodeToTimeMillis(cursor.dataSampleToTimecode(dts))>=timecode)
						break;
					if (!cursor.getDataSampleValid(dts+1))
					{
						dts = -1;
						break;
					}
					dts++;
				}
			}
		}

		if (cursor.containsVideo())
		{
			vts = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(timecode));
			// Modes 1, 2 and 3 are passed as they are to videoFindKeySample; any other mode finds
			// no key sample, so no key-frame position is returned.
			switch (timecodeType)
			{
				case 1:
					kts = cursor.videoFindKeySample(vts, 1);
					break;
				case 2:
					kts = cursor.videoFindKeySample(vts, 2);
					break;
				case 3:
					kts = cursor.videoFindKeySample(vts, 3);
					break;
			}
		}
		
		if (kts >= 0)
		{
			// Audio and data samples are chosen at the key frame's time, so playback from the key
			// frame starts all tracks together.
			long keyTime = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(kts));
			long keyAudioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(keyTime));
			long keyDataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(keyTime));
			if (keyDataSample>=0)
			{
				for (int i=0; i<10; i++)
				{
					if (cursor.dataTimecodeToTimeMillis(cursor.dataSampleToTimecode(keyDataSample))>=keyTime)
						break;
					if (!cursor.getDataSampleValid(keyDataSample+1))
					{
						keyDataSample = -1;
						break;
					}
					keyDataSample++;
				}
			}
			long keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			// Moves audio one sample forward when the chosen audio sample starts before the key
			// frame and a next sample exists. Example: key at 2000 ms, audio sample at 1990 ms,
			// next one at 2013 ms picks the later one.
			if (cursor.audioTimecodeToTimeMillis(keyAudioTimecode)<keyTime && cursor.getAudioSampleValid(keyAudioSample+1))
			{
				keyAudioSample++;
				keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			}

			seekResult.setVideoStreamPos(new H264StreamPosition(keyAudioSample, kts, keyDataSample));
			// With audio present, the reported key time is the earlier of the audio and key-frame
			// times, so neither track starts late.
			if (ats >= 0)
				seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(keyAudioTimecode), keyTime));
			else
				seekResult.setResultVideoTimecode(keyTime);

			cursor.resetVideoAtEnd();
		}
		else
		{
			// Positions of -1 tell the caller that no key-frame position exists.
			seekResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}
		
		long resultTimecode = 0;
		// With both tracks present, the result is either the video time or the earlier of the
		// audio and video times, chosen by onSeekUseVideoTimecode. The end flags are cleared so
		// playback can continue after a seek from the end.
		if (ats >= 0 && vts >= 0)
		{
			long as = cursor.audioSampleToTimecode(ats);
			as = cursor.audioTimecodeToTimeMillis(as);
			
			long vs = cursor.videoSampleToTimecode(vts);
			vs = cursor.videoTimecodeToTimeMillis(vs);

			if (onSeekUseVideoTimecode)
				resultTimecode = vs;
			else
				resultTimecode = Math.min(as, vs);

			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (vts >= 0)
		{
			long vs = cursor.videoSampleToTimecode(vts);
			resultTimecode = cursor.videoTimecodeToTimeMillis(vs);

			cursor.resetVideoAtEnd();
		}
		else if (ats >= 0)
		{
			long as = cursor.audioSampleToTimecode(ats);
			resultTimecode = cursor.audioTimecodeToTimeMillis(as);

			cursor.resetAudioAtEnd();
		}

		if (dts >= 0)
		{
			cursor.resetDataAtEnd();
		}
		
		// The exact positions are returned as the seek result together with the result time.
		seekResult.setResults(new H264StreamPosition(ats, vts, dts), resultTimecode, 8, 1);
		seekResult.setResultTimecode(resultTimecode);
		seekResult.setSearchTimecode(timecode);

		return seekResult;
    }

	/**
	 * Grows the work buffer only when it is missing or smaller than the chunk size; it never
	 * shrinks.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean allocWorkBuffer = false;
		
		if (chunkWorkBuffer == null)
		{
			allocWorkBuffer = true;
		}
		else if (chunkWorkBuffer.length<chunkSize)
		{
			allocWorkBuffer = true;
		}
		
		if (allocWorkBuffer)
		{
			chunkWorkBuffer = new byte[chunkSize];
		}
	}
	
	/**
	 * Marks the first writeGeneratedKeyFrame call after this one as able to send enhanced seek
	 * commands.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * A client is seek-capable when its version test passes; a stream without a client never is.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}
	
	/**
	 * Prefers the sample description recorded in the read-ahead packet for this sample. It asks
	 * the cursor only when no packet is found, which also triggers read-ahead planning through
	 * getReadAheadPacket.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket hti = getReadAheadPacket(type, sample);
		if (hti != null)
		{
			sampleDesc = hti.getSampleDesc();
		}
		else
		{
			sampleDesc = cursor.getSampleDesc();
		}
		return sampleDesc;
	}

    /**
     * Writes video samples only, as frames with zero or forced timecodes, used to show a frame or
     * run up to a seek target. Outside seek type 4 it stops after one video packet; for type 4 it
     * writes until the video sample passes, or reaches, the seek start sample. Other sample types
     * are skipped without output.
     */
    public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults playlistWriteResults, long[] trackStats, FastPlaySettings fastPlaySettings, boolean isPaused)
	{
		if (container == null)
			return 0;

		int totalSize = 0;
		int packetCount = 0;
		
		// The enhanced seek flag is taken and cleared at once, so only one call per startPlayback
		// can send the commands.
		boolean sendEnhanceSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;

		// The target video sample comes from the seek start position, or is -1 when none is given.
		long seekSample = playlistCursor.getSeekStartStreamPos()==null?-1L:((H264StreamPosition)playlistCursor.getSeekStartStreamPos()).getVideoSample();
		int seekType = playlistCursor.getSeekTarget();
		
		// The forced video timecode is read once and cleared, so later writes fall back to their
		// normal timecodes.
		long forceVideoTC = playlistCursor.getForceVideoTC();
		playlistCursor.setForceVideoTC(-1);
		
		boolean sendSeekFrame = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		// Sets the payload reader to forward reading before the loop.
		videoFileStream.setDirecton(1);

		boolean isFirst = true;
		boolean enhancedSeekResponseSent = false;
		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
				{
					break;
				}

				if (cursor.isAtEnd())
				{
					playlistWriteResults.setHitEnd(true);
					break;
				}
				long timecode = cursor.getTimeMillis();

				chunkHeaderValues[2] = (int)timecode;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long rts = cursor.getSample();
				long desc = getSampleDesc(cursor, rts, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					case 9:
						if (!stream.isReceiveVideo())
							break;

						boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
						// The first frame may carry an absolute timecode of forced time plus the
						// start offset, and the flag is cleared after that. Every other frame gets
						// a relative timecode of 0, so all frames share the forced time.
						if (sendAbsVideoTC)
						{
							chunkHeaderValues[2] = (int)(forceVideoTC+playlistCursor.getStartTCOffset());
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}
						playlistCursor.setLastVideoTC(forceVideoTC);
						playlistCursor.incVideoPacketCount();

						if (isPaused)
						{
							chunkHeaderValues[2] = 0;
						}

						// Before the first frame, an enhanced command with result 0 is sent if the
						// client supports it and the flag was set for this call.
						if (isFirst)
						{
							if (enhancedSeekCapable && sendEnhanceSeek)
								totalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendAbsVideoTC, stream, out, amfVideo, trackStats, chunkSize);
							isFirst = false;
						}

                        // A change of sample description sends the matching AVC configuration
                        // first, unless the playlist cursor already holds the same config. After a
                        // config is sent, the frame's timecode becomes relative 0.
                        if (desc != playlistCursor.getVideoSampleDesc())
                        {
                        	byte[] codecConfig = getVideoCodecConfig(desc);
                        	if (!playlistCursor.compareAndSetVideoCodecConfig(codecConfig))
                        	{
			                	int sent = sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, out, amfVideo, playlistCursor, writeControl, playlistWriteResults, trackStats, isPaused, codecConfig);
    		                	if (sent > 0)
    		                	{
    		                		sendAbsVideoTC = false;
    		                		chunkHeaderValues[2] = 0;
    		                	}
                        	}
                        	playlistCursor.setVideoSampleDesc(desc);
                        }

						// The adjustment timecode minus forced time is added to the composition
						// offset. Example: sample at 5040 ms forced to 5000 ms with offset 80
						// writes 120, so the presentation time stays at 5120 ms.
						int ds1 = directOutput(chunkHeaderValues, rts, sendAbsVideoTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, cursor, false, (timecode - forceVideoTC));
	                	totalSize += ds1;

						playlistWriteResults.incVideoPackets();
						playlistWriteResults.setLastTC(forceVideoTC);

						trackStats[2] += ds1;
						trackStats[3] += 1;
						packetCount++;
						break;
				}

				cursor.moveNextSample();

				// Counting only packets actually written means skipped samples do not end the loop
				// early outside seek type 4.
				if (seekType != 4)
				{
					if (packetCount > 0)
						break;
				}
				else
				{
					long ts = cursor.getVideoSample();
					// With seek frames requested, the result-1 command is sent once when the
					// target sample is reached, and the loop stops only after the cursor moves
					// past it, so the target frame itself is written.
					if (sendSeekFrame)
					{
						if (ts==seekSample && !isFirst && enhancedSeekCapable && sendEnhanceSeek && !enhancedSeekResponseSent)
						{
							totalSize += writeEnhancedCmd(87, 1, 0, false, stream, out, amfVideo, trackStats, chunkSize);
							enhancedSeekResponseSent = true;
						}
						
						if (ts > seekSample)
						{
							break;
						}
					}
					else if (ts >= seekSample)
					{
						break;
					}
				}
			}
		}

		// If frames were written but the result command never went out, it is sent after the loop,
		// so the client always receives one.
		if (!isFirst && enhancedSeekCapable && sendEnhanceSeek && !enhancedSeekResponseSent)
		{
			totalSize += writeEnhancedCmd(87, 1, 0, false, stream, out, amfVideo, trackStats, chunkSize);
		}

		playlistWriteResults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * FLV first byte of a tag: 0x17 for an AVC key frame, 0x27 for an AVC inter frame, audioType
	 * for audio, and 0 for data.
	 */
	public byte getFirstByte(H264Cursor acursor)
	{
		byte firstByte = 0;
		switch (acursor.getCurrentType())
		{
			case 9:
				firstByte = (byte)(acursor.isKeyFrame() ? 0x17 : 0x27);
				break;
			case 8:
				firstByte = (byte)audioType;
				break;
			case 15:
			case 18:
				firstByte = 0;
				break;
		}
		return firstByte;
	}
	
	/**
	 * Sends a two-byte video tag of the command and result values as a complete packet; nothing is
	 * sent when the stream has no client. Its bytes count toward the video statistics.
	 */
	protected int writeEnhancedCmd(int cmd, int result, int timecode, boolean isAbs, IMediaStream stream, OutputStream out, AMFObj amfVideo, long[] trackStats, int chunkSize)
	{
		int ds = 0;
		if (stream.getClient()==null)
			return ds;
		try
		{
			int[] tagHdr = new int[5];
			tagHdr[1] = 0;
			tagHdr[2] = timecode;
			tagHdr[0] = 9;

			byte[] buf = new byte[2];
			buf[0] = (byte)cmd;
			buf[1] = (byte)(0xFF & result);
			
			tagHdr[1] = 2;
			ds = directOutputBuf(tagHdr, isAbs, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, buf);

			trackStats[2] += ds;
			trackStats[3] += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.insert("", 29 * 9)+getContextStr()+JSON.insert("", 437 / 117) + e.toString());
		}
		return ds;
	}

	/**
	 * For video only, sends a five-byte AVC end-of-sequence tag (key frame, packet type 2, zero
	 * composition offset); other types send nothing and return 0.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean isAbs, IMediaStream stream, OutputStream out, AMFObj amfVideo, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults playlistWriteResults, long[] trackStats, boolean isPaused)
	{
		int totalSize = 0;
		switch (type)
		{
			case 9:
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				if (moovAtom != null)
				{
					QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
					if (videoAtom != null)
					{
						QTAtommdia atommdia = videoAtom.getMdiaAtom();
						if (atommdia != null)
						{
							QTAtomminf atomminf = atommdia.getMinfAtom();
							if (atomminf != null)
							{
								QTAtomstbl atomstbl = atomminf.getStblAtom();
								if (atomstbl != null)
								{
									long desc = playlistCursor.getVideoSampleDesc();
									if (desc < 0)
										desc = 0;
									
									AVCCData avccData = atomstbl.getAVCCData((int)desc);
									if (avccData != null)
									{
										avccData.getAvccBytes();
									}
								}
							}
						}
					}
				}

				int chunkSize = playlistCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);

				byte[] buf = new byte[5];
				
				int[] tagHdr = new int[5];
				tagHdr[1] = 0;
				tagHdr[2] = timecode;
				tagHdr[0] = 9;
				buf[0] = 0x17;
				buf[1] = 0x02;
				buf[2] = 0x00;
				buf[3] = 0x00;
				buf[4] = 0x00;
				tagHdr[1] = 5;
				int ds = directOutputBuf(tagHdr, isAbs, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, buf);
				totalSize += ds;
				trackStats[2] += ds;
				trackStats[3] += 1;
			}
			break;
		}

		return totalSize;
	}
	
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] avccBytes = null;

		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
			if (videoAtom != null)
			{
				QTAtommdia atommdia = videoAtom.getMdiaAtom();
				if (atommdia != null)
				{
					QTAtomminf atomminf = atommdia.getMinfAtom();
					if (atomminf != null)
					{
						QTAtomstbl atomstbl = atomminf.getStblAtom();
						if (atomstbl != null)
						{
							AVCCData avccData = atomstbl.getAVCCData((int)sampleDesc);
							if (avccData != null)
							{
								avccBytes = avccData.getAvccBytes();
							}
						}
					}
				}
			}
		}
		return avccBytes;
	}
	
	/**
	 * Sends an AVC sequence header tag: key-frame byte, packet type 0, three zero offset bytes,
	 * then the avcC bytes. A null config sends nothing and returns 0, which lets callers tell
	 * whether the timecode was used.
	 */
	public int sendVideoTrakData(int timecode, boolean isAbs, IMediaStream stream, OutputStream out, AMFObj amfVideo, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults playlistWriteResults, long[] trackStats, boolean isPaused, byte[] codecConfig)
	{
		int totalSize = 0;

		boolean sendOptimizedKEL = false;

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		// The buffer is 5 header bytes plus the config length; a 40-byte avcC gives a 45-byte tag.
		byte[] buf = new byte[5 + (codecConfig==null?0:codecConfig.length)];
		
		int ds = 0;

		int[] tagHdr = new int[5];
		tagHdr[1] = 0;
		tagHdr[2] = timecode;
		tagHdr[0] = 9;

		if (codecConfig != null)
		{
			buf[0] = 0x17;
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x00;
			buf[4] = 0x00;
			System.arraycopy(codecConfig, 0, buf, 5, codecConfig.length);
			tagHdr[1] = 5 + codecConfig.length;
			int packetCount = 1;
			if (sendOptimizedKEL)
			{
				packetCount = 2;
			}
			for (int i=0; i<packetCount; i++)
			{
				ds = directOutputBuf(tagHdr, isAbs, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, buf);
				totalSize += ds;
				trackStats[2] += ds;
				trackStats[3] += 1;
			}
		}
		return totalSize;
	}
	
	/**
	 * Looks up the ESDS decoder-specific bytes for the given sample description of the selected
	 * audio track; returns null when any atom on the path is missing.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] audioconfig = null;

		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
			if (audioAtom != null)
			{
				QTAtommdia atommdia = audioAtom.getMdiaAtom();
				if (atommdia != null)
				{
					QTAtomminf atomminf = atommdia.getMinfAtom();
					if (atomminf != null)
					{
						QTAtomstbl atomstbl = atomminf.getStblAtom();
						if (atomstbl != null)
						{
							ESDSData esdsData  = atomstbl.getESDSData((int)sampleDesc);
							if (esdsData != null)
								audioconfig = esdsData.specData;
						}
					}
				}
			}
		}
		return audioconfig;
	}
	
	/**
	 * Sends an AAC sequence header tag (0xAF, packet type 0, then the config bytes) as a complete
	 * packet, counting it as audio. A null config sends nothing.
	 */
	public int sendAudioTrakData(int timecode, boolean isAbs, IMediaStream stream, OutputStream out, AMFObj amfAudio, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults playlistWriteResults, long[] trackStats, boolean isPaused, byte[] audioConfig)
	{
		if (audioConfig != null)
		{
			int chunkSize = playlistCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);
			int[] tagHdr = new int[5];
			tagHdr[1] = 0;
			tagHdr[2] = timecode;
			tagHdr[0] = 8;
			byte[] buf = new byte[2 + audioConfig.length];
			buf[0] = (byte)0xAF;
			buf[1] = 0x00;
			System.arraycopy(audioConfig, 0, buf, 2, audioConfig.length);
			tagHdr[1] = 2 + audioConfig.length;
			int ds = directOutputBuf(tagHdr, isAbs, stream.getSrc(), out, amfAudio, chunkWorkBuffer, chunkSize, buf);
			trackStats[0] += ds;
			trackStats[1] += 1;
			return ds;
		}
		return 0;
	}

    /**
     * A null fast-play setting, or a negative direction, uses the normal forward writer; a
     * non-negative direction uses the fast-play writer.
     */
    public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults playlistWriteResults, long[] trackStats, FastPlaySettings fastPlaySettings, boolean isPaused)
	{
		if (container == null)
			return 0;

		if (fastPlaySettings==null)
		{
			return writePackets(stream, out, amfAudio, amfVideo, amfData, playlistCursor, writeControl, playlistWriteResults, trackStats, isPaused);
		}
		else if (fastPlaySettings.getDirection() >= 0)			
		{
			return writePacketsFastPlay(stream, out, amfAudio, amfVideo, amfData, playlistCursor, writeControl, playlistWriteResults, trackStats, fastPlaySettings, isPaused);
		}
		else
		{
			return writePackets(stream, out, amfAudio, amfVideo, amfData, playlistCursor, writeControl, playlistWriteResults, trackStats, isPaused);
		}
	}

	/**
	 * Writes samples in file order from the cursor until the end, a break request or the end
	 * timecode. With no end timecode it writes one short burst that stops once a video packet is
	 * written or after 21 packets. Audio, video and data get absolute or relative timecodes from
	 * the playlist cursor.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults playlistWriteResults, long[] trackStats, boolean isPaused)
	{
		int totalSize = 0;
		boolean hasVideoPacket = false;
		int packetCount = 0;
                
		long endTimecode = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
				{
					break;
				}
	
				if (cursor.isAtEnd())
				{
					playlistWriteResults.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
		
				long rts = cursor.getSample();
				long desc = getSampleDesc(cursor, rts, chunkHeaderValues[0]);
					
				// The timecode is treated as unsigned 32-bit, so a wrapped int value still
				// compares correctly against the end time.
				long ts = chunkHeaderValues[2] & 0xFFFFFFFFL;

				// A sample at or past the end timecode stops the loop before it is written,
				// leaving the cursor on that sample for the next call.
				if (endTimecode > 0 && ts >= endTimecode)
					break;
					
				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						// Audio is skipped when the stream does not receive it or the write
						// control filters it; the cursor still moves on past it.
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;

						boolean sendAbsAudioTC = playlistCursor.isSendAbsAudioTC();
						// The first audio packet after a reset carries an absolute time of sample
						// time plus start offset; a negative result drops the sample. Later
						// packets carry the delta from the last audio time, for example 1040 -
						// 1000 = 40.
						if (playlistCursor.isSendAbsAudioTC())
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							playlistCursor.setSendAbsAudioTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (ts - playlistCursor.getLastAudioTC() & 0xFFFFFFFFL);
						}

						if (chunkHeaderValues[2] >= 0)
						{
							if (isPaused)
							{
								chunkHeaderValues[2] = 0;
							}

                            // A changed sample description sends the matching AAC config first
                            // when the cursor does not already hold it. After a config is sent,
                            // the audio packet gets a relative 0 timecode.
                            if (desc != playlistCursor.getAudioSampleDesc())
                            {
                            	byte[] codecConfig = getAudioCodecConfig(desc);
                            	if (!playlistCursor.compareAndSetAudioCodecConfig(codecConfig))
                            	{
	    			                int sent = sendAudioTrakData(chunkHeaderValues[2], sendAbsAudioTC, stream, out, amfAudio, playlistCursor, writeControl, playlistWriteResults, trackStats, isPaused, codecConfig);
	        		                if (sent > 0)
	        		                {
	        		                	sendAbsAudioTC = false;
	        		                	chunkHeaderValues[2] = 0;
	        		                }
    		                    }
                            	playlistCursor.setAudioSampleDesc(desc);
                            }

							playlistCursor.setLastAudioTC(ts);
                            playlistCursor.incAudioPacketCount();

							int ds = directOutput(chunkHeaderValues, rts, sendAbsAudioTC, stream.getSrc(), out, amfAudio, chunkWorkBuffer, chunkSize, cursor, false);
							totalSize += ds;
                			playlistWriteResults.incAudioPackets();
							trackStats[0] += ds;
							trackStats[1] += 1;
						}
						break;
					}
					case 9:
					{
						// Video is still processed for AVC streams that do not receive video, so
						// header-only tags are sent and timing is kept.
						if (!stream.isReceiveVideo() && videoCodec != 7)
							break;
							
						// While a key frame is awaited, inter frames are dropped until a frame of
						// type 1 arrives.
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							playlistCursor.setWaitForKeyFrame(false);
						}

						boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
						// An absolute video time uses the forced video time when one is set,
						// otherwise the sample time, each plus the start offset; the forced time
						// also becomes the time recorded as last video time.
						if (playlistCursor.isSendAbsVideoTC())
						{
							long forceVideoTC = playlistCursor.getForceVideoTC();
							if (forceVideoTC >= 0)
							{
								chunkHeaderValues[2] = (int)(forceVideoTC+playlistCursor.getStartTCOffset());
								ts = forceVideoTC;
							}
							else
							{
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
							}
							if (chunkHeaderValues[2] < 0)
								break;
							playlistCursor.setForceVideoTC(-1);
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (ts - playlistCursor.getLastVideoTC() & 0xFFFFFFFFL);
						}

						// Frames rejected by the write control are not sent, but their size and
						// count are added to statistics slots 6 and 7.
						boolean isNotFiltered = writeControl.testVideoFrame(chunkHeaderValues[3]);
						if (chunkHeaderValues[2] >= 0 && isNotFiltered)
						{
							if (isPaused)
							{
								chunkHeaderValues[2] = 0;
							}

                            if (desc != playlistCursor.getVideoSampleDesc())
                            {
                            	byte[] codecConfig = getVideoCodecConfig(desc);
                            	if (!playlistCursor.compareAndSetVideoCodecConfig(codecConfig))
                            	{
    			                	int sent = sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, out, amfVideo, playlistCursor, writeControl, playlistWriteResults, trackStats, isPaused, codecConfig);
        		                	if (sent > 0)
        		                	{
        		                		sendAbsVideoTC = false;
        		                		chunkHeaderValues[2] = 0;
        		                	}
                            		totalSize += sent;
	                			}
                            	playlistCursor.setVideoSampleDesc(desc);
                            }

							playlistCursor.setLastVideoTC(ts);
                            playlistCursor.incVideoPacketCount();

							// An AVC stream that does not receive video gets only the tag header,
							// with no sample bytes.
							boolean sendHeaderOnly = !stream.isReceiveVideo() && videoCodec == 7;
							int ds = directOutput(chunkHeaderValues, rts, sendAbsVideoTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, cursor, sendHeaderOnly);
							totalSize += ds;
							playlistWriteResults.incVideoPackets();

							// last video sample: send an additional header-only packet
							if (videoSampleCount>0 && rts == videoSampleCount-1)
							{
								// Example: with 300 video samples, sample 299 is followed by a
								// second tag with the same timecode carrying only the five header
								// bytes.
								totalSize += directOutput(chunkHeaderValues, rts, sendAbsVideoTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, cursor, true);
	                			playlistWriteResults.incVideoPackets();
							}

							hasVideoPacket = true;
							trackStats[2] += ds;
							trackStats[3] += 1;
							break;
						}
						if (!isNotFiltered)
						{
							trackStats[6] += chunkHeaderValues[1];
							trackStats[7] += 1;
	                	}
	                	break;
					}
					case 15:
					case 18:
					{
						// The data sample already merged into the metadata is skipped.
						if (onMetadataSample>=0)
						{
							if (rts==onMetadataSample)
								break;
						}

						boolean sendAbsBroadcastTC = playlistCursor.isSendAbsBroadcastTC();
						if (playlistCursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							playlistCursor.setSendAbsBroadcastTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (ts - playlistCursor.getLastBroadcastTC() & 0xFFFFFFFFL);
						}

						playlistCursor.setLastBroadcastTC(ts);
						playlistCursor.incDataPacketCount();

						if (isPaused)
						{
							chunkHeaderValues[2] = 0;
						}

						int ds = directOutput(chunkHeaderValues, rts, sendAbsBroadcastTC, stream.getSrc(), out, amfData, chunkWorkBuffer, chunkSize, cursor, false);
						totalSize += ds;
						trackStats[4] += ds;
						trackStats[5] += 1;
						break;
					}
				}
	
				// Every sample read, written or skipped counts toward packetCount and sets the
				// last timecode.
				playlistWriteResults.setLastTC(ts);
					
				packetCount++;
				this.cursor.moveNextSample();
	
				// With no end timecode, writing continues only until a video packet is written or
				// 21 samples have been handled; otherwise it continues until a sample reaches the
				// end timecode.
				if (endTimecode == 0)
				{
					if (!hasVideoPacket && packetCount <= 20)
					{
						continue;
					}
					break;
				}
				else if (ts >= endTimecode)
				{
					break;
				}
			}
		}

		playlistWriteResults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Writes key frames and data at a sped-up pace, moving forward or backward through the file.
	 * Video timecodes are the distance from the start time divided by the multiplier; audio
	 * samples produce no output.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults playlistWriteResults, long[] trackStats, FastPlaySettings fastPlaySettings, boolean isPaused)
	{
		int totalSize = 0;
		boolean hasVideoPacket = false;

		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		Math.round(1000.0 / fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();
	
		videoFileStream.setDirecton(direction);

		// Backward play clears both playlist-cursor frame flags before any frame is written.
		if (direction < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		long endTimecode = writeControl.getMaxTC();

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
				{
					break;
				}

				if (cursor.isAtEnd())
				{
					playlistWriteResults.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
		
				long rts = cursor.getSample();
				long desc = getSampleDesc(cursor, rts, chunkHeaderValues[0]);
					
				long ts = chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (endTimecode > 0 && ts >= endTimecode)
					break;
					
				switch (chunkHeaderValues[0])
				{
					case 9:
						{
							int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
									
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (frameType != 1)
									break;
								playlistCursor.setWaitForKeyFrame(false);
							}
								
							boolean sendFrame = true;
							boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
							boolean isAbsTC = playlistCursor.isSendAbsVideoTC();
							if (sendAbsVideoTC)
							{
								long forceVideoTC = playlistCursor.getForceVideoTC();
								if (forceVideoTC >= 0)
								{
									chunkHeaderValues[2] = (int)(forceVideoTC+playlistCursor.getStartTCOffset());
									ts = forceVideoTC;
								}
								else
								{
									chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
								}
								if (chunkHeaderValues[2] < 0)
									break;
								playlistCursor.setForceVideoTC(-1);
								playlistCursor.setSendAbsVideoTC(false);
								playlistCursor.setLastVideoFastTC(ts);
							}
							else
							{
								// The delta is the scaled distance from the start time minus the
								// time already advanced. Example: start 10000, multiplier 4, last
								// fast time 10000, key frame at 12000 gives round(2000 / 4) - 0 =
								// 500.
								long adjustedTimeCode = playlistCursor.getLastVideoFastTC() - startTC;
								long adjustedDelta = Math.round(Math.abs(startTC - ts) / multiplier) - adjustedTimeCode;
								// only key frames are sent while fast playing
								sendFrame = frameType == 1;
								if (sendFrame)
								{
									chunkHeaderValues[2] = (int) (adjustedDelta & 0xFFFFFFFFL);
									playlistCursor.incLastVideoFastTC(adjustedDelta);
								}
							}

							if (sendFrame)
							{
								if (isPaused)
								{
									chunkHeaderValues[2] = 0;
								}

								if (desc != playlistCursor.getVideoSampleDesc())
								{
                                	byte[] codecConfig = getVideoCodecConfig(desc);
                                	if (!playlistCursor.compareAndSetVideoCodecConfig(codecConfig))
                                	{
        			                	int sent = sendVideoTrakData(chunkHeaderValues[2], isAbsTC, stream, out, amfVideo, playlistCursor, writeControl, playlistWriteResults, trackStats, isPaused, codecConfig);
            		                	if (sent > 0)
            		                	{
            		                		isAbsTC = false;
            		                		chunkHeaderValues[2] = 0;
            		                	}
                                	}
                                	playlistCursor.setVideoSampleDesc(desc);
                                }

								playlistCursor.setLastVideoTC(ts);
                    			playlistCursor.incVideoPacketCount();

								int ds = directOutput(chunkHeaderValues, rts, isAbsTC, stream.getSrc(), out, amfVideo, chunkWorkBuffer, chunkSize, cursor, false);
								totalSize += ds;
								hasVideoPacket = true;
								trackStats[2] += ds;
								trackStats[3] += 1;
								playlistWriteResults.incVideoPackets();

								// Forward play marks the frame flags after each sent frame, and
								// clears them after skipped frames further down.
								if (direction > 0)
								{
									playlistCursor.setVideoCanPFrame(true);
									if (frameType == 1)
										playlistCursor.setVideoCanDFrame(true);
								}
								break;
							}

							if (direction > 0)
							{
								playlistCursor.setVideoCanPFrame(false);
								if (frameType == 1)
									playlistCursor.setVideoCanDFrame(false);
							}
						}
						break;
					case 15:
					case 18:
						if (onMetadataSample>=0)
						{
							if (rts==onMetadataSample)
								break;
						}

						// Data packets always use an absolute timecode: the sample time plus start
						// offset, passed through calcTCAdj. Samples that end up negative are
						// dropped.
						boolean sendAbsBroadcastTC = true;
						long ets = (chunkHeaderValues[2] & 0xFFFFFFFFL) + playlistCursor.getStartTCOffset();
						if (ets < 0)
							break;
						chunkHeaderValues[2] = (int) (playlistCursor.calcTCAdj(ets) & 0xFFFFFFFFL);

						if (isPaused)
						{
							chunkHeaderValues[2] = 0;
						}

						int amf_ds = directOutput(chunkHeaderValues, rts, sendAbsBroadcastTC, stream.getSrc(), out, amfData, chunkWorkBuffer, chunkSize, cursor, false);
						totalSize += amf_ds;
						playlistCursor.setLastBroadcastTC(ts);
						playlistCursor.incDataPacketCount();
						trackStats[4] += amf_ds;
						trackStats[5] += 1;
						break;
				}
	
				playlistWriteResults.setLastTC(ts);
					
				// The cursor moves backward or forward according to the play direction.
				if (direction < 0)
				{
					this.cursor.movePrevSample();
				}
				else
				{
					this.cursor.moveNextSample();
				}

				// Keeps going until a video packet is written; with an end timecode, keeps going
				// while the adjusted time is still before it.
				if (!hasVideoPacket || (endTimecode != 0 && playlistCursor.calcTCAdj(ts) < endTimecode))
				{
					continue;
				}
				break;
			}
		}

		playlistWriteResults.setTotalSize(totalSize);
		return totalSize;
	}
    
	protected int directOutput(int[] dat, long rts, boolean sendAbsRTC, int streamSrc, OutputStream out, AMFObj amfAudio, byte[] workBuffer, int chunkSize, H264Cursor cursor, boolean justHeader)
	{
		return directOutput(dat, rts, sendAbsRTC, streamSrc, out, amfAudio, workBuffer, chunkSize, cursor, justHeader, 0);
	}

	/**
	 * Writes one sample as a tag: payload from the read-ahead packet, tag-header bytes built from
	 * the cursor, split into chunks of chunkSize. Session outputs (protocol 4) get a WOWZ header;
	 * all others get RTMP-style chunk headers. Returns the bytes written, counting payload and
	 * header bytes.
	 */
	protected int directOutput(int[] dat, long rts, boolean sendAbsRTC, int streamSrc, OutputStream out, AMFObj amfAudio, byte[] workBuffer, int chunkSize, H264Cursor cursor, boolean justHeader, long timecodeAdjustment)
	{
		int totalSize = 0;
		
		try
		{
			long rttime = dat[2] & 0xFFFFFFFFL;
			int rttype = dat[0];
			int rtsize = 0;

			byte[] rdata = null;
			int roffset = 0;
		    // Without a read-ahead packet, the payload size stays 0 and only the tag-header bytes
		    // are sent.
		    H264ReadAheadPacket hti = getReadAheadPacket(rttype, rts);
		    if (hti != null)
		    {
		    	rdata = hti.getBuffer();
		    	roffset = hti.getBufferOffet();
		    	
		    	int size = (int)hti.getSize();

		    	// A data payload starting with a zero byte is sent as type 15 instead of 18.
		    	if (size>0 && (rttype==18 || rttype==15) && rdata[roffset]==0)
					rttype=15;
		    	rtsize = size;
		    }
			
			// Header-only mode keeps the tag-header bytes but sends no sample bytes.
			if (justHeader)
				rtsize = 0;
	    	dat[1] = rtsize;

			int rdataHdrSize = 0;
	    	// Audio gets audioExtraSize header bytes and video gets 5 (first byte, packet type 1,
	    	// three-byte composition offset); data gets none.
	    	if (rttype==8)
	    	{
	    		rdataHdrSize = audioExtraSize;
			}
			else if (rttype==9)
			{
				rdataHdrSize = 5;
			}
			
		    int fileSize = rtsize + rdataHdrSize;
	        
		    int protocol = IFasterByteArrayOutputStream.getProtocol(out);
		    int streamId = amfAudio.getId();
		    // A new channel forces an absolute timecode for its first packet, and the flag is
		    // cleared so later packets can be relative.
		    boolean downloadStreamOffsetSendAbs = amfAudio.isNew();

	        sendAbsRTC = sendAbsRTC | downloadStreamOffsetSendAbs;
	        
			amfAudio.setNew(false);

			if (protocol==4)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = streamId;
				wowzHeader.timecode = rttime;
				wowzHeader.isTimecodeAbs = sendAbsRTC;
				wowzHeader.size = fileSize;
				wowzHeader.type = rttype;
				wowzHeader.src = streamSrc;
				wowzHeader.updateFlags();
				amfAudio.setSize(fileSize);
				amfAudio.setType(rttype);
				amfAudio.setTimecode(rttime);
				amfAudio.setLastSentAbsTimecode(downloadStreamOffsetSendAbs);
				amfAudio.setSrc(streamSrc);

				totalSize += session.sendStart(out);
				totalSize += session.writeHeader(out, wowzHeader);
				
				if (fileSize>0)
				{
					int rttsize = fileSize;
					int rtdsize = 0;
					boolean sendFirstByte = true;
					
					int hasRead = 0;
				    
					// The tag-header bytes count toward the total size, so the first chunk carries
					// fewer sample bytes. Example: chunk size 128 and a 300-byte video sample give
					// size 305, sent as chunks of 128 (5 + 123), 128 and 49.
					do
					{
						hasRead = chunkSize;
						if (hasRead>(rttsize-rtdsize))
							hasRead = rttsize-rtdsize;
						
						try
						{
							if (rdataHdrSize>0 && sendFirstByte)
							{
								workBuffer[0] = getFirstByte(cursor);
								workBuffer[1] = 1;
								if (rdataHdrSize>=5 && cursor.getCurrentType()==9)
								{
									// The composition offset plus the adjustment is written as a
									// 24-bit big-endian value.
									int ctts = (int)(cursor.getCTTSMillis() + timecodeAdjustment);
									workBuffer[2] = (byte)(ctts>>16 & 0xFF);
									workBuffer[3] = (byte)(ctts>>8 & 0xFF);
									workBuffer[4] = (byte)(ctts & 0xFF);
								}
								
								out.write(workBuffer, 0, rdataHdrSize);
							}

							if (rdata!=null)
							{
								int rdsize = hasRead;
						    	if (sendFirstByte)
						    		rdsize = hasRead-rdataHdrSize;

							    out.write(rdata, roffset, rdsize);
								roffset += rdsize;
							}
				    		sendFirstByte = false;
						}
						catch (Exception e)
						{
							// A failing write is logged at most once every 3000 ms. The loop still
							// counts the chunk and continues, so it always ends when the full size
							// is counted.
							long ctm = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || (ctm - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.insert("", 321 / 71) +getContextStr()+Base64.replace(-40 - 15, "")+ e.toString());
								e.printStackTrace();
								reportDirectOutputError= ctm;
							}
						}
	
						totalSize += hasRead;
						rtdsize += hasRead;
					}
					while (rtdsize!=rttsize);
				}
				
				totalSize += session.sendStop(out);
			}
			else
			{
				// Builds the first chunk header in the work buffer: chunk id, 24-bit timestamp,
				// 24-bit length, type, then optionally a 4-byte little-endian message stream id.
				// The indices go up to 11, so the chunk size must be at least 12.
				int hdsize = 0;
	
				workBuffer[0] = (byte)(0xFF & streamId);
	
				boolean isLong = false;
				// Timestamps of 0xFFFFFF or more put 0xFFFFFF in the header and the full value in
				// 4 extra bytes. Example: 20,000,000 ms uses the extended form.
				if (rttime>=0x00FFFFFF)
				{
					isLong = true;
					
					workBuffer[1] = (byte)0xFF;
					workBuffer[2] = (byte)0xFF;
					workBuffer[3] = (byte)0xFF;
				}
				else
				{
					workBuffer[1] = (byte)(0xFF & (rttime>>16));
					workBuffer[2] = (byte)(0xFF & (rttime>>8));
					workBuffer[3] = (byte)(0xFF & rttime);
				}
				
				workBuffer[4] = (byte)(0xFF & (fileSize>>16));
				workBuffer[5] = (byte)(0xFF & (fileSize>>8));
				workBuffer[6] = (byte)(0xFF & fileSize);
				workBuffer[7] = (byte)rttype;
				hdsize+=8;
	
				amfAudio.setSize(fileSize);
				amfAudio.setType(rttype);
				amfAudio.setTimecode(rttime);
	
				// The stream id is added for absolute timecodes or when the source differs from
				// the last one sent, making a 12-byte type-0 header. Otherwise an 8-byte header
				// with type-1 bits 0x40 is sent, carrying the caller's delta.
				if (sendAbsRTC || amfAudio.getSrc() != streamSrc)
				{
					workBuffer[8] = (byte)(0xFF & streamSrc);
					workBuffer[9] = (byte)(0xFF & (streamSrc>>8));
					workBuffer[10] = (byte)(0xFF & (streamSrc>>16));
					workBuffer[11] = (byte)(0xFF & (streamSrc>>24));
					hdsize+=4;
					amfAudio.setSrc(streamSrc);
				}

				// Chunk ids of 64 and up use a two-byte basic header, or three bytes when id - 64
				// exceeds 255. Example: id 70 is written as 0x40 then 6 for a type-1 header. The
				// rest is copied from index 1 of the work buffer, skipping the one-byte id.
				if (streamId>=0x40)
				{
					int extId = streamId-0x40;
					int hi = extId>255 ? 3 : 2;
					byte[] ba = new byte[hi];
					if (hdsize<12)
						ba[0] = (byte)(0x40 + (hi - 2));
					ba[1] = (byte)(0xFF & extId);
					if (hi==3)
						ba[2] = (byte)(0xFF & (extId>>8));
					out.write(ba, 0, hi);
					out.write(workBuffer, 1, hdsize-1);
					totalSize += hdsize+1;
				}
				else
				{
					// For ids below 64, the type-1 bits are added to the single id byte only when
					// no stream id was written.
					if (hdsize<12)
						workBuffer[0] |= 0x40;
	
					out.write(workBuffer, 0, hdsize);
					totalSize += hdsize;
				}

				// The extended timestamp follows the header and is repeated after every
				// continuation chunk header below.
				if (isLong)
				{
					workBuffer[0] = (byte)(0xFF & (rttime>>24));
					workBuffer[1] = (byte)(0xFF & (rttime>>16));
					workBuffer[2] = (byte)(0xFF & (rttime>>8));
					workBuffer[3] = (byte)(0xFF & rttime);
	
					out.write(workBuffer, 0, 4);
					totalSize += 4;
				}
	
				boolean sendFirstByte = true;
				if (fileSize>0)
				{
					int rttsize = fileSize;
					int rtdsize = 0;
					
					int hasRead = 0;
				    
					do
					{
						// Every chunk after the first starts with a type-3 (0xC0) header on the
						// same chunk id, plus the extended timestamp when needed.
						if (rtdsize>0)
						{
							if (streamId>=0x40)
							{
								int extId = streamId-0x40;
								int hi = extId>255 ? 3 : 2;
								workBuffer[0] = (byte)(0xC0 + (hi - 2));
								workBuffer[1] = (byte)(0xFF & extId);
								if (hi==3)
									workBuffer[2] = (byte)(0xFF & (extId>>8));
								out.write(workBuffer, 0, hi);
								totalSize += hi;
							}
							else
							{
								workBuffer[0] = (byte)(0xFF & streamId | 0xC0);
								out.write(workBuffer, 0, 1);
								totalSize += 1;
							}
		
							if (isLong)
							{
								workBuffer[0] = (byte)(0xFF & (rttime>>24));
								workBuffer[1] = (byte)(0xFF & (rttime>>16));
								workBuffer[2] = (byte)(0xFF & (rttime>>8));
								workBuffer[3] = (byte)(0xFF & rttime);
				
								out.write(workBuffer, 0, 4);
								totalSize += 4;
							}
						}

						hasRead = chunkSize;
						if (hasRead>(rttsize-rtdsize))
							hasRead = rttsize-rtdsize;
						
						try
						{
							// The work buffer is reused for the tag-header bytes, which is
							// possible only because the chunk header was already written out.
							if (rdataHdrSize>0 && sendFirstByte)
							{
								workBuffer[0] = getFirstByte(cursor);
								workBuffer[1] = 1;
								if (rdataHdrSize>=5 && cursor.getCurrentType()==9)
								{
									int ctts = (int)(cursor.getCTTSMillis() + timecodeAdjustment);
									workBuffer[2] = (byte)(ctts>>16 & 0xFF);
									workBuffer[3] = (byte)(ctts>>8 & 0xFF);
									workBuffer[4] = (byte)(ctts & 0xFF);
								}
								
								out.write(workBuffer, 0, rdataHdrSize);
							}

							if (rdata!=null)
							{
								int rdsize = hasRead;
						    	if (sendFirstByte)
						    		rdsize = hasRead-rdataHdrSize;

							    out.write(rdata, roffset, rdsize);
								roffset += rdsize;
							}
				    		sendFirstByte = false;
						}
						catch (Exception e)
						{
							long ctm = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || (ctm - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.replace(25 * 51, "") +getContextStr()+JSON.insert("", 6 + 29)+ e.toString());
								e.printStackTrace();
								reportDirectOutputError= ctm;
							}
						}
	
						totalSize += hasRead;
						rtdsize += hasRead;
					}
					while (rtdsize!=rttsize);
				}
			}
		}
		catch (Exception e)
		{
			// Errors outside the chunk loop are throttled in the same way, and the bytes counted
			// so far are returned.
			long ctm = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || (ctm - reportDirectOutputError) >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.insert("", 17 * 39) +getContextStr()+JSON.insert("", 127 + 50)+ e.toString());
				e.printStackTrace();
				reportDirectOutputError= ctm;
			}
		}
		return totalSize;
	}
	
	/**
	 * Same framing as directOutput, but the complete payload is given in rdata with its size in
	 * dat[1]; no tag-header bytes are added and no read-ahead packet is used.
	 */
	protected int directOutputBuf(int[] dat, boolean sendAbsRTC, int streamSrc, OutputStream out, AMFObj amfAudio, byte[] workBuffer, int chunkSize, byte[] rdata)
	{
		int totalSize = 0;
		
		try
		{
			long rttime = dat[2] & 0xFFFFFFFFL;
			int fileSize = dat[1];
			int rttype = dat[0];
	        
		    int protocol = IFasterByteArrayOutputStream.getProtocol(out);
		    int streamId = amfAudio.getId();
		    boolean downloadStreamOffsetSendAbs = amfAudio.isNew();

	        sendAbsRTC = sendAbsRTC | downloadStreamOffsetSendAbs;
	        
			amfAudio.setNew(false);

			if (protocol==4)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = streamId;
				wowzHeader.timecode = rttime;
				wowzHeader.isTimecodeAbs = sendAbsRTC;
				wowzHeader.size = fileSize;
				wowzHeader.type = rttype;
				wowzHeader.src = streamSrc;
				wowzHeader.updateFlags();
				amfAudio.setSize(fileSize);
				amfAudio.setType(rttype);
				amfAudio.setTimecode(rttime);
				amfAudio.setLastSentAbsTimecode(downloadStreamOffsetSendAbs);
				amfAudio.setSrc(streamSrc);

				totalSize += session.sendStart(out);
				totalSize += session.writeHeader(out, wowzHeader);
				
				if (fileSize>0)
				{
					// For session outputs, the whole payload is written in one call without
					// chunking.
					out.write(rdata, 0, fileSize);
					totalSize += fileSize;
				}
				
				totalSize += session.sendStop(out);
			}
			else
			{
				int hdsize = 0;
	
				workBuffer[0] = (byte)(0xFF & streamId);
	
				boolean isLong = false;
				if (rttime>=0x00FFFFFF)
				{
					isLong = true;
					
					workBuffer[1] = (byte)0xFF;
					workBuffer[2] = (byte)0xFF;
					workBuffer[3] = (byte)0xFF;
				}
				else
				{
					workBuffer[1] = (byte)(0xFF & (rttime>>16));
					workBuffer[2] = (byte)(0xFF & (rttime>>8));
					workBuffer[3] = (byte)(0xFF & rttime);
				}
				
				workBuffer[4] = (byte)(0xFF & (fileSize>>16));
				workBuffer[5] = (byte)(0xFF & (fileSize>>8));
				workBuffer[6] = (byte)(0xFF & fileSize);
				workBuffer[7] = (byte)rttype;
				hdsize+=8;
	
				amfAudio.setSize(fileSize);
				amfAudio.setType(rttype);
				amfAudio.setTimecode(rttime);
	
				if (sendAbsRTC || amfAudio.getSrc() != streamSrc)
				{
					workBuffer[8] = (byte)(0xFF & streamSrc);
					workBuffer[9] = (byte)(0xFF & (streamSrc>>8));
					workBuffer[10] = (byte)(0xFF & (streamSrc>>16));
					workBuffer[11] = (byte)(0xFF & (streamSrc>>24));
					hdsize+=4;
					amfAudio.setSrc(streamSrc);
				}

				if (streamId>=0x40)
				{
					int extId = streamId-0x40;
					int hi = extId>255 ? 3 : 2;
					byte[] ba = new byte[hi];
					if (hdsize<12)
						ba[0] = (byte)(0x40 + (hi - 2));
					ba[1] = (byte)(0xFF & extId);
					if (hi==3)
						ba[2] = (byte)(0xFF & (extId>>8));
					out.write(ba, 0, hi);
					out.write(workBuffer, 1, hdsize-1);
					totalSize += hdsize+1;
				}
				else
				{
					if (hdsize<12)
						workBuffer[0] |= 0x40;
	
					out.write(workBuffer, 0, hdsize);
					totalSize += hdsize;
				}

				if (isLong)
				{
					workBuffer[0] = (byte)(0xFF & (rttime>>24));
					workBuffer[1] = (byte)(0xFF & (rttime>>16));
					workBuffer[2] = (byte)(0xFF & (rttime>>8));
					workBuffer[3] = (byte)(0xFF & rttime);
	
					out.write(workBuffer, 0, 4);
					totalSize += 4;
				}
	
				if (fileSize>0)
				{
					int rttsize = fileSize;
					int rtdsize = 0;
					
					int hasRead = 0;
	
					do
					{
						if (rtdsize>0)
						{
							if (streamId>=0x40)
							{
								int extId = streamId-0x40;
								int hi = extId>255 ? 3 : 2;
								workBuffer[0] = (byte)(0xC0 + (hi - 2));
								workBuffer[1] = (byte)(0xFF & extId);
								if (hi==3)
									workBuffer[2] = (byte)(0xFF & (extId>>8));
								out.write(workBuffer, 0, hi);
								totalSize += hi;
							}
							else
							{
								workBuffer[0] = (byte)(0xFF & streamId | 0xC0);
								out.write(workBuffer, 0, 1);
								totalSize += 1;
							}
		
							if (isLong)
							{
								workBuffer[0] = (byte)(0xFF & (rttime>>24));
								workBuffer[1] = (byte)(0xFF & (rttime>>16));
								workBuffer[2] = (byte)(0xFF & (rttime>>8));
								workBuffer[3] = (byte)(0xFF & rttime);
				
								out.write(workBuffer, 0, 4);
								totalSize += 4;
							}
						}

						hasRead = chunkSize;
						if (hasRead>(rttsize-rtdsize))
							hasRead = rttsize-rtdsize;
						
						try
						{
						    // Each chunk copies from rdata at the offset already sent, so rdata
						    // must hold at least dat[1] bytes.
						    out.write(rdata, rtdsize, hasRead);
						}
						catch (Exception e)
						{
							long ctm = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || (ctm - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.replace(38 - -31, "") +getContextStr()+JSON.insert("", 6 - 14)+ e.toString());
								reportDirectOutputError= ctm;
							}
						}
	
						totalSize += hasRead;
						rtdsize += hasRead;
					}
					while (rtdsize!=rttsize);
				}
			}
		}
		catch (Exception e)
		{
			long ctm = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || (ctm - reportDirectOutputError) >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.insert("", -46 - 50) +getContextStr()+Base64.replace(18 - -50, "")+ e.toString());
				e.printStackTrace();
				reportDirectOutputError= ctm;
			}
		}
		return totalSize;
	}

	/**
	 * Logs every sample whose size is zero or at least bufferSize, walking a separate cursor so
	 * playback is not moved, then logs the number of samples visited. Requires an open container.
	 */
	public void debugPackets(int bufferSize)
	{	    	
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak videoAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataAtom = container.getMoovAtom().getDataTrack(trackIndexData);
		
		H264Cursor debugCursor = new H264Cursor(videoAtom, audioAtom, dataAtom, 1);

		int count = 0;
		while (true)
		{
    		int size = (int) debugCursor.getSize();
    		debugCursor.getTimeMillis();
    		if (size<=0 || size>=bufferSize)
    		{
				logger.info(JSON.insert("", 356 / 116)+size+""+bufferSize);
    		}
    		
			debugCursor.moveNextSample();
			if (debugCursor.isAtEnd())
				break;
			count++;
		}

		logger.info(Base64.replace(23 - 50, "")+count);
	}

	/**
	 * Plans the next read-ahead request: it positions the planning cursor after the previous
	 * request, or at the main cursor when there is none. It then collects packets until their
	 * total size passes readAheadSize or the file ends, and schedules the request on the virtual
	 * host's IO scheduler. Returns null when the planning cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest previousRequest)
	{
		H264ReadAheadRequest request = null;

		QTAtommoov moovAtom = container.getMoovAtom();

		QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomtrak dataAtom = moovAtom.getDataTrack(trackIndexData);

		// The planning cursor is created once; with captions it is caption-aware and also becomes
		// the data converter for new requests.
		if (cursorReadAhead == null)
		{
			if (captionProvider == null)
			{
				cursorReadAhead = new H264Cursor(videoAtom, audioAtom, dataAtom);
			}
			else
			{
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoAtom, audioAtom);
				dataDataToAMFHandler = (IQTDataDataToAMF)cursorReadAhead;
			}
		}
		if (previousRequest != null)
		{
			cursorReadAhead.setCurrentPosition(previousRequest.getCursorPosition());
		}
		else
		{
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		}
		
		if (!cursorReadAhead.isAtEnd())
		{
			// Recycled requests are cleared and reused; only new requests get the data track and
			// converter set here.
			if (readAheadCache.size() > 0)
			{
				request = readAheadCache.remove(0);
				request.clear();
			}
			else
			{
				request = new H264ReadAheadRequest();
				request.setDataTrack(dataAtom);
				request.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			request.setFileStream(videoFileStream);
			request.setReadAheadTrigger(readAheadTrigger);
			
			long requestSize = 0;
			do
			{
				long rtsize = cursorReadAhead.getSize();
				int rttype = cursorReadAhead.getCurrentType();
				long rtsample = cursorReadAhead.getSample();
				long rtdesc = cursorReadAhead.getSampleDesc();
				
				request.addPacket(rttype, rtsample, cursorReadAhead.getFileLoc(), rtsize, rtdesc);
					
				requestSize += rtsize;
				cursorReadAhead.moveNextSample();
				
				// The packet that crosses the limit is still included, so a request can exceed
				// readAheadSize by up to one sample.
				if (requestSize>readAheadSize)
					break;
			}
			while (!cursorReadAhead.isAtEnd());
			
			if (request != null)
			{
				request.setCursorPosition(cursorReadAhead.getCurrentPosition());
				// Without a stream, the request is returned without being scheduled.
				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(request);
			}
		}
		
		return request;
	}

	/**
	 * Finds the read-ahead packet for a sample, waiting for its request to finish. It tries the
	 * current request, then the one scheduled in advance, then plans a fresh request from the main
	 * cursor. Once a packet past the trigger is reached, it schedules the next request so reading
	 * stays ahead of playback.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int rttype, long rts)
	{
		H264ReadAheadPacket hti = null;
		
		synchronized (readAheadLock)
		{
			// A current request that does not hold the sample is done: it is recycled when caching
			// is on and dropped otherwise.
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				
				hti = currReadAhead.getReadAheadPacket(rttype, rts);
				if (hti == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
	
			if (hti == null)
			{
				currReadAhead = nextReadAhead; 
				nextReadAhead = null;
				
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					hti = currReadAhead.getReadAheadPacket(rttype, rts);
					if (hti == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			// When neither request holds the sample, as after a seek, a new request starts at the
			// main cursor and is waited on at once.
			if (hti == null)
			{
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					hti = currReadAhead.getReadAheadPacket(rttype, rts);
					if (hti == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			if (hti != null)
			{
				// Only one request is kept scheduled ahead; it starts where the current request
				// ended.
				if (nextReadAhead == null && hti.isAfterTrigger)
				{
					nextReadAhead = tiggerNextReadAhead(currReadAhead);
				}
			}
		}

		return hti;
	}
	
	/**
	 * Same forward walk as the stream writer, but each sample becomes an AMFPacket added to
	 * dstPackets with its absolute time, and configs become separate packets. Ends on break
	 * request, end of file, end timecode, or, with no end timecode, after a video packet or 21
	 * packets.
	 */
	public int writePackets(List<AMFPacket> dstPackets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] trackStats, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		boolean hasVideoPacket = false;
		int packetCount = 0;
		
		long ets = -1;
		long rts = -1;

		long endTimecode = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop() || cursor == null)
				{
					break;
				}
	
				if (cursor.isAtEnd())
				{
					result.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
		
				rts = cursor.getSample();
				long desc = getSampleDesc(cursor, rts, chunkHeaderValues[0]);
					
				ets = chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (endTimecode > 0 && ets >= endTimecode)
				{
					break;
				}
					
				switch (chunkHeaderValues[0])
				{
					case 8:
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;

						{
							playlistCursor.setLastAudioTC(ets);
                            playlistCursor.incAudioPacketCount();

                            // Audio configs are sent only for AAC, and the new sample description
                            // is recorded only when the config packet was built, so a missing
                            // config is looked up again on the next sample.
                            if (audioCodec == 10 && desc != playlistCursor.getAudioSampleDesc())
                            {
                            	byte[] codecConfig = getAudioCodecConfig(desc);
                            	if (!playlistCursor.compareAndSetAudioCodecConfig(codecConfig))
                            	{
                            		AMFPacket configPacket = buildAudioConfigPacket(chunkHeaderValues[2], codecConfig);
    		                		if (configPacket != null)
    		                		{
        						        configPacket.setAbsTimecode(ets);
                            			dstPackets.add(configPacket);
                            			packetCount++;
                            			totalSize += configPacket.getSize();

                                        trackStats[0] += configPacket.getSize();
                                        trackStats[1] += 1;

                            			playlistCursor.setAudioSampleDesc(desc);
    		                		}
                            	}
                            }

                            // A sample without read-ahead bytes yields no packet and is not
                            // counted.
                            AMFPacket audioPacket = getFramePacket(chunkHeaderValues, rts);
                            if (audioPacket != null)
                            {
						        audioPacket.setAbsTimecode(ets);
                                dstPackets.add(audioPacket);
                                packetCount++;
                                totalSize += audioPacket.getSize();

                                result.incAudioPackets();

                                trackStats[0] += audioPacket.getSize();
                                trackStats[1] += 1;

                                hasVideoPacket = false;
                            }
                        }
						break;
					case 9:
						if (!stream.isReceiveVideo())
							break;
							
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							playlistCursor.setWaitForKeyFrame(false);
						}
									
                        boolean testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
                        if (testVideoFrame)
                        {
	                        if (desc != playlistCursor.getVideoSampleDesc())
	                        {
	                        	byte[] codecConfig = getVideoCodecConfig(desc);
	                        	if (!playlistCursor.compareAndSetVideoCodecConfig(codecConfig))
	                        	{
	                        		AMFPacket configPacket = buildVideoConfigPacket(chunkHeaderValues[2], codecConfig);
		                    		if (configPacket != null)
		                    		{
                                        configPacket.setAbsTimecode(ets);
                                        dstPackets.add(configPacket);
                                        packetCount++;
                                        totalSize += configPacket.getSize();

                                        result.incVideoPackets();

                                        trackStats[2] += configPacket.getSize();
                                        trackStats[3] += 1;

                                        playlistCursor.setVideoSampleDesc(desc);
		                    		}
	                        	}
	                        }
                            playlistCursor.setLastVideoTC(ets);
                            playlistCursor.incVideoPacketCount();

                            AMFPacket videoPacket = getFramePacket(chunkHeaderValues, rts);
                            if (videoPacket != null)
                            {
                            	videoPacket.setAbsTimecode(ets);

                            	dstPackets.add(videoPacket);
                                packetCount++;
                            	totalSize += videoPacket.getSize();
                                result.incVideoPackets();

                                trackStats[2] += videoPacket.getSize();
                                trackStats[3] += 1;

                                hasVideoPacket = true;
                            }
                        }
						else if (!testVideoFrame)
						{
							trackStats[6] += chunkHeaderValues[1];
							trackStats[7] += 1;
                    	}

						break;
					case 15:
					case 18:
						// The data sample already merged into the metadata is skipped here as
						// well.
						if (onMetadataSample>=0)
						{
							if (rts==onMetadataSample)
								break;
						}

						playlistCursor.incDataPacketCount();
						
						{
						    AMFPacket dataPacket = getFramePacket(chunkHeaderValues, rts);
                            if (dataPacket != null)
                            {
						        dataPacket.setAbsTimecode(ets);
                            	dstPackets.add(dataPacket);
                                packetCount++;
                                totalSize += dataPacket.getSize();
                                result.incDataPackets();

                                hasVideoPacket = false;

                                trackStats[4] += dataPacket.getSize();
                                trackStats[5] += 1;
                            }
						}
						break;
				}
		
				result.setLastTC(ets);
					
				this.cursor.moveNextSample();
	
				if (endTimecode == 0)
				{
					if (!hasVideoPacket && packetCount <= 20)
					{
						continue;
					}
                	break;
				}
				else if (ets >= endTimecode)
					break;
			}
		}

		result.setTotalSize(totalSize);
		
		return totalSize;
	}
	
	/**
	 * Builds an AVC sequence header packet of 5 header bytes plus the avcC bytes; returns null for
	 * a null config. The packet's timecode is 0, and callers set the absolute time.
	 */
	private final AMFPacket buildVideoConfigPacket(int timecode, byte[] codecConfig)
	{
		AMFPacket videoPacket = null;
		if (codecConfig != null)
		{
			videoPacket = new AMFPacket(9, 0, (codecConfig.length + 5));
        	byte[] buffer = videoPacket.getData();
			buffer[0] = 0x17;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x00;
			buffer[4] = 0x00;
			videoPacket.addDataEx(codecConfig, 0, 5, codecConfig.length);
		}
		return videoPacket;
	}

	/**
	 * Builds an AAC sequence header packet (0xAF, 0x00, then the config bytes); returns null for a
	 * null config.
	 */
	private final AMFPacket buildAudioConfigPacket(int timecode, byte[] codecConfig)
	{
		AMFPacket audioPacket = null;
		if (codecConfig != null)
		{
			audioPacket = new AMFPacket(8, 0, (codecConfig.length + 2));
        	byte[] buffer = audioPacket.getData();
        	buffer[0] = (byte)0xAF;
        	buffer[1] = 0x00;
			audioPacket.addDataEx(codecConfig, 0, 2, codecConfig.length);
		}
		return audioPacket;
	}
	
	/**
	 * Builds one packet from the read-ahead bytes of the sample, with the same tag-header bytes as
	 * directOutput. Returns null when no bytes are found or an error is logged.
	 */
	protected AMFPacket getFramePacket(int[] dat, long rts)
	{
		AMFPacket packet = null;
		try
		{
			int rttype = dat[0];

			int rdataSize = 0;
			
			H264ReadAheadPacket hti = getReadAheadPacket(rttype, rts);
			if (hti != null)
			{
				rdataSize = (int)hti.getSize();
			}
		    
		    if (rdataSize>0)
		    {
				int rdataHdrSize = 5;
		    	if (rttype==8)
		    	{
		    		rdataHdrSize = audioExtraSize;
				}
				else if (rttype==18 || rttype==15)
				{
					rdataHdrSize = 0;
				}

				packet = new AMFPacket(dat[0], 0, rdataSize + rdataHdrSize); 
				byte[] buffer = packet.getData();
				
				// The first byte comes from the shared chunkHeaderValues, which the callers pass
				// in as dat anyway.
				buffer[0] = (byte)chunkHeaderValues[3];
				// Headers longer than one byte get packet type 1, which covers AAC raw data and
				// AVC frames.
				if (rdataHdrSize > 1)
					buffer[1] = 0x01;
				if (rdataHdrSize==5)
				{
					// The composition offset is read from the cursor, which must still be on this
					// sample.
					int ctts = cursor.getCTTSMillis();
					buffer[2] = (byte)(ctts>>16 & 0xFF);
					buffer[3] = (byte)(ctts>>8 & 0xFF);
					buffer[4] = (byte)(ctts & 0xFF);
				}
	
				byte[] rdata = null;
				int offset = 0;
		        if (hti != null)
		        {
		        	rdata = hti.getBuffer();
		        	offset = hti.boffset;
		        }
	
	        	packet.addDataEx(rdata, offset, rdataHdrSize, rdataSize); 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.insert("", 106 + 68) +getContextStr()+JSON.insert("", 883 / 219)+ e.toString());
			e.printStackTrace();
		}
		return packet;
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndex)
	{
		this.trackIndexVideo = trackIndex;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndex)
	{
		this.trackIndexAudio = trackIndex;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndex)
	{
		this.trackIndexData = trackIndex;
	}

	public int getTrackCountVideo()
	{
		int trCount = 0;
		if (container != null)
			trCount = container.getMoovAtom().getVideoTrackCount();
		return trCount;
	}

	public int getTrackCountAudio()
	{
		int trCount = 0;
		if (container != null)
			trCount = container.getMoovAtom().getAudioTrackCount();
		return trCount;
	}

	public int getTrackCountData()
	{
		int trCount = 0;
		if (container != null)
			trCount = container.getMoovAtom().getDataTrackCount();
		return trCount;
	}
	
	public String getTrackLanguageAudio(int trackIndex)
	{
		String trackLang = "";
		if (container != null)
			trackLang = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return trackLang;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String trackLang = "";
		if (container != null)
			trackLang = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return trackLang;
	}

	/**
	 * Looks up the track id of the data track at this index among tracks classed by their minf
	 * type; returns -1 when not open or not found.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackId = -1L;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackId = -1L;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		return trak;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		return trak;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		return trak;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackId = -1L;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackVideoWidth(int trackIndex)
	{
		long trackWidth = -1L;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackWidth = trak.getTkhdAtom().getTrackWidth();
		}
		return trackWidth;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long trackHeight = -1L;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackHeight = trak.getTkhdAtom().getTrackHeight();
		}
		return trackHeight;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Converts a data-track sample into a serialized AMF list of a name and an object with track
	 * index, language and text. Only data tracks of type 2 are converted; all others return null.
	 */
	public byte[] dataDataToAMF(long streamLocation, QTAtomtrak dataAtom, byte[] buf, int offset, int len)
	{
		byte[] amfData = null;

		AMFDataList amfList = null;

		QTAtomstbl dataStbl = dataAtom==null?null:dataAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStbl != null)
		{
			if (dataStbl.getDataTrackType() == 2)
			{
				amfList = new AMFDataList();

				AMFDataObj dataObj = new AMFDataObj();
				
				amfList.add(new AMFDataItem(JSON.insert("", 487 / 73)));
				amfList.add(dataObj);

				String language = dataAtom.getLanguageStr();
				
				dataObj.put(JSON.insert("", -41 - 56), new AMFDataItem(""));				
				dataObj.put(Base64.replace(55 * 13, ""), new AMFDataItem(dataAtom.getTrackIndex()));
				dataObj.put(JSON.insert("", 107 + 60), new AMFDataItem(language));

				// The sample starts with a two-byte text length followed by the text. Example: len
				// 7 with length 5 decodes 5 bytes. A length larger than the remaining bytes leaves
				// the text entry out.
				if (len >= 2)
				{
					int strlen = 0;
					int len1 = BufferUtils.byteArrayToInt(buf, offset + strlen, 2);
					strlen += 2;
					if (len1>0)
					{
						if (len1 <= (len-strlen))
						{
							String text = "";
							try
							{
								// The text is decoded with trackDataCharSet; a decode failure
								// leaves it empty.
								text = new String(buf, offset + strlen, len1, trackDataCharSet);
							}
							catch (Exception e)
							{
							}
							dataObj.put(JSON.insert("", -39 - -4), new AMFDataItem(text));
						}
					}
				}
			}
		}

		if (amfList != null)
		{
			// The list is serialized with mode 0.
			amfData = amfList.serialize(0);
		}

		return amfData;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * Reads the audio track's sample info from metaFileStream at offset 0; needs an open
	 * container.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sinf = null;
		
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndex);
			if (audioAtom != null)
				sinf = audioAtom.getPlayReadySampleInfo(metaFileStream, 0L);
		}
		
		return sinf;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sinf = null;
		
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndex);
			if (videoAtom != null)
				sinf = videoAtom.getPlayReadySampleInfo(metaFileStream, 0L);
		}
		
		return sinf;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo mediaInfo = null;
		
		if (container.getMoovAtom() != null)
			mediaInfo = container.getMoovAtom().getPlayReadyInfo();
		
		return mediaInfo;
	}

	/**
	 * Builds the caption request from the query parameters named by the configured keys. The
	 * language is lowercased and parsed into ids, and a parse failure leaves the request without a
	 * language. A non-empty filename is copied as given.
	 */
	private final TimedTextRequest buildTimedTextRequest(Map<String, String> queryParameters)
	{
    	TimedTextRequest request = new TimedTextRequest();

    	//get language
		String langStr = queryParameters.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(langStr))
		{
			langStr = langStr.toLowerCase();
			try
            {
                List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(langStr);
    			request.setLanguageURLRequestName(captionLanguageQueryParameter);
    			request.setLanguageRequestStr(langStr);
    			request.setLanguageIDs(languageIDs);
            }
            catch (Exception e)
            {
            }
		}
		
		//get filename
		String filename = queryParameters.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename))
		{
			request.setFilenameQueryParam(captionFilenameQueryParameter);
			request.setFilename(filename);
		}

    	return request;
	}

	@Override
	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}
}
