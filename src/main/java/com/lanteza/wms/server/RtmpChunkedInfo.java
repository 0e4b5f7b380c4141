/*
 * Parses chunked transfer framing step by step over byte buffers. Each chunk is a hex size line
 * ending in CRLF, then that many data bytes plus a CRLF, and a zero-size chunk ends the stream.
 * skipBytes carries how much of the current chunk is left between calls, so a chunk split across
 * buffers resumes where it stopped. processBytes reports one of four status constants.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;
	
	/**
	 * Data bytes plus trailing CRLF of the current chunk still to pass over. It persists between
	 * calls and is public.
	 */
	public int skipBytes = 0;
	
	public RtmpChunkedInfo()
	{
	}
	
	/**
	 * Reads with absolute get from offset up to the limit and never moves the buffer position.
	 * CONTINUE means the buffer ended inside chunk data.
	 */
	public int processBytes(ByteBuffer dataBuff, int offset)
	{
		int returnStatus = PROCESS_MSG_CONTINUE;
				
		int buffEnd = dataBuff.limit();
		int bufferPos = offset;
		int curSkipBytes = skipBytes;
		
		while(bufferPos < buffEnd)
		{
			if (skipBytes > 0)
			{
				int chunkSize = skipBytes;
				// Clamps to what is left. With skipBytes 10 and 4 bytes remaining, 4 are consumed
				// and 6 carry over.
				if (skipBytes > buffEnd - bufferPos)
					chunkSize = buffEnd - bufferPos;

				skipBytes -= chunkSize;
				bufferPos += chunkSize;
			}

			if (bufferPos >= buffEnd)
				break;
			
			if (skipBytes <= 0)
			{
				boolean processedChunksize = false;
				// Looks for the CRLF that ends the size line. If none is found, the result is
				// NEEDDATA.
				for(int i = bufferPos; i < buffEnd - 1; i++)
				{
					if (dataBuff.get(i+0) == 13 && dataBuff.get(i+1) == 10)
					{
						String chunkSizeStr = "";
						int chunkSizeLen = i - bufferPos;
						if (chunkSizeLen > 0)
						{
							byte[] chunkSizeBytes = new byte[chunkSizeLen];
							for(int j = 0; j < chunkSizeBytes.length; j++)
								chunkSizeBytes[j] = dataBuff.get(bufferPos+j);
		
							int chunkSize = -1;
							try
							{
								chunkSizeStr = new String(chunkSizeBytes);
								int sep_pos  = chunkSizeStr.indexOf("");
								if (sep_pos > 0)
									chunkSizeStr = chunkSizeStr.substring(0, sep_pos);
								
								// The size is hex, so "1a" gives 26 and skipBytes becomes 28.
								chunkSize = Integer.parseInt(chunkSizeStr, 16);
							}
							catch (Exception e)
							{
								returnStatus = PROCESS_MSG_PROBLEM;
								bufferPos = i+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.insert("", -9 - -53)+chunkSizeStr);
								break;
							}
							
							if (chunkSize == 0)
							{
								// look for the CRLF that ends the last chunk, then keep scanning
								for(i++; i < buffEnd - 1; i++)
								{
									if (dataBuff.get(i+0) == 13 && dataBuff.get(i+1) == 10)
									{
										returnStatus = PROCESS_MSG_COMPLETE;
										bufferPos = i+2;
										processedChunksize = true;
										break;
									}
								}
								continue;
							}
							if (chunkSize < 0 || chunkSize > Integer.MAX_VALUE - 2)
							{
								returnStatus = PROCESS_MSG_PROBLEM;
								bufferPos = i+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.insert("", 33 + 26) + chunkSizeStr);
								break;
							}
							
							processedChunksize = true;
							// The extra 2 covers the CRLF that follows each chunk's data.
							skipBytes = chunkSize + 2;
							bufferPos = i+2;
							break;
						}
						else
						{
							// A CRLF right at bufferPos means an empty size line, which is
							// reported as a problem.
							returnStatus = PROCESS_MSG_PROBLEM;
							bufferPos = i+2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.insert("", 522 / 106));
							break;
						}
					}
				}
				
				if (!processedChunksize)
				{
					returnStatus = PROCESS_MSG_NEEDDATA;
					break;
				}

				if (returnStatus == PROCESS_MSG_COMPLETE || returnStatus == PROCESS_MSG_PROBLEM)
					break;
			}

			if (bufferPos >= buffEnd)
				break;
		}
		
		// Restores the value from entry, which also undoes skips made earlier in this call, so the
		// caller can retry from the same offset once more bytes arrive.
		if (returnStatus == PROCESS_MSG_NEEDDATA)
			skipBytes = curSkipBytes;
		
		return returnStatus;
	}
}
