/*
 * Writes chunks of a stream's media packets to an FLV file on disk, opening the file anew for each
 * chunk and closing it when the chunk is done. On a chunk marked new, it decides whether to append
 * to, version or replace an existing file, then writes an FLV header, rewriting the stream's own
 * metadata buffer when one is supplied. Packets are either handed whole to FLVUtils.writePackets
 * or, in key-frame wait mode, written one by one here, with audio and video held back until the
 * first video key frame. On a chunk marked finished, the largest written timecode becomes the
 * file's duration and the application is notified.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

// Writes FLV files from incoming media packets
public class MediaWriterFLV implements IMediaWriter {
    // parent stream
    protected IMediaStream parent = null;
    protected MediaWriterItem mediaWriterItem = null;
    // last written timecodes
    protected long[] currentTCs = new long[3];
    /**
     * Set only when a finished chunk is written, in milliseconds, and returned by getDuration.
     */
    protected long duration = 0;
    // metadata to add to header
    protected Map<String, Object> extraMetadata = new HashMap<>();
    // if true, version an existing file instead of deleting it
    protected boolean versionFile = false;
    // if true wait for video keyframe before writing
    protected boolean waitForVideoKeyFrame = false;
    // to hold back audio until the first video keyframe
    protected boolean audioWaitForVideoKeyFrame = false;
    /**
     * Turns true at the first video key frame seen in wait mode; writePackets never sets it back
     * to false.
     */
    protected boolean hitVideoKeyFrame = false;
    /**
     * Set on a new chunk when waitForVideoKeyFrame is on, and it selects the packet-by-packet path
     * instead of FLVUtils.writePackets.
     */
    protected boolean waitForKeyFrameMode = false;
    /**
     * Largest timecode written by the packet-by-packet path; at finish it is used as the duration
     * instead of currentTCs.
     */
    protected long waitForKeyDuration = 0;
    /**
     * Offset added to every timecode in wait mode: the last timecode of the existing file when
     * appending, otherwise 0.
     */
    protected long waitForKeyStartTC = 0;
    /**
     * Once true, the first audio, video or data packet's relative timecode has been captured in
     * firstFrameTC, so later packets are measured from it.
     */
    protected boolean hitFirstRealFrame = false;
    /**
     * Latest AAC sequence header seen while audio was held back; it is written just before the
     * next audio packet that is written.
     */
    protected AMFPacket audioCodecConfig = null;
    /**
     * Latest AVC sequence header seen before the first key frame; it is written just before the
     * first video frame that is written.
     */
    protected AMFPacket videoCodecConfig = null;
    /**
     * Makes the write-complete callback fire only once per recording; each new chunk sets it back
     * to true.
     */
    protected boolean notifyWriteComplete = true;

    /**
     * Starts at 0, so the first packet's relative timecode equals its absolute timecode until it
     * is captured here.
     */
    private long firstFrameTC = 0;

    public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {
        this.mediaWriterItem = mediaWriterItem;
    }

    public void setParent(IMediaStream parent) {
        this.parent = parent;
    }

    /**
     * All list arguments except waitPackets are parallel and indexed together: packets,
     * headerBuffers, flags, types, timecodes and extras. isNew starts a recording and finished
     * closes it. Call with isNew for the first chunk, so the file and timecodes are reset before
     * later chunks append.
     */
    public void writePackets(List packets, List waitPackets, List headerBuffers, List flags, List types, List timecodes, List extras, boolean isNew, boolean finished) {
        File outFile = parent.getStreamFileForWrite();
        boolean doAppend = parent.isAppend();
        // A new chunk sets the starting timecode and clears the file. A later chunk always appends
        // to what the earlier chunks wrote.
        if (isNew) {
            // initialize timecode for first chunk
            long startTime = 0;

            // if the file doesn't exist on disk, disable append mode
            if (outFile.exists()) {
                if (doAppend) {
                    // Appending continues from the file's last timecode, so if the file ends at
                    // 5000 ms, new timecodes start from 5000.
                    startTime = FLVUtils.getLastTC(outFile);
                } else {
                    // Without append, the old file is either kept under a versioned name or
                    // deleted, so the new recording starts empty.
                    if (versionFile) {
                        FileUtils.versionFile(outFile);
                    } else {
                        try {
                            outFile.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                // There is no file to append to, so the stream is opened for overwrite and the
                // header is written.
                doAppend = false;
            }

            // All three timecodes start at the same point, so the later maximum at finish never
            // falls below the start time.
            currentTCs[0] = currentTCs[1] = currentTCs[2] = startTime;
            waitForKeyStartTC = startTime;
            notifyWriteComplete = true;
        } else {
            doAppend = true;
        }

        if (isNew && waitForVideoKeyFrame) {
            // Audio is held back only when more than two wait packets arrive with the new chunk.
            this.audioWaitForVideoKeyFrame = waitPackets.size() > 2;
            waitForKeyFrameMode = true;
        }

        try {
            // These checks only log warnings. Opening the stream is still attempted, and if it
            // fails the outer catch logs the error.
            if (outFile.getParentFile() == null) {
                WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.replace(16 - -55, "") + outFile.getPath());
            } else if (!outFile.getParentFile().exists()) {
                WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.insert("", 505 / 99) + outFile.getParentFile().getPath());
            } else if (outFile.exists() && !outFile.canWrite()) {
                WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.insert("", 55 * 15) + outFile.getPath());
            }

            // Open output stream for writing
            OutputStream outputStream = new FileOutputStream(outFile, doAppend);

            if (isNew) {
                String encoderInfo = null;
                int videoDataRate = -1;
                int audioDataRate = -1;

                boolean writeHeaderFromItem = true;
                // Headers are written only for a fresh file; an appended file already has them.
                if (!doAppend) {

                    // check for header buffers passed in from the live stream
                    if (headerBuffers.size() > 0) {
                        try {
                            // process the first header buffer if it matches
                            ByteBuffer metaDataBuffer = (ByteBuffer) headerBuffers.get(0);
                            if (metaDataBuffer != null) {
                                AMFDataList dataList = new AMFDataList(metaDataBuffer);
                                // At least a name and a value are required.
                                if (dataList != null && dataList.size() >= 2) {
                                    String dataName = dataList.getString(0);
                                    if (dataName != null) {
                                        // If the first string matches this one fixed name, that
                                        // element is removed and the following string becomes the
                                        // name to check.
                                        if (dataName.equalsIgnoreCase(JSON.insert("", 13 + 45))) {
                                            dataList.remove(0);
                                            dataName = dataList.getString(0);
                                        }
                                        // Only a matching name causes the live buffer to be
                                        // rewritten. Otherwise writeHeaderFromItem stays true and
                                        // a header is generated from scratch.
                                        if (dataName.equalsIgnoreCase(Base64.replace(71 - 29, ""))) {
                                            // After the possible removal above, index 1 is the
                                            // value that follows the name.
                                            AMFDataMixedArray mixedArray = (AMFDataMixedArray) dataList.get(1);
                                            if (mixedArray != null) {
                                                // Each key is added only when it is absent, so
                                                // values already sent by the live stream are kept.
                                                if (!mixedArray.containsKey(Base64.replace(55 * 43, ""))) {
                                                    mixedArray.put(Base64.replace(-9 - 1, ""), new AMFDataItem(0.0));
                                                }
                                                if (!mixedArray.containsKey(Base64.replace(5 * 43, ""))) {
                                                    Date curDate = new Date();
                                                    // The current time is formatted in the system
                                                    // default time zone with the US locale.
                                                    String curDateStr = FastDateFormat.getInstance(Base64.replace(15 - -54, ""), SystemUtils.defaultTimeZone, Locale.US).format(curDate);
                                                    mixedArray.put(JSON.insert("", 61 * 7), new AMFDataItem(curDateStr));
                                                }
                                                if (!mixedArray.containsKey(Base64.replace(42 - 23, "")) && videoDataRate >= 0) {
                                                    mixedArray.put(JSON.insert("", 1209 / 188), new AMFDataItem(videoDataRate));
                                                }
                                                if (!mixedArray.containsKey(JSON.insert("", 25 * 53)) && audioDataRate >= 0) {
                                                    mixedArray.put(Base64.replace(11 * 7, ""), new AMFDataItem(audioDataRate));
                                                }
                                                if (!mixedArray.containsKey(JSON.insert("", 1427 / 224)) && encoderInfo != null) {
                                                    mixedArray.put(Base64.replace(289 / 60, ""), new AMFDataItem(encoderInfo));
                                                }

                                                // this callback allows the user to add metadata to the stream
                                                if (parent != null)
                                                    parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);

                                                // add metadata to mixedArray
                                                if (extraMetadata != null) {
                                                    // A single one-element array is reused for each
                                                    // value. Values that convert to null are skipped,
                                                    // and converted values replace any same-named key
                                                    // already in the array.
                                                    Object[] inParams = new Object[1];
                                                    Set extraEntries = extraMetadata.keySet();
                                                    Iterator iterator = extraEntries.iterator();
                                                    while (iterator.hasNext()) {
                                                        String propname = (String) iterator.next();
                                                        inParams[0] = extraMetadata.get(propname);
                                                        AMFData[] outParams = AMFUtils.convertParams(inParams);
                                                        if (outParams != null) {
                                                            mixedArray.put(propname, outParams[0]);
                                                        }
                                                    }
                                                }

                                                int type = 18;
                                                // The name and value list is serialized back into
                                                // AMF bytes after every change.
                                                byte[] data = dataList.serialize();
                                                int totalLen = data.length;


                                                // write the metadata
                                                FLVUtils.writeShortHeader(outputStream);
                                                // The rewritten metadata is written as an FLV script
                                                // data tag (type 18) at timecode 0.
                                                FLVUtils.writeChunk(outputStream, ByteBuffer.wrap(data), totalLen, (long) 0, (byte) type);
                                                writeHeaderFromItem = false;

                                                // remove from list of packets to be written
                                                headerBuffers.remove(0);
                                                // The first entries of headerBuffers, timecodes and
                                                // extras are removed together, which keeps the
                                                // parallel lists aligned by index.
                                                timecodes.remove(0);
                                                if (extras != null)
                                                    extras.remove(0);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    // This is used when no usable header buffer was supplied or its name did not
                    // match. The generated header carries extraMetadata.
                    if (writeHeaderFromItem)
                        FLVUtils.writeHeader(outputStream, 0, audioDataRate, videoDataRate, encoderInfo, extraMetadata);

                    boolean writeHeadersFromStream = true;
                    if (packets.size() != 0) {
                        ByteBuffer firstPacket = (ByteBuffer) packets.get(0);
                        long packetType = ((Long) flags.get(0)).longValue();

                        // If the first queued packet has flag 0 and an empty buffer, the empty
                        // audio chunk below is not written.
                        if (packetType == 0 && firstPacket.limit() == 0) {
                            writeHeadersFromStream = false;
                        }
                    }

                    // write an empty audio chunk
                    if (writeHeadersFromStream)
                        FLVUtils.writeChunk(outputStream, null, 0, currentTCs[0], (byte) 8);
                }
            }

            if (waitForKeyFrameMode) {
                // FLVUtils combines all the lists into one list of AMFPacket objects. The caller's
                // lists are then emptied, so none of their contents remain after this call.
                List newPackets = FLVUtils.interleavePackets(packets, waitPackets, headerBuffers, flags, types, timecodes, extras, currentTCs);
                packets.clear();
                waitPackets.clear();
                headerBuffers.clear();
                flags.clear();
                types.clear();
                timecodes.clear();
                if (extras != null)
                    extras.clear();

                for (int i = 0; i < newPackets.size(); i++) {
                    AMFPacket amfPacket = (AMFPacket) newPackets.get(i);

                    // Example: with waitForKeyStartTC 5000, the first packet at absolute time
                    // 12000 is captured as firstFrameTC and written at 5000; a later packet at
                    // 12040 gets 40 and is written at 5040. Negative results are clamped to 0.
                    long packetTC = amfPacket.getAbsTimecode() - firstFrameTC;
                    if (packetTC < 0)
                        packetTC = 0;

                    int chunkLen = amfPacket.getSize();
                    int type = amfPacket.getType();
                    int firstByte = 0;
                    if (chunkLen > 0)
                        firstByte = amfPacket.getFirstByte();

                    if (type == 8) {
                        // While audio is held back, audio packets are dropped; only the latest AAC
                        // sequence header (codec 10, packet type 0) is kept.
                        if (this.audioWaitForVideoKeyFrame) {
                            if (chunkLen > 1) {
                                int audioCodec = FLVUtils.getAudioCodec(firstByte);
                                int secondByte = amfPacket.getSecondByte();

                                if ((audioCodec == 10) && (secondByte == 0))
                                    audioCodecConfig = amfPacket;
                            }
                        } else {
                            if (!hitFirstRealFrame) {
                                firstFrameTC = packetTC;
                                packetTC = 0;
                                hitFirstRealFrame = true;
                            }

                            // The held config goes out first, at the same timecode as the first
                            // audio packet written.
                            if (audioCodecConfig != null) {
                                writePacket(outputStream, audioCodecConfig, packetTC + waitForKeyStartTC);
                                audioCodecConfig = null;
                            }

                            writePacket(outputStream, amfPacket, packetTC + waitForKeyStartTC);
                            waitForKeyDuration = Math.max(packetTC + waitForKeyStartTC, waitForKeyDuration);
                        }
                    } else if (type == 9) {
                        // skip blank two-byte video frames
                        if (chunkLen >= 2) {
                            int secondByte = amfPacket.getSecondByte();

                            // A two-byte video packet is dropped when its first byte has both the
                            // 0x40 and 0x10 bits set and its second byte is 0 or 1.
                            if (chunkLen == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0x00 || secondByte == 0x01)) {
                                continue;
                            }
                        }

                        boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

                        // Before the first key frame, video frames are dropped, and only the
                        // latest AVC sequence header (codec 7, packet type 0) is kept. The key
                        // frame itself also releases held-back audio.
                        if (waitForVideoKeyFrame && !hitVideoKeyFrame) {
                            if (isKeyFrame) {
                                hitVideoKeyFrame = true;
                                audioWaitForVideoKeyFrame = false;
                            } else {
                                if (chunkLen > 1) {
                                    int videoCodec = FLVUtils.getVideoCodec(firstByte);
                                    int secondByte = amfPacket.getSecondByte();

                                    if ((videoCodec == 7) && (secondByte == 0))
                                        videoCodecConfig = amfPacket;
                                }

                                continue;
                            }
                        }

                        // Whichever of audio, video or data is written first sets the time origin
                        // for all the rest.
                        if (!hitFirstRealFrame) {
                            firstFrameTC = packetTC;
                            packetTC = 0;
                            hitFirstRealFrame = true;
                        }

                        if (videoCodecConfig != null) {
                            writePacket(outputStream, videoCodecConfig, packetTC + waitForKeyStartTC);
                            videoCodecConfig = null;
                        }

                        writePacket(outputStream, amfPacket, packetTC + waitForKeyStartTC);
                        waitForKeyDuration = Math.max(packetTC + waitForKeyStartTC, waitForKeyDuration);
                    } else if (type == 18 || type == 15) {
                        if (!hitFirstRealFrame) {
                            firstFrameTC = packetTC;
                            packetTC = 0;
                            hitFirstRealFrame = true;
                        }

                        // The timecode stored inside the data packet is rewritten to match its new
                        // tag timecode; a null result keeps the original packet.
                        AMFPacket newAMFPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, packetTC + waitForKeyStartTC);
                        if (newAMFPacket != null)
                            amfPacket = newAMFPacket;

                        writePacket(outputStream, amfPacket, packetTC + waitForKeyStartTC);
                        waitForKeyDuration = Math.max(packetTC + waitForKeyStartTC, waitForKeyDuration);
                    }
                }
            } else {
                // Adapts FLVUtils.updateOnCuePointTimecode to the callback interface, so
                // FLVUtils.writePackets can rewrite timecodes inside data packets.
                class TimecodeFixer implements IFLVWriterAdjustTimecode {
                    public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int type, long updateTC) {
                        return FLVUtils.updateOnCuePointTimecode(dataBuffer, type, updateTC);
                    }
                }
                TimecodeFixer timecodeFixer = new TimecodeFixer();
                // currentTCs is passed in and read at finish as the source of the duration.
                FLVUtils.writePackets(outputStream, packets, waitPackets, headerBuffers, flags, types, timecodes, extras, currentTCs, timecodeFixer);
            }

            // The stream is closed after every chunk, and the next call opens the file again in
            // append mode.
            outputStream.flush();
            outputStream.close();

        } catch (Exception e) {
            // After an error the finish step below still runs, so duration and the callback happen
            // even for a partial write.
            WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.replace(156 / 41, "") + outFile.getPath() + Base64.replace(21 * 15, "") + e.toString());
            e.printStackTrace();
        }


        // Example: currentTCs of 3000, 2980 and 1000 ms give a duration of 3000, stored as 3.0
        // seconds.
        if (finished) {
            if (waitForKeyFrameMode)
                duration = waitForKeyDuration;
            else
                duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);

            FLVUtils.writeDuration(outFile, (double) duration / 1000.0);

            // The callback fires only on the first finished chunk after each new recording.
            if (parent != null && this.notifyWriteComplete) {
                parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, outFile);
                this.notifyWriteComplete = false;
            }
        }
    }

    /**
     * The whole data buffer, up to its limit, is written as one FLV tag of the packet's own type
     * at the given timecode.
     */
    private final void writePacket(OutputStream outputStream, AMFPacket amfPacket, long packetTC) {
        ByteBuffer byteBuffer = amfPacket.getDataBuffer();
        FLVUtils.writeChunk(outputStream, byteBuffer, byteBuffer.limit(), packetTC, (byte) amfPacket.getType());
    }

    public Map getExtraMetadata() {
        return extraMetadata;
    }

    /**
     * When the map is null, the header-buffer path skips adding extra entries.
     */
    public void setExtraMetadata(Map extraMetadataMap) {
        extraMetadata = extraMetadataMap;
    }

    public boolean isVersionFile() {
        return versionFile;
    }

    public void setVersionFile(boolean versionFile) {
        this.versionFile = versionFile;
    }

    /**
     * Entries are converted to AMF by AMFUtils.convertParams when a header buffer is rewritten;
     * otherwise the map goes to FLVUtils.writeHeader.
     */
    public void putMetaData(String key, AMFData value) {
        this.extraMetadata.put(key, value);
    }

    public boolean isWaitForVideoKeyFrame() {
        return waitForVideoKeyFrame;
    }

    /**
     * This takes effect on the next chunk marked new.
     */
    public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
        this.waitForVideoKeyFrame = waitForVideoKeyFrame;
    }

    /**
     * This is 0 until a finished chunk has been written.
     */
    public long getDuration() {
        return this.duration;
    }
}
