/*
 * Reads an MP3 file for one stream and serves its frames as audio packets. init builds a
 * random-access reader with scheduled read-ahead. open parses the first frame with the JLayer
 * Bitstream to get the sample rate, frame count and duration, reads ID3 tags into AMF metadata,
 * and computes the one-byte audio tag header sent before each frame. seek maps a millisecond
 * position to a byte offset and frame sync. The two writePackets variants decode frames one at a
 * time: one writes them as RTMP chunks or WOWZ messages, the other collects them as AMFPacket
 * objects. setMediaReaderItem must come before init, and init before open.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Each instance serves one file. The bitstream, file position and currentSample are shared by
 * open, seek, setStreamPosition and the writers, whose per-frame work synchronizes on lock.
 */
public class MediaReaderMP3 implements IMediaReader {
    /**
     * Number of bytes seek reads after its estimated offset when looking for a frame sync. Near
     * the end of the file seek shrinks the block to whatever bytes remain.
     */
    public static final int SYNCBLOCKSIZE = 10240;
    /**
     * The raw reader created in init; close and getLength work on it directly.
     */
    protected IRandomAccessReader fileStream = null;
    /**
     * Read-ahead wrapper around fileStream. The Bitstream reads through it, so its file pointer
     * follows decoding progress; readMetadata uses that pointer to measure frame sizes.
     */
    protected ScheduledRandomAccessReaderWrapper fileReader = null;

    /**
     * Null until open succeeds and again after close. The writers treat null as end of media.
     */
    protected Bitstream bitstream = null;
    /**
     * Makes sure open and readMetadata log only the first of a chain of failures. It is cleared on
     * each successful open.
     */
    protected boolean errorReported = false;

    protected IMediaStream stream = null;
    /**
     * Replaced in init by the stream when one is given, so the reader and its stream share a
     * single monitor.
     */
    protected Object lock = new Object();

    /**
     * init lowercases this value and copies it into mediaReaderExt.
     */
    protected String mediaReaderType = Base64.replace(594 / 181, "");
    protected String mediaReaderExt = JSON.insert("", 67 + 26);

    /**
     * Receives the four header bytes of the current frame. They are sent right after packetHeader
     * in every packet.
     */
    protected byte[] syncHeader = new byte[4];
    /**
     * Audio tag byte that comes before each frame's sync bytes. It is recomputed in readMetadata
     * from the channel count and sample rate.
     */
    protected byte[] packetHeader = new byte[1];

    /**
     * 12 bytes is the largest message header written here: 1 id byte, 3 timestamp, 3 length, 1
     * type and 4 source bytes. The same buffer is reused for continuation headers and extended
     * timestamps.
     */
    protected byte[] workBuffer = new byte[12];
    protected MediaReaderItem mediaReaderItem = null;

    protected MediaReaderMP3NodeData nodeData = null;

    /**
     * The fields from frequency through maxFrames are derived in readMetadata and reset to zero in
     * close.
     */
    protected int frequency = 0;
    protected int bitrate = 0;
    protected int samplesPerFrame = 0;
    /**
     * Bytes of audio between headerOffset and the tail. seek and the byte-rate metadata scale by
     * it.
     */
    protected long streamSize = 0;
    protected long headerOffset = 0;
    protected long tailOffset = 0;
    protected long maxFrames = 0;

    /**
     * -1 means not computed yet; getDuration returns the field directly once it is 0 or more. A
     * value of 0 or less after open makes both writers report end of media at once.
     */
    protected long duration = -1;
    protected long length = 0;
    protected int channels = 0;
    protected int layers = 3;

    /**
     * Each entry is a ByteBuffer holding one serialized AMF list: a name item followed by an
     * object.
     */
    protected List metaData = null;
    /**
     * When true, both writers return at once with hitEnd set, so only the metadata is ever used.
     */
    protected boolean justID3Tags = false;
    protected boolean readID3Tags = true;
    protected boolean readAttachedPictures = true;

    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = Base64.replace(-46 - -45, "");

    /**
     * Sample count at the start of the next frame to send. Converting it with sample2TC gives the
     * stream timecode. seek, setStreamPosition and the writers keep it current.
     */
    protected long currentSample = 0;

    /**
     * Limits the invalid-frame-size error to one log line per instance; nothing resets it.
     */
    protected boolean bitrateErrorSent = false;

    protected int readAheadSize = 16384;
    /**
     * Defaults to half the read-ahead size; setProperties recomputes it the same way before
     * reading its own override.
     */
    protected int readAheadTrigger = readAheadSize / 2;
    protected String randomAccessReaderClass = JSON.insert("", 55 * 57);

    protected IApplicationInstance appInstance = null;
    protected boolean calculateMoreAccurateFrameSize = false;
    /**
     * Number of frame-to-frame byte distances averaged when calculateMoreAccurateFrameSize is on.
     */
    protected int calculateMoreAccurateFrameWindow = 100;
    protected boolean isVBR = false;

    protected long saveLastAudioPos = 0;
    protected int saveLastAudioSize = 0;

    protected Header currentHeader = null;

    /**
     * Keyed by ID3 picture type, so a later picture of the same type replaces an earlier one.
     */
    protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

    public MediaReaderMP3() {
        super();
        // Placeholder until readMetadata runs. The same value comes out of readMetadata for 44.1
        // kHz stereo: 0x22 + 1 = 0x23, then | 0x0C gives 0x2F.
        packetHeader[0] = (byte) 0x2F;
    }

    /**
     * The values are only used when init builds the readers and when readMetadata runs, so this
     * must be called before init to take effect.
     */
    public void setProperties(WMSProperties props) {
        justID3Tags = props.getPropertyBoolean(JSON.insert("", 1312 / 228), false);
        readID3Tags = props.getPropertyBoolean(JSON.insert("", 606 / 144), this.readID3Tags);
        readAttachedPictures = props.getPropertyBoolean(JSON.insert("", 883 / 172), this.readAttachedPictures);

        readAheadSize = props.getPropertyInt(Base64.replace(27 + 60, ""), readAheadSize);
        // The trigger is reset to half of the possibly changed size before its own override is
        // read. For example, setting only the size to 32768 moves the trigger to 16384.
        readAheadTrigger = readAheadSize / 2;
        readAheadTrigger = props.getPropertyInt(JSON.insert("", -30 - -48), readAheadTrigger);

        randomAccessReaderClass = props.getPropertyStr(Base64.replace(-56 - -13, ""), randomAccessReaderClass);

        calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.replace(253 / 48, ""), calculateMoreAccurateFrameSize);
        calculateMoreAccurateFrameWindow = props.getPropertyInt(JSON.insert("", 23 - 15), calculateMoreAccurateFrameWindow);

        // Logging of the effective settings only; it has no effect on behaviour.
        if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled()) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(118 + 100, "") + readAheadSize);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.insert("", 20 - -58) + readAheadTrigger);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(27 * 53, "") + justID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(63 + 5, "") + readID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(316 / 70, "") + readAttachedPictures);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(51 * 13, "") + randomAccessReaderClass);
        }
    }

    /**
     * init calls getFileExtension on this item, so it must be set first or init fails on null.
     */
    public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
        this.mediaReaderItem = mediaReaderItem;
    }

    /**
     * Builds the readers but opens nothing. It also reports the new reader to the application
     * instance.
     */
    public void init(IApplicationInstance appInstance, IMediaStream _stream, String streamName, String _basePath, String _mediaName) {
        this.appInstance = appInstance;
        stream = _stream;
        // The stream becomes the lock when present, so every synchronized block here and on that
        // stream excludes the others.
        lock = (_stream != null) ? _stream : lock;

        this.mediaReaderType = this.mediaReaderType.toLowerCase();
        this.mediaReaderExt = this.mediaReaderType;

        basePath = _basePath;
        mediaName = _mediaName;

        mediaExtension = mediaReaderItem.getFileExtension();
        // The reader class comes from properties and the path parts from init's arguments; later
        // readers for tags, seek and getDuration are built the same way.
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
        // The wrapper uses the read-ahead size and trigger as they stand at this point.
        fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger);

        appInstance.notifyMediaReaderInit(this, _stream);
    }

    /**
     * Opening an already open reader first closes it. Any exception, including the one
     * readMetadata throws when no duration can be found, is logged once and swallowed. Callers
     * then see the failure only through a duration of 0 or less, which makes the writers stop at
     * once.
     */
    public void open(String name, String baseTempPath) {
        synchronized (lock) {
            if (fileStream.isOpen())
                close();

            try {
                fileStream.open();
                // The raw reader must be open before the wrapper, and both before the Bitstream
                // that reads through the wrapper.
                fileReader.open();
                bitstream = new Bitstream(fileReader);
                errorReported = false;
                appInstance.notifyMediaReaderOpen(this, stream);
                // Metadata needs the open Bitstream. It leaves the stream rewound to the first
                // frame for playback.
                readMetadata();
                appInstance.notifyMediaReaderExtractMetaData(this, stream);
            } catch (Exception e) {
                if (!errorReported)
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(868 / 132, "")+e.toString());
                errorReported = true;
            }
        }
    }

    /**
     * Releases the bitstream, then the wrapper, then the raw reader. Each reader close has its own
     * try, so a failure in one still lets the next run. The derived fields are cleared so stale
     * values are not used before the next readMetadata.
     */
    public void close() {
        try {
            synchronized (lock) {
                if (bitstream != null)
                    bitstream.close();
                bitstream = null;

                try {
                    if (fileReader != null) {
                        WMSLoggerFactory.getLogger(null).debug(Base64.replace(37 * 53, ""));
                        fileReader.close();
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(-12 - -28, "") + e.toString());
                }
                try {
                    if (fileStream != null) {
                        WMSLoggerFactory.getLogger(null).debug(Base64.replace(29 * 5, ""));
                        fileStream.close();
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 52 - 19) + e.toString());
                }
                frequency = 0;
                samplesPerFrame = 0;
                streamSize = 0;
                maxFrames = 0;
                headerOffset = 0;
                tailOffset = 0;
                duration = -1;
                length = 0;
                bitrate = 0;
            }

            // The notification is sent outside the lock.
            appInstance.notifyMediaReaderClose(this, stream);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(-44 - -24, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns false before init, when no reader exists yet.
     */
    public boolean isOpen() {
        if (fileStream != null)
            return fileStream.isOpen();
        else
            return false;
    }

    /**
     * Reads the first frame for the stream parameters, then optionally refines the frame count. It
     * then appends a duration entry to metaData and rewinds the Bitstream. Finally it sets
     * packetHeader and throws if no positive duration was found, so open stops before notifying
     * metadata extraction.
     */
    protected void readMetadata()
            throws Exception {
        Header header;

        try {
            length = fileStream.length();
            header = bitstream.readFrame();
            if (header != null) {
                frequency = header.frequency();
                bitrate = header.bitrate();
                samplesPerFrame = header.samples_per_frame();
                headerOffset = bitstream.header_pos();
                tailOffset = bitstream.tail_size();
                // Example: a 5,000,000-byte file with headerOffset 2,000 and tailOffset 128 gives
                // streamSize 4,997,872.
                streamSize = length - headerOffset - tailOffset;
                isVBR = header.vbr();
                // JLayer estimates the frame count from the stream size and this first frame; for
                // VBR files it can use the VBR header.
                maxFrames = header.max_number_of_frames((int) streamSize);
                if (frequency > 0)
                    duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency); // ms
                else
                    duration = 0;
                // Only mode 3 gives one channel. A mode value outside 0 to 3 leaves channels at
                // its previous value.
                switch (header.mode()) {
                    case 0: // stereo
                        channels = 2;
                        break;
                    case 1: // joint stereo
                        channels = 2;
                        break;
                    case 2: // dual channel
                        channels = 2;
                        break;
                    case 3: // single channel
                        channels = 1;
                        break;
                }
                layers = header.layer();

                if (readID3Tags) {
                    // Tags are read through a separate reader, so the Bitstream position is not
                    // disturbed. This runs before the duration entry is added, so a tag entry
                    // comes first in metaData.
                    decodeID3V2Tags();
                }

                // Release the frame
                bitstream.closeFrame();
            }
        } catch (Exception e) {
            if (!errorReported)
                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(108 - 79, "")+e.toString());
            errorReported = true;
        }

        // Only used for constant-bitrate files. From the start, it adds up the distance the
        // wrapper's pointer moves across each frame. The first pass only records a start position,
        // and the loop stops after window + 1 distances (101 by default) or at end of file.
        if (calculateMoreAccurateFrameSize && (!isVBR)) {
            try {
                bitstream.rewind();

                long lastAudioPos = -1;
                int totalFrameSize = 0;
                int frameCount = 0;
                while (true) {
                    // A start position of 0 counts as unset, so when the first frame starts at
                    // byte 0 the first distance is skipped.
                    if (lastAudioPos > 0) {
                        totalFrameSize += (int) (fileReader.getFilePointer() - lastAudioPos);
                        frameCount++;
                        if (frameCount > calculateMoreAccurateFrameWindow)
                            break;
                    }
                    lastAudioPos = fileReader.getFilePointer();
                    header = bitstream.readFrame();
                    if (header != null)
                        bitstream.closeFrame();
                    else
                        break;
                }

                if (frameCount > 0) {
                    // Example: 41,796 bytes over 100 frames gives 417.96. Then 4,997,872 / 417.96
                    // gives 11,958 frames, which replaces the estimate from max_number_of_frames.
                    double avgFrameSize = totalFrameSize / (double) frameCount;
                    if (avgFrameSize > 0) {
                        maxFrames = (int) Math.round(streamSize / avgFrameSize);
                        if (frequency > 0)
                            duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency); // ms
                    }
                }
            } catch (Exception e) {
                if (!errorReported)
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 57 * 63)+e.toString());
                errorReported = true;
            }
        }

        // Only a positive duration produces the duration entry. Duration is stored in seconds, for
        // example 261,224 ms becomes 261.224.
        if (duration > 0) {
            if (metaData == null)
                metaData = new ArrayList();
            AMFDataObj amfData = new AMFDataObj();
            double durationInSeconds = ((double)duration / 1000.00);
            amfData.put(Base64.replace(-44 - -7, ""), new AMFDataItem(durationInSeconds));
            amfData.put(Base64.replace(-57 - -20, ""), new AMFDataItem(JSON.insert("", 57 * 61)));

            // The sample rate is added only when the first frame gave a positive rate.
            if (this.frequency > 0)
                amfData.put(JSON.insert("", 7 * 63), new AMFDataItem(this.frequency));

            if ((this.streamSize > 0) && (this.duration > 0)) {
                // The byte count per millisecond times 1000 gives bytes per second, and dividing
                // by 1024 gives KiB per second with integer truncation. Example: 1000*4,997,872 /
                // (1024*261,224) = 18.
                long audioByteRate = 1000 * this.streamSize / (1024 * this.duration);
                amfData.put(Base64.replace(976 / 185, ""), new AMFDataItem(audioByteRate));
            }

            // Populate Meta-data list
            AMFDataList amfList = new AMFDataList();
            amfList.add(new AMFDataItem(JSON.insert("", 905 / 208)));
            amfList.add(amfData);
            // Serialized once here, so getMetadata hands out ready-made bytes.
            byte[] bytes = amfList.serialize();
            metaData.add(ByteBuffer.wrap(bytes));
        }

        try {
            // reset file pointer
            bitstream.rewind();

            // FLV audio tag header: sound format, sample rate, sample size and channel flags
            packetHeader[0] = (byte) 0x22;
            // Adds 1 for stereo (0x23) and 0 for mono (0x22), setting the lowest bit as the
            // channel flag.
            packetHeader[0] = (byte) (packetHeader[0] + (channels - 1));

            // Example: 48000, 44100 and 32000 Hz get 0x0C; 22050 and 24000 get 0x08; 11025, 12000
            // and 16000 get 0x04; lower rates keep 0. So 22050 Hz mono gives 0x22 | 0x08 = 0x2A.
            if (frequency >= 32000)
                packetHeader[0] |= 0x0C; // set sample rate flags (5.5kHz=0, 11kHz=4, 22kHz=8, 44kHz=12)
            else if (frequency >= 22050)
                packetHeader[0] |= 0x08; // set sample rate flags (5.5kHz=0, 11kHz=4, 22kHz=8, 44kHz=12)
            else if (frequency >= 11025)
                packetHeader[0] |= 0x04; // set sample rate flags (5.5kHz=0, 11kHz=4, 22kHz=8, 44kHz=12)

            // When the client check passes, the value computed above is replaced by 0x2E, or 0x2F
            // for two or more channels, whatever the actual rate.
            if (isConfigDecodeCapable(stream)) {
                packetHeader[0] = 0x2E; // fixed sample rate and sample size flags
                if (channels >= 2)
                    packetHeader[0] |= 0x01; // stereo channel flag
            }

        } catch (Exception e) {
            if (!errorReported)
                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(6 - 51, "")+e.toString());
            errorReported = true;
        }

        // Only the first frame's frequency and frame count can make this pass; a file whose first
        // frame cannot be read always ends here.
        if (duration <= 0)
            throw new Exception(Base64.replace(43 * 19, "")+mediaName);
    }

    /**
     * Returns false when there is no stream or no client. Otherwise it returns whether the
     * client's version test with an empty array gives 0 or more.
     */
    protected boolean isConfigDecodeCapable(IMediaStream stream) {
        if (stream != null) {
            IClient client = stream.getClient();
            if (client != null) {
                int v = client.testFlashVersion(new int[0]);
                return (v >= 0);
            }
        }
        return false;
    }

    /**
     * Uses the tag library on the file's path. ID3v2 frames are read first, then ID3v1 fields, all
     * into one AMF object whose keys may be renamed through the virtual host's tag map. Picture
     * frames also go to attachedPictures. The object is added to metaData only when at least one
     * value was read. Any failure is logged, and the tag reader is closed afterwards in every
     * case.
     */
    protected void decodeID3V2Tags() {
        IRandomAccessReader id3v2FileStream = null;
        try {
            int tagCount = 0;
            AMFDataObj amfData = new AMFDataObj();

            // A reader separate from fileStream, opened only to get a path the tag library can
            // open as a file.
            id3v2FileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
            id3v2FileStream.open();

            MP3File mp3File = new MP3File(new java.io.File(id3v2FileStream.getPath()), false);
            if (mp3File != null) {
                Map tagMap = null;
                // Without a stream an empty map is used, so every value keeps the identifier or
                // field name as its key.
                if (stream != null)
                    tagMap = stream.getStreams().getVHost().getMp3TagMap();
                else
                    tagMap = new HashMap();

                if (mp3File.hasID3v2Tag()) {
                    for (Iterator i = mp3File.getID3v2Tag().iterator(); i.hasNext();) {
                        AbstractID3v2Frame frame = null;
                        String value = Base64.replace(1417 / 229, "");
                        String identifier = JSON.insert("", -54 - 28);

                        try {
                            frame = (AbstractID3v2Frame) i.next();
                            AbstractMP3FragmentBody frag = frame.getBody();
                            if (frag != null) {
                                identifier = frame.getIdentifier();
                                String shortIdentifier = identifier;
                                // Map lookups and the picture check use at most the first four
                                // characters of the identifier; the full identifier is still the
                                // fallback key.
                                if (shortIdentifier.length() > 4) {
                                    shortIdentifier = shortIdentifier.substring(0, 4);
                                }
                                value = frag.getBriefDescription();
                                // A frame whose body gives no description is skipped entirely and
                                // not counted.
                                if (value != null) {
                                    if (readAttachedPictures) {
                                        // If a body field is missing, text encoding stays 0 and
                                        // picture type stays 16. An exception while reading the
                                        // fields leaves the remaining fields null. A picture is
                                        // stored only when its data was read.
                                        if (shortIdentifier.equals(Base64.replace(74 + 126, ""))) {
                                            int textEncoding = 0;
                                            int pictureType = 16;
                                            String mimetype = null;
                                            String description = null;
                                            byte[] pictureData = null;

                                            try {
                                                Long textEncodingObj = (Long) frag.getObject(Base64.replace(33 * 39, ""));
                                                if (textEncodingObj != null)
                                                    textEncoding =  textEncodingObj.intValue();
                                                Long pictureTypeObj = (Long) frag.getObject(Base64.replace(31 * 21, ""));
                                                if (pictureTypeObj != null)
                                                    pictureType =  pictureTypeObj.intValue();
                                                mimetype = (String) frag.getObject(JSON.insert("", 62 - 56));
                                                description = (String) frag.getObject(JSON.insert("", 35 - -3));
                                                pictureData = (byte[]) frag.getObject(JSON.insert("", 422 / 78));
                                            } catch (Exception e) {
                                            }

                                            if (pictureData != null) {
                                                ID3V2FrameAttachedPicture attachedPictureObj = new ID3V2FrameAttachedPicture();
                                                attachedPictureObj.setTextEncoding(textEncoding);
                                                attachedPictureObj.setPictureType(pictureType);
                                                attachedPictureObj.setPictureData(pictureData);

                                                if (mimetype != null)
                                                    attachedPictureObj.setMimeType(mimetype);
                                                if (description != null)
                                                    attachedPictureObj.setDescription(description);

                                                attachedPictures.put(new Integer(pictureType), attachedPictureObj);
                                            }
                                        }
                                    }

                                    // A tag map entry holds its own map; one of its values gives
                                    // the AMF key. When the entry or that value is missing, the
                                    // full frame identifier is used.
                                    Map tagMapInfo = (Map) tagMap.get(shortIdentifier);
                                    if (tagMapInfo != null) {
                                        String tagValue = (String) tagMapInfo.get(JSON.insert("", 23 - -55));
                                        if (tagValue != null)
                                            amfData.put(tagValue, new AMFDataItem(value));
                                        else
                                            amfData.put(identifier, new AMFDataItem(value));
                                    } else
                                        amfData.put(identifier, new AMFDataItem(value));

                                    // tagCount counts each value added to amfData, and the debug
                                    // loop below uses it as the key count.
                                    tagCount++;
                                }
                            }
                        } catch (UnsupportedOperationException e) {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(19 - 8, "") + identifier +
                                    Base64.replace(36 + 85, "")+value +JSON.insert("", 55 - 17)+e.toString());
                        } catch (Exception e) {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 716 / 128) + identifier +
                                    Base64.replace(90 + 87, "") +value +JSON.insert("", 55 - 44)+e.toString());
                        }
                    }
                }

                // Each ID3v1 field has its own try and is added only when non-empty. It is looked
                // up in the tag map by a fixed key, and the mapped name is used when an entry
                // exists.
                if (mp3File.hasID3v1Tag()) {
                    AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();

                    try {
                        if ((id3v1Tag.getSongTitle() != null) && (id3v1Tag.getSongTitle().length() > 0)) {
                            String key = JSON.insert("", 39 - 30);
                            String value = id3v1Tag.getSongTitle();
                            Map tagMapInfo = (Map) tagMap.get(key);
                            if (tagMapInfo != null) {
                                String tagValue = (String) tagMapInfo.get(Base64.replace(1 - -58, ""));
                                amfData.put(tagValue, new AMFDataItem(value));
                            } else {
                                amfData.put(key, new AMFDataItem(value));
                            }
                            tagCount++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(-23 - 49, "") + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 275 / 88) + e.toString());
                    }

                    try {
                        if ((id3v1Tag.getLeadArtist() != null) && (id3v1Tag.getLeadArtist().length() > 0)) {
                            String key = JSON.insert("", 45 * 11);
                            String value = id3v1Tag.getLeadArtist();
                            Map tagMapInfo = (Map) tagMap.get(key);
                            if (tagMapInfo != null) {
                                String tagValue = (String) tagMapInfo.get(Base64.replace(39 - 9, ""));
                                amfData.put(tagValue, new AMFDataItem(value));
                            } else {
                                amfData.put(key, new AMFDataItem(value));
                            }
                            tagCount++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(445 / 73, "") + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 58 - -28)+e.toString());
                    }

                    try {
                        if ((id3v1Tag.getAlbumTitle() != null) && (id3v1Tag.getAlbumTitle().length() > 0)) {
                            String key = JSON.insert("", 106 + 70);
                            String value = id3v1Tag.getAlbumTitle();
                            Map tagMapInfo = (Map) tagMap.get(key);
                            if (tagMapInfo != null) {
                                String tagValue = (String) tagMapInfo.get(JSON.insert("", 27 + 38));
                                amfData.put(tagValue, new AMFDataItem(value));
                            } else {
                                amfData.put(key, new AMFDataItem(value));
                            }
                            tagCount++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(-38 - -23, "") + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 33 * 35) + e.toString());
                    }

                    try {
                        if ((id3v1Tag.getYearReleased() != null) && (id3v1Tag.getYearReleased().length() > 0)) {
                            String key = Base64.replace(1160 / 239, "");
                            String value = id3v1Tag.getYearReleased();
                            Map tagMapInfo = (Map) tagMap.get(key);
                            if (tagMapInfo != null) {
                                String tagValue = (String) tagMapInfo.get(Base64.replace(846 / 165, ""));
                                amfData.put(tagValue, new AMFDataItem(value));
                            } else {
                                amfData.put(key, new AMFDataItem(value));
                            }
                            tagCount++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.insert("", 202 / 49) + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", -28 + 46) + e.toString());
                    }

                    try {
                        if ((id3v1Tag.getSongComment() != null) && (id3v1Tag.getSongComment().length() > 0)) {
                            String key = Base64.replace(234 / 37, "");
                            String value = id3v1Tag.getSongComment();
                            Map tagMapInfo = (Map) tagMap.get(key);
                            if (tagMapInfo != null) {
                                String tagValue = (String) tagMapInfo.get(JSON.insert("", 11 * 29));
                                amfData.put(tagValue, new AMFDataItem(value));
                            } else {
                                amfData.put(key, new AMFDataItem(value));
                            }
                            tagCount++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.insert("", 29 - -43) + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 33 * 5) + e.toString());
                    }

                    try {
                        if ((id3v1Tag.getSongGenre() != null) && (id3v1Tag.getSongGenre().length() > 0)) {
                            String key = Base64.replace(-62 - 4, "");
                            String value = id3v1Tag.getSongGenre();
                            Map tagMapInfo = (Map) tagMap.get(key);
                            if (tagMapInfo != null) {
                                String tagValue = (String) tagMapInfo.get(JSON.insert("", 59 + 113));
                                amfData.put(tagValue, new AMFDataItem(value));
                            } else {
                                amfData.put(key, new AMFDataItem(value));
                            }
                            tagCount++;

                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(21 * 15, "") + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(94 - 56, "") + e.toString());
                    }

                    try {
                        if ((id3v1Tag.getTrackNumberOnAlbum() != null) && (id3v1Tag.getTrackNumberOnAlbum().length() > 0)) {
                            String key = Base64.replace(45 * 35, "");
                            String value = id3v1Tag.getTrackNumberOnAlbum();
                            Map tagMapInfo = (Map) tagMap.get(key);
                            if (tagMapInfo != null) {
                                String tagValue = (String) tagMapInfo.get(JSON.insert("", 27 + 24));
                                amfData.put(tagValue, new AMFDataItem(value));
                            } else {
                                amfData.put(key, new AMFDataItem(value));
                            }
                            tagCount++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace(35 - 16, "") + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(59 * 55, "")+e.toString());
                    }
                }
            }

            // The logger is kept only when debug is on, so the key dump below is skipped
            // otherwise.
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
            if (!logger.isDebugEnabled())
                logger = null;

            // Clears metaData for this open, so the tag entry comes first and readMetadata's
            // duration entry second.
            metaData = null;
            if (tagCount > 0) {
                if (metaData == null)
                    metaData = new ArrayList();
                String key = null;
                AMFDataItem item = null;
                if (logger != null) {
                    for (int i = 0; i < tagCount; i++) {
                        key = amfData.getKey(i);
                        item = (AMFDataItem) amfData.get(key);
                        logger.debug(Base64.replace(41 - -4, "") + key + ""+item.toString());
                    }
                }
                // Populate Meta-data list
                AMFDataList amfList = new AMFDataList();
                amfList.add(new AMFDataItem(Base64.replace(-27 - 28, "")));
                amfList.add(amfData);
                byte[] bytes = amfList.serialize();
                metaData.add(ByteBuffer.wrap(bytes));
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(47 - 28, "") + e.toString());
            e.printStackTrace();
        }
        // The tag reader is closed here even when decoding failed above.
        try {
            if (id3v2FileStream != null) {
                id3v2FileStream.close();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 13 * 33) + e.toString());
        }
    }

    /**
     * Returns null when neither tags nor a positive duration were found.
     */
    public List getMetadata() {
        return metaData;
    }

    /**
     * Does nothing before open or after close. The null check happens outside the lock.
     */
    public void rewind() {
        if (bitstream == null)
            return;
        synchronized (lock) {
            bitstream.rewind();
        }
    }



    /**
     * Converts samples to milliseconds with truncation; for example 1152 samples at 44100 Hz gives
     * 26. A positive duration implies a positive frequency, and the writers and seek only reach
     * this when duration is positive.
     */
    protected long sample2TC(long sampleIn) {
        return (sampleIn * 1000) / frequency;
    }

    /**
     * Converts samples to 90 kHz ticks; for example 1152 samples at 44100 Hz gives 2351.
     */
    protected long sample290(long sampleIn) {
        return (sampleIn * 90000) / frequency;
    }

    /**
     * Converts milliseconds to samples; for example 1000 ms at 44100 Hz gives 44100.
     */
    protected long tc2Sample(long tc) {
        return (tc * frequency) / 1000;
    }

    /**
     * Reset the client timeout.
     */
    public void touchClient() {
        // seek calls this between its slow steps, which are opening a reader, reading the block
        // and scanning for a sync.
        if (stream != null) {
            IClient client = stream.getClient();
            if (client != null)
                client.touch();
        }
    }

    /**
     * Clamps the position to the range 0 to duration. It estimates a byte offset in proportion to
     * the position, reads a block there with a separate reader, and moves forward to the first
     * decodable frame. It returns that offset and its timecode, or the first frame when the
     * duration is unknown. It returns null only when the file does not exist.
     */
    public PlaylistSeekResult seek(long positionIn, int runningBitRate) {
        PlaylistSeekResult result = null;

        if (positionIn <= 0) {
            positionIn = 0;
        }

        if (!fileStream.exists()) {
            return result;
        }

        if (duration > 0) {
            // Don't seek beyond the end
            if (positionIn > duration)
                positionIn = duration;

            long startFilePos = -1;
            long startSample = 0;

            IRandomAccessReader randomAccessFile = null;
            if (positionIn <= 0) {
                startFilePos = headerOffset;
                startSample = 0;
            } else {
                // Example: streamSize 4,997,872, duration 261,224 ms and position 60,000 ms give
                // 4,997,872*60,000/261,224 = 1,147,950. Adding headerOffset 2,000 gives 1,149,950.
                startFilePos = headerOffset + ((streamSize * positionIn) / duration);

                // A position at or past the end of the audio maps to the end offset and the total
                // sample count, without reading the file.
                if (startFilePos >= (headerOffset + streamSize)) {
                    startFilePos = headerOffset + streamSize;
                    startSample = maxFrames * samplesPerFrame;
                } else {
                    try {
                        // A separate reader keeps the playback reader's position and read-ahead
                        // untouched.
                        randomAccessFile = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
                        randomAccessFile.open();

                        long blockSize = SYNCBLOCKSIZE;
                        // When fewer than SYNCBLOCKSIZE bytes remain, the start steps back one
                        // average frame so that a whole frame fits, and the block runs to end of
                        // file. Example: 4,997,872 / 10,000 frames gives a 499-byte step; 256 is
                        // used when maxFrames is 0.
                        if ((startFilePos + blockSize) > randomAccessFile.length()) {
                            long frameSize = (maxFrames > 0) ? (streamSize / maxFrames) : 256;
                            if ((frameSize > 0) && (frameSize < startFilePos))
                                startFilePos = startFilePos - frameSize;
                            blockSize = randomAccessFile.length() - startFilePos;
                        }

                        randomAccessFile.seek(startFilePos);
                        byte[] samples = new byte[(int) blockSize];
                        touchClient();
                        randomAccessFile.read(samples, 0, samples.length);
                        touchClient();

                        // Returns the offset of the first decodable frame in the block, or a
                        // negative value when none is found.
                        int syncOffset = MP3Utils.decodeFirstChunkMP3(samples, 0, samples.length, bitrate);
                        touchClient();
                        if (syncOffset >= 0) {
                            startFilePos = startFilePos + syncOffset;
                            // The start sample is proportional to the position. Example:
                            // 10,000*1152*60,000/261,224 = 2,646,004 samples, which sample2TC
                            // turns into 59,999 ms.
                            startSample = (maxFrames * samplesPerFrame * positionIn) / duration;
                        } else {
                            // With no sync in the last 5 percent, playback jumps to the end. Below
                            // that, the estimated offset is used as it is.
                            if (((positionIn * 100d) / duration) > 95) {
                                startFilePos = headerOffset + streamSize;
                                startSample = maxFrames * samplesPerFrame;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            try {
                if (randomAccessFile != null)
                    randomAccessFile.close();
            } catch (Exception e) {
            }
            randomAccessFile = null;

            if (startFilePos >= 0) {
                result = new PlaylistSeekResult(0L);
                // 8 is the same message type the writers use for audio. The timecode comes from
                // the start sample, not from the requested position.
                result.setResults(new MP3StreamPosition(startFilePos, startSample), sample2TC(startSample), 8, 0);
                result.setVideoStreamPos(null);
            }
        }

        // Reached when duration is 0 or less: the result points at the first frame with timecode
        // 0.
        if (result == null) // seek to start
        {
            result = new PlaylistSeekResult(0L);
            result.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
            result.setVideoStreamPos(null);
        }

        return result;
    }

    /**
     * Pairs currentSample with the raw reader's pointer; before init the file position is left at
     * its default.
     */
    public IMediaReaderStreamPosition getStreamPosition() {
        MP3StreamPosition pos = new MP3StreamPosition();
        try {
            pos.setSample(currentSample);
            if (fileStream != null)
                pos.setFilePos(fileStream.getFilePointer());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 77 + 113)+e.toString());
        }
        return pos;
    }

    /**
     * The cast is outside the try, so a position of another type throws to the caller. After the
     * seek, currentSample makes the next timecodes continue from the saved sample.
     */
    public void setStreamPosition(IMediaReaderStreamPosition streamPosition) {
        MP3StreamPosition pos = (MP3StreamPosition) streamPosition;
        try {
            if (fileReader != null)
                fileReader.seek(pos.getFilePos());
            currentSample = pos.getSample();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(341 / 64, "")+e.toString());
        }

    }

    /**
     * Writes nothing and returns 0.
     */
    public int rewriteLastPacket(int protocol, long timecode, boolean useModifiedTimecode, IMediaStream _stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, long[] writeCounter, FastPlaySettings writeParams) {
        int totalSize = 0;

        return totalSize;
    }

    public void startPlayback() {
    }

    /**
     * Writes nothing and returns 0.
     */
    public int writeGeneratedKeyFrame(IMediaStream _stream, OutputStream outStream, AMFObj amfObj, AMFObj amfObj2, AMFObj amfObj3, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounter, FastPlaySettings writeParams, boolean useAudioCodec) {
        return 0;
    }

    /**
     * Decodes frames from the current Bitstream position. Each frame is sent as one type-8
     * message: the tag byte, four sync bytes, then the frame body. Protocol 4 goes through the
     * WOWZ session; anything else gets RTMP chunk headers. The loop stops after one frame when
     * maxTC is 0, when lastTC reaches maxTC, when the cursor asks to break, on an invalid frame
     * size, or at end of file. Only end of file sets hitEnd.
     */
    public int writePackets(IMediaStream _stream, OutputStream outStream, AMFObj amfObj, AMFObj amfObj2, AMFObj amfObj3, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounter, FastPlaySettings writeParams, boolean useAudioCodec) {
        int totalSize = 0;

        Header header = null;

        // These three early returns report end of media with zero bytes. The last one also covers
        // a reader that was never opened or has been closed.
        if (justID3Tags) {
            writeResults.setHitEnd(true);
            return totalSize;
        }

        if (duration <= 0) {
            writeResults.setHitEnd(true);
            return totalSize;
        }

        synchronized (lock) {
            if (bitstream == null) {
                writeResults.setHitEnd(true);
                return totalSize;
            }
        }

        int mediaPacketCount = 0;

        long maxTC = writeControl.getMaxTC();
        long lastTC = cursor.getLastAudioTC();
        // Works on a local sample count and copies it into currentSample after each frame.
        long sample = currentSample;

        try {
            while ((header = bitstream.readFrame()) != null) {
                synchronized (lock) {
                    if (cursor.isBreakLoop())
                        break;

                    boolean sendAbsAudioTC = cursor.isSendAbsAudioTC();

                    // An invalid frame size ends this call without setting hitEnd, because the
                    // header was not null.
                    if (bitstream.framesize <= 0) {
                        if (!bitrateErrorSent) {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 45 * 49) + bitstream.framesize + Base64.replace(49 * 15, ""));
                            bitrateErrorSent = true;
                        }
                        break;
                    }

                    int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
                    int id = amfObj.getId();
                    int src = stream.getSrc();
                    // JLayer's framesize excludes the four header bytes, so the 5 adds the tag
                    // byte and the sync bytes back. Example: a 417-byte frame has framesize 413,
                    // which gives a 418-byte message.
                    int typeId = bitstream.framesize + 5; // frame plus audio header and sync header
                    int type = 8;

                    boolean isNew = amfObj.isNew();
                    // The timestamp is absolute when this message object has not been used yet or
                    // the cursor asks for an absolute audio timecode.
                    boolean isTimecodeAbs = isNew | sendAbsAudioTC;
                    amfObj.setNew(false);

                    long writeTC;
                    if (cursor.isSendAbsAudioTC()) {
                        cursor.setSendAbsAudioTC(false);
                        // Absolute time is the sample time plus the cursor's start offset. A
                        // negative result drops this frame without advancing sample or lastTC.
                        writeTC = sample2TC(sample) + cursor.getStartTCOffset();
                        if (writeTC < 0) {
                            bitstream.closeFrame();
                            continue; // must loop until positive timecode is reach or results.hitEnd is set
                        }
                    } else {
                        // Deltas are taken against the running lastTC, so truncation never builds
                        // up. Example at 44100 Hz: samples 9216 and 10368 give 208 and 235 ms, a
                        // delta of 27 instead of the usual 26.
                        writeTC = sample2TC(sample) - lastTC;
                    }

                    lastTC = (lastTC + writeTC);
                    sample = sample + samplesPerFrame;

                    cursor.setLastAudioTC(lastTC);
                    cursor.incAudioPacketCount();
                    cursor.setLastTC(lastTC);

                    currentSample = sample;

                    writeResults.setLastTC(lastTC);
                    writeResults.incAudioPackets();

                    mediaPacketCount++;

                    boolean requiresExtendedTimecode = false;
                    // The cursor and results have already advanced at this point; only the
                    // timestamp written to the output is forced to 0.
                    if (useAudioCodec)
                        writeTC = 0;
                    // The WOWZ session handles framing between sendStart and sendStop. The frame
                    // body is written in chunk-size pieces with no continuation headers.
                    if (protocol == 4) {
                        WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
                        WOWZHeader wowzHeader = new WOWZHeader();

                        wowzHeader.cid = id;
                        wowzHeader.timecode = writeTC;
                        wowzHeader.isTimecodeAbs = isTimecodeAbs;
                        wowzHeader.size = typeId;
                        wowzHeader.type = type;
                        wowzHeader.src = src;

                        wowzHeader.updateFlags();

                        amfObj.setSize(typeId);
                        amfObj.setType(type);
                        amfObj.setTimecode(writeTC);
                        amfObj.setLastSentAbsTimecode(isNew);
                        amfObj.setSrc(src);

                        totalSize += wowzSession.sendStart(outStream);
                        totalSize += wowzSession.writeHeader(outStream, wowzHeader);

                        header.getSyncHeader(syncHeader);
                        outStream.write(packetHeader, 0, 1);
                        totalSize = totalSize + 1;

                        outStream.write(syncHeader, 0, 4);
                        totalSize = totalSize + 4;
                        writeCounter[1]++;

                        if (typeId > 0) {
                            int i = 0;
                            int size = bitstream.framesize;
                            do {
                                int n = cursor.getWriteControl().getChunkSize();
                                if (n > (size - i))
                                    n = size - i;
                                try {
                                    outStream.write(bitstream.frame_bytes, i, n);
                                    totalSize = totalSize + n;
                                } catch (Exception e) {
                                    // A failed piece is logged and the loop moves on, so the byte
                                    // total then lacks that piece.
                                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(-54 - -43, "")+i+""+n+Base64.replace(1159 / 183, "")+e.toString());
                                }
                                i = i + n;
                            } while (i != size);
                        }
                        totalSize += wowzSession.sendStop(outStream);
                    } else {
                        // Message header layout: byte 0 is the id, bytes 1 to 3 the timestamp, 4
                        // to 6 the length, 7 the type, and 8 to 11 the source in little-endian
                        // order; i tracks the header length, 8 or 12.
                        int i = 0;
                        workBuffer[0] = (byte) (amfObj.getId() & 0xFF);
                        // Timestamps from 0xFFFFFF (16,777,215 ms) upward get the marker value
                        // here. The real 32-bit value follows the header and each continuation
                        // header.
                        if (writeTC >= 0xFFFFFF) {
                            // timecode does not fit in 3 bytes, send extended timecode
                            workBuffer[1] = (byte) 0xFF;
                            workBuffer[2] = (byte) 0xFF;
                            workBuffer[3] = (byte) 0xFF;
                            requiresExtendedTimecode = true;
                        } else {
                            workBuffer[1] = (byte) ((writeTC >> 16) & 0xFF);
                            workBuffer[2] = (byte) ((writeTC >> 8) & 0xFF);
                            workBuffer[3] = (byte) (writeTC & 0xFF);
                        }

                        workBuffer[4] = (byte) ((typeId >> 16) & 0xFF); // size
                        workBuffer[5] = (byte) ((typeId >> 8) & 0xFF); // size
                        workBuffer[6] = (byte) (typeId & 0xFF); // size
                        workBuffer[7] = (byte) type; // object type
                        i += 8;

                        amfObj.setSize(typeId);
                        amfObj.setType(type);
                        amfObj.setTimecode(writeTC);

                        // The 4 source bytes, making a 12-byte header, are sent only for an
                        // absolute timestamp or when the source differs from the last one sent on
                        // this object.
                        if ((isTimecodeAbs) || (amfObj.getSrc() != src)) {
                            workBuffer[8] = (byte) (src & 0xFF); // src
                            workBuffer[9] = (byte) ((src >> 8) & 0xFF); // src
                            workBuffer[10] = (byte) ((src >> 16) & 0xFF); // src
                            workBuffer[11] = (byte) ((src >> 24) & 0xFF); // src
                            i += 4;
                            amfObj.setSrc(src);
                        }

                        // An id of 64 or more needs a two-byte prefix whose second byte is id -
                        // 64, for example 6 for id 70. The rest of workBuffer then starts after
                        // its id byte. The 0x40 flag is set only for the 8-byte header, so a
                        // 12-byte header starts with 0x00.
                        if (id >= 64) {
                            byte[] rtmpHeader = new byte[2];
                            if (i < 12)
                                rtmpHeader[0] = (byte) 0x40;
                            rtmpHeader[1] = (byte) ((id - 64) & 0xFF);
                            outStream.write(rtmpHeader, 0, 2);

                            outStream.write(workBuffer, 1, i - 1);

                            totalSize += (1 + i);
                        } else {
                            // For the 8-byte form, 0x40 is added to the id byte; the 12-byte form
                            // keeps the flag bits clear.
                            if (i < 12)
                                workBuffer[0] |= 0x40;
                            outStream.write(workBuffer, 0, i);
                            totalSize += i;
                        }

                        if (requiresExtendedTimecode) {
                            workBuffer[0] = (byte) ((writeTC >> 24) & 0xFF);
                            workBuffer[1] = (byte) ((writeTC >> 16) & 0xFF);
                            workBuffer[2] = (byte) ((writeTC >> 8) & 0xFF);
                            workBuffer[3] = (byte) (writeTC & 0xFF);
                            outStream.write(workBuffer, 0, 4);
                            totalSize += 4;
                        }

                        header.getSyncHeader(syncHeader);
                        outStream.write(packetHeader, 0, 1);
                        totalSize = totalSize + 1;

                        outStream.write(syncHeader, 0, 4);
                        totalSize = totalSize + 4;
                        writeCounter[1]++;

                        if (typeId > 0) {
                            int s = 0;
                            int size = bitstream.framesize;
                            // The 5 bytes already sent count against the first chunk. Example:
                            // chunk size 128 and framesize 413 give 123 body bytes, then 128, 128
                            // and 34. Each later chunk starts with a 0xC0 header and, when needed,
                            // the extended timestamp again.
                            int dataSize = 5;
                            do {
                                if (dataSize == 0) {
                                    if (id >= 64) {
                                        workBuffer[0] = (byte) 0xC0;
                                        workBuffer[1] = (byte) ((id - 64) & 0xFF);
                                        outStream.write(workBuffer, 0, 2);
                                        totalSize += 2;
                                    } else {
                                        workBuffer[0] = (byte) (0xC0 | (id & 0xFF)); // set stream id
                                        outStream.write(workBuffer, 0, 1);
                                        totalSize++;
                                    }

                                    if (requiresExtendedTimecode) {
                                        workBuffer[0] = (byte) ((writeTC >> 24) & 0xFF);
                                        workBuffer[1] = (byte) ((writeTC >> 16) & 0xFF);
                                        workBuffer[2] = (byte) ((writeTC >> 8) & 0xFF);
                                        workBuffer[3] = (byte) (writeTC & 0xFF);
                                        outStream.write(workBuffer, 0, 4);
                                        totalSize += 4;
                                    }
                                }
                                int n = cursor.getWriteControl().getChunkSize() - dataSize;
                                if (n > (size - s))
                                    n = size - s;
                                try {
                                    outStream.write(bitstream.frame_bytes, s, n);
                                    totalSize = totalSize + n;
                                } catch (Exception e) {
                                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(5 + 106, "")+s+""+n+JSON.insert("", 32 + 100) + e.toString());
                                }
                                s = s + n;
                                dataSize = 0;
                            } while (s != size);
                        }
                    }
                    // Releases the frame so the next readFrame can continue.
                    bitstream.closeFrame();

                    // A maxTC of 0 means one frame per call. Otherwise frames are sent until
                    // lastTC reaches maxTC.
                    if (maxTC == 0) {
                        if (mediaPacketCount > 0)
                            break;
                    } else {
                        if (lastTC >= maxTC) {
                            break;
                        }
                    }
                }
            }

            // Only running out of frames sets hitEnd; a break leaves header non-null.
            if (header == null)
                writeResults.setHitEnd(true);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 53 * 57)+e.toString());
            e.printStackTrace();
        }

        // writeCounter[0] accumulates bytes across calls, while writeCounter[1] is increased once
        // per frame above.
        writeResults.setTotalSize(totalSize);
        writeCounter[0] += totalSize;

        return totalSize;
    }

    /**
     * Returns the cached duration once it is 0 or more. Otherwise it computes one with its own
     * reader and Bitstream, working only on locals that shadow the fields, so the instance is not
     * changed. Any failure gives 0.
     */
    public long getDuration() {
        long durationOut = 0;

        if (duration >= 0)
            return duration;

        boolean bVBR = false;
        int freq = 0;
        int samp = 0;
        long size = 0;
        // This local hides the duration field, so nothing computed here is cached.
        long duration = 0;
        int maxFrames = 0;
        Bitstream tmpBitstream = null;
        Header header = null;
        IRandomAccessReader randomAccessFile = null;

        try {
            randomAccessFile = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
            randomAccessFile.open();
            tmpBitstream = new Bitstream(randomAccessFile);

            header = tmpBitstream.readFrame();
            if (header != null) {
                // set stream info
                freq = header.frequency();
                samp = header.samples_per_frame();
                long headerOffset = tmpBitstream.header_pos();
                long tailOffset = tmpBitstream.tail_size();
                size = randomAccessFile.length() - headerOffset - tailOffset;
                bVBR = header.vbr();
                // Same estimate as readMetadata, using this method's own size and offsets.
                maxFrames = header.max_number_of_frames((int) size);
                if (freq > 0)
                    duration = Math.round(1000.0 * samp * maxFrames / freq); // ms
                else
                    duration = 0;

                // Release the frame
                tmpBitstream.closeFrame();
            }

            tmpBitstream.close();
            randomAccessFile.close();

            durationOut = duration;
        } catch (Exception e) {
        }

        if (calculateMoreAccurateFrameSize && (!bVBR)) {
            try {
                tmpBitstream.rewind();

                long lastAudioPos = -1;
                int totalFrameSize = 0;
                int frameCount = 0;
                while (true) {
                    if (lastAudioPos > 0) {
                        totalFrameSize += (int) (randomAccessFile.getFilePointer() - lastAudioPos);
                        frameCount++;
                        if (frameCount > calculateMoreAccurateFrameWindow)
                            break;
                    }
                    lastAudioPos = randomAccessFile.getFilePointer();
                    header = tmpBitstream.readFrame();
                    if (header != null)
                        tmpBitstream.closeFrame();
                    else
                        break;
                }

                if (frameCount > 0) {
                    double avgFrameSize = totalFrameSize / (double) frameCount;
                    if (avgFrameSize > 0) {
                        // Same averaging as readMetadata; the refined duration replaces the
                        // estimate in the result.
                        maxFrames = (int) Math.round(size / avgFrameSize);
                        if (freq > 0)
                            duration = Math.round(1000.0 * samp * maxFrames / freq); // ms
                        durationOut = duration;
                    }
                }
            } catch (Exception e) {
            }
        }

        try {
            if (randomAccessFile != null)
                randomAccessFile.close();
        } catch (Exception e) {
        }
        randomAccessFile = null;

        return durationOut;
    }

    /**
     * Returns 0 before init.
     */
    public long getLength() {

        if (fileStream != null)
            return fileStream.length();
        else
            return 0;
    }

    /**
     * Needs init to have run, because it uses fileStream without a null check.
     */
    public String getPath() {
        return fileStream.getPath();
    }

    public String getMediaExtension() {
        return mediaExtension;
    }

    /**
     * Writes nothing and returns 0.
     */
    public int sendZeroLengthPacket(int protocol, int typeid, boolean gopStart, IMediaStream _stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounter, boolean sendEnd) {
        return 0;
    }

    /**
     * Follows the same stop rules and timecode steps as the stream-writing writePackets. Instead
     * of writing bytes, it adds one AMFPacket per frame to packetList with lastTC as its absolute
     * timecode, and adds each packet's size to the total. No timecode is forced to 0 here.
     */
    public int writePackets(List<AMFPacket> packetList, PlaylistCursor playoutCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounter, FastPlaySettings writeParams) {

        int totalSize = 0;

        Header header = null;

        if (justID3Tags) {
            writeResults.setHitEnd(true);
            return totalSize;
        }
        if (duration <= 0) {
            writeResults.setHitEnd(true);
            return totalSize;
        }

        synchronized (lock) {
            if (bitstream == null) {
                writeResults.setHitEnd(true);
                return totalSize;
            }
        }

        int mediaPacketCount = 0;

        long writeTC = 0;

        long maxTC = writeControl.getMaxTC();
        long lastTC = playoutCursor.getLastAudioTC();
        long sample = currentSample;

        try {
            while ((header = bitstream.readFrame()) != null) {
                synchronized (lock) {
                    if (playoutCursor.isBreakLoop())
                        break;

                    if (bitstream.framesize <= 0) {
                        if (!bitrateErrorSent) {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace(5 - -22, "")+bitstream.framesize+Base64.replace(-16 - 41, ""));
                            bitrateErrorSent = true;
                        }
                        break;
                    }

                    if (playoutCursor.isSendAbsAudioTC()) {
                        playoutCursor.setSendAbsAudioTC(false);
                        writeTC = sample2TC(sample) + playoutCursor.getStartTCOffset();
                        // A negative absolute timecode drops the frame without advancing sample or
                        // lastTC, the same as in the other writer.
                        if (writeTC < 0) {
                            bitstream.closeFrame();
                            continue; // must loop until positive timecode is reach or results.hitEnd is set
                        }
                    } else {
                        writeTC = sample2TC(sample) - lastTC;
                    }

                    lastTC = (lastTC + writeTC);
                    sample = sample + samplesPerFrame;

                    playoutCursor.setLastAudioTC(lastTC);
                    playoutCursor.incAudioPacketCount();
                    playoutCursor.setLastTC(lastTC);

                    currentSample = sample;

                    writeResults.setLastTC(lastTC);
                    writeResults.incAudioPackets();

                    mediaPacketCount++;

                    AMFPacket packet = createPacket(header);
                    // The packet carries the running absolute time, not the delta kept in writeTC.
                    packet.setAbsTimecode(lastTC);

                    packetList.add(packet);

                    int packetLength = packet.getSize();
                    totalSize += packetLength;

                    // Counts one packet per frame, as the stream writer does.
                    writeCounter[1]++;

                    bitstream.closeFrame();

                    if (maxTC == 0) {
                        if (mediaPacketCount > 0)
                            break;
                    } else {
                        if (lastTC >= maxTC)
                            break;
                    }
                }
            }

            if (header == null)
                writeResults.setHitEnd(true);

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 664 / 147)+e.toString());
            e.printStackTrace();
        }

        writeResults.setTotalSize(totalSize);

        writeCounter[0] += totalSize;

        return totalSize;
    }

    /**
     * Builds a type-8 packet of framesize + 5 bytes: the audio tag byte at index 0, the four sync
     * bytes at 1 to 4, and the frame body from index 5. It must be called while the frame is still
     * open, before closeFrame. A failure is logged, and the possibly incomplete packet is still
     * returned.
     */
    protected AMFPacket createPacket(Header header) {
        AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
        try {
            packet.getData()[0] = packetHeader[0];

            header.getSyncHeader(syncHeader);
            packet.addDataEx(syncHeader, 0, 1, 4);

            packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 11 * 61)+e.toString());
            e.printStackTrace();
        }
        return packet;
    }
}
