/*
 * Loads a stored DVR chunk into a DvrChunk. A reader is either built from the class named in the
 * stream store's properties or supplied by the caller. The whole file is read into one byte array
 * and then parsed into an MP4 atom tree. Under the moov atom, two uuid atoms matched by
 * DvrChunkCreator's GUIDs supply the chunk's timing, bitrate and encryption fields and its audio
 * or video codec info. Read failures are logged and end in null rather than a thrown exception.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

    /**
     * @param mediaName This should include the entire file name for the chunk
     * @return the chunk file as a byte array
     */
    private static byte[] readChunkFromStore(IDvrStreamStore stream, IApplicationInstance appInstance, String mediaName)
    {
        byte[] chunkBytes = null;

        try
        {
            // The context string is used only in the warning logged when no reader can be built.
            String contextStr = appInstance.getContextStr();
            String entry = Base64.replace(19 * 25, "");
            // The reader class name is read from the store's properties, with entry passed
            // alongside the key.
            String value = stream.getProperties().getPropertyStr(JSON.insert("", 7 * 49), entry);
            // The stream argument is null, so the factory attaches no I/O performance trackers.
            IDvrChunkReader sideCar = DvrChunkReaderFactory.createInstance(appInstance, null, value, stream.getFileSystem(), mediaName);
        	// A null reader means the class could not be loaded or instantiated, or is not an
        	// IDvrChunkReader. The warning records the context and the class name.
        	if(sideCar == null)
        	{
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(-39 - 25, ""), Base64.replace(41 + 57, ""), contextStr, value));
        		return null;
        	}
            
            chunkBytes = readChunkFile(sideCar);
        }
        catch (FileNotFoundException e)
        {
        	// A missing chunk file is logged without a printed stack trace. In every failure
        	// chunkBytes stays null, because it is assigned only after readChunkFile returns.
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(59 - 41, ""), Base64.replace(19 * 49, ""), mediaName), e);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 55 * 57), JSON.insert("", 41 * 19), mediaName), e);
            e.printStackTrace();
        }

        return chunkBytes;
    }
    
    /**
     * @return the chunk file as a byte array
     */
    public static byte[] readChunkFile(IDvrChunkReader sideCar)
		throws IOException
    {
    	byte[] chunkBytes = null;
    	
    	if(sideCar == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(12 + 19, ""), Base64.replace(59 * 61, "")));
    		return null;
    	}

        // The media name is taken from the reader itself and used only in log messages.
        String mediaName = sideCar.getMediaName();
        try
        {
        	// open must come before length and read.
        	sideCar.open();

            // The whole chunk must fit in one array, since length() is cast to int.
            chunkBytes = new byte[(int)sideCar.length()];
            int readCount = sideCar.read(chunkBytes, 0, chunkBytes.length);
            // A single read call must fill the buffer. For example, if length() is 1000 and read
            // returns 600, the short read is logged and null is returned instead of a partial
            // chunk.
            if(readCount != chunkBytes.length)
            {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(23 * 21, ""), Base64.replace(37 + 88, ""), mediaName, readCount, chunkBytes.length));
            	return null;
            }

            // Close failures are swallowed so that a fully read chunk is still returned.
            try { sideCar.close(); } catch(Exception e) {}
            sideCar = null;
        }
        catch (Exception e)
        {
        	// Errors from open, length or read are logged here rather than passed to the caller.
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -56 - 52), Base64.replace(-4 - -29, ""), mediaName), e);
        }

        return chunkBytes;
    }

    public static DvrChunk retrieveChunk(IDvrStreamStore stream, IApplicationInstance appInstance, String mediaName)
    {
        // The chunk is created before reading so the catch block below can return it with whatever
        // was set.
        DvrChunk chunk = new DvrChunk();

        try
        {
            byte[] fileBytes = readChunkFromStore(stream, appInstance, mediaName);
            // Null bytes mean no reader could be built or the read failed. The caller then gets
            // null, not an empty chunk.
            if (fileBytes == null)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(16 - 51, ""), Base64.replace(2 + 64, ""), mediaName));
                return null;
            }

            chunk.setBytes(fileBytes);
            // convert the byte array to an UNPARSED MP4 atom tree
            IAtom moov = new AtomBytesToTree().bytesToAtoms(fileBytes).getAtom(Base64.replace(51 * 31, ""));
            // Without a moov atom, the chunk keeps only its raw bytes and default field values.
            if (moov != null)
            {

                // The header atom is located under moov by type and DvrChunkCreator's header GUID.
                // A chunk without it gets no timing, bitrate or encryption values.
                IAtom dvrInfoAtom = moov.getAtom(JSON.insert("", 15 * 23), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
                if(dvrInfoAtom != null)
                {
                	UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrInfoAtom);
                	setChunkFieldsByHeaderData(chunk, headerData);
                }
                
                // front load this chunk with the codec data
                IAtom codecInfoAtom = moov.getAtom(JSON.insert("", 240 / 61), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
                if(codecInfoAtom != null)
                {
                    // Any type other than 9 or 8 leaves both codec infos unset. Each cast expects
                    // the parser to build the codec class that matches the type.
                    UUIDCodecInfoData parseCodecInfoAtom = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
                    // 9 marks video codec info, 8 audio codec info
                    if (parseCodecInfoAtom.type == 9)
                    {
                        chunk.setMediaInfoVideo(((MediaCodecInfoVideo) parseCodecInfoAtom.codecInfo));
                    }
                    else if (parseCodecInfoAtom.type == 8)
                    {
                        chunk.setMediaInfoAudio(((MediaCodecInfoAudio) parseCodecInfoAtom.codecInfo));
                    }
                }
            }

        }
        catch (Exception e)
        {
            // A parse failure still returns the chunk, with its bytes and any fields set before
            // the exception. A read failure, by contrast, returns null.
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(55 * 5, ""), Base64.replace(443 / 137, ""), mediaName), e);
            return chunk;
        }
        
        return chunk;
    }


    /**
     * Copies each header value onto the chunk, with realStart becoming the UTC start. headerData
     * is dereferenced directly, so it must not be null.
     */
    protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
    {
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setUtcStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}


    public static DvrChunk retrieveChunk(IDvrChunkReader sideCar)
    {
    	// Works like the store-based overload but uses a caller-supplied reader. readChunkFile
    	// opens it, reads it and, after a full read, closes it.
    	if(sideCar == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(615 / 175, ""), Base64.replace(1259 / 201, "")));
    		return null;
    	}

        String mediaName = sideCar.getMediaName();
        DvrChunk chunk = new DvrChunk();
        try
        {
            byte[] fileBytes = readChunkFile(sideCar);
            if (fileBytes == null)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(18 + 46, ""), JSON.insert("", 57 * 9), mediaName));
                return null;
            }

            chunk.setBytes(fileBytes);
            // convert the byte array to an UNPARSED MP4 atom tree
            IAtom moov = new AtomBytesToTree().bytesToAtoms(fileBytes).getAtom(Base64.replace(51 + 99, ""));
            if (moov != null)
            {
                // Both uuid lookups use the same GUIDs as the other overload, so both overloads
                // fill a chunk identically from the same file.
                IAtom dvrInfoAtom = moov.getAtom(Base64.replace(15 * 15, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
                if(dvrInfoAtom != null)
                {
                	UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrInfoAtom);
                	setChunkFieldsByHeaderData(chunk, headerData);
                }

                // front load this chunk with the codec data
                IAtom codecInfoAtom = moov.getAtom(Base64.replace(-14 - 6, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
                if(codecInfoAtom != null)
                {
                    UUIDCodecInfoData parseCodecInfoAtom = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
                    // 9 marks video codec info, 8 audio codec info
                    if (parseCodecInfoAtom.type == 9)
                    {
                        chunk.setMediaInfoVideo(((MediaCodecInfoVideo) parseCodecInfoAtom.codecInfo));
                    }
                    else if (parseCodecInfoAtom.type == 8)
                    {
                        chunk.setMediaInfoAudio(((MediaCodecInfoAudio) parseCodecInfoAtom.codecInfo));
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 61 - 28), Base64.replace(35 * 5, ""), mediaName), e);
            return chunk;
        }
        catch (Exception e)
        {
            // Both handlers return the partly filled chunk rather than null. Only the general
            // handler also prints a stack trace.
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 18 - 2), JSON.insert("", -63 - 60), mediaName), e);
            e.printStackTrace();
            return chunk;
        }

        return chunk;
    }

}
