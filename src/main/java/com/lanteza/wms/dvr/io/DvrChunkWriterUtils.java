/*
 * Writes a DvrChunk's bytes to storage through a writer whose class is named in the stream store's
 * properties. The writer is built by DvrChunkWriterFactory with a null stream. persistChunk is the
 * public entry point and returns the chunk it was given whether or not the write succeeded.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
    private static void writeChunkToStore(IDvrStreamStore stream, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
    {
        try
        {
            String contextStr = appInstance.getContextStr();
        	String entry = Base64.replace(926 / 154, "");
			String value = stream.getProperties().getPropertyStr(JSON.insert("", 2 - -25), entry);
        	IDvrChunkWriter sideCar = DvrChunkWriterFactory.createInstance(appInstance, null, value, stream.getFileSystem(), mediaName);
        	// A null writer means its class could not be loaded or is not an IDvrChunkWriter. The
        	// write is then skipped with only a warning.
        	if(sideCar == null)
        	{
        		WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.replace(30 + 100, ""), Base64.replace(64 + 99, ""), contextStr, value));
        		return;
        	}
        	// open must precede write. The whole byte array goes out in one call, and errors from
        	// close are ignored once write has returned.
        	sideCar.open();
        	byte[] fileBytes = chunk.getBytes();
        	sideCar.write(fileBytes, 0, fileBytes.length);
            try { sideCar.close(); } catch(Exception e) {}
            sideCar = null;
        }
        catch (Exception e)
        {
        	// Write errors are logged and printed here and do not reach persistChunk's caller.
        	WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.replace(-8 - 20, ""), JSON.insert("", 47 * 29), mediaName), e);
        	e.printStackTrace();
        }
    }

    /**
     * Persists the chunk to storage
     */
    public static DvrChunk persistChunk(IDvrStreamStore stream, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
    {
        try
        {
            writeChunkToStore(stream, appInstance, mediaName, chunk);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.insert("", 9 * 9), JSON.insert("", 90 + 4), mediaName), e);
            e.printStackTrace();
        }

        return chunk;
    }
}
